/*
 * Translates the text names stored in attributes into the enum constants of Attribute, and kinds
 * back into names. Four maps are filled once in the static initializer and are only read
 * afterwards. Each map uses String.CASE_INSENSITIVE_ORDER, so lookups ignore case, and a name
 * without an entry yields null rather than a default constant. Attribute calls the package-level
 * lookups from its getKind and to* methods.
 */
package survey.model;

import java.util.Map;
import java.util.TreeMap;

import survey.model.Attribute.AttributeKind;
import survey.model.Attribute.ChoiceStyle;
import survey.model.Attribute.DateKind;
import survey.model.Attribute.InputKind;

public class AttributeLookup {
    
    /**
     * Keys are ordered alphabetically ignoring case, so iterating the map does not follow the
     * insertion order below.
     */
    private static Map<String, AttributeKind> kindsByName;
    private static Map<String, InputKind> inputKindsByName;
    private static Map<String, DateKind> dateKindsByName;
    private static Map<String, ChoiceStyle> choiceStylesByName;
    
    static {
        // Because the comparator ignores case, the mixed spellings of the keys below do not
        // matter: "DATEFORMAT", "dateformat" and "DateFormat" all find AttributeKind.DateFormat.
        // Unimplemented gets no entry.
        kindsByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        kindsByName.put("randomorder", AttributeKind.RandomOrder);
        kindsByName.put("minanswers", AttributeKind.MinAnswers);
        kindsByName.put("maxanswers", AttributeKind.MaxAnswers);
        kindsByName.put("otheranswerid", AttributeKind.OtherAnswerID);
        kindsByName.put("otherdeselectall", AttributeKind.OtherDeSelectAll);
        kindsByName.put("keyboardtype", AttributeKind.KeyboardType);
        kindsByName.put("regex", AttributeKind.RegEx);
        kindsByName.put("regexfailmessage", AttributeKind.RegExFailMessage);
        kindsByName.put("customprefixtext", AttributeKind.CustomPrefixText);
        kindsByName.put("customsuffixtext", AttributeKind.CustomSuffixText);
        kindsByName.put("scaleminlabel", AttributeKind.ScaleMinLabel);
        kindsByName.put("scalemaxlabel", AttributeKind.ScaleMaxLabel);
        kindsByName.put("decimalplaces", AttributeKind.DecimalPlaces);
        kindsByName.put("DateFormat", AttributeKind.DateFormat);
        kindsByName.put("DateDefault", AttributeKind.DateDefault);
        kindsByName.put("gridtype", AttributeKind.GridType);
        kindsByName.put("SelectableImages", AttributeKind.SelectableImages);
        kindsByName.put("ShowLabels", AttributeKind.ShowLabels);
        kindsByName.put("ImageURL", AttributeKind.ImageURL);
        kindsByName.put("ShowStaticImage", AttributeKind.ShowStaticImage);
        kindsByName.put("DisplayImageAboveText", AttributeKind.DisplayImageAboveText);
        kindsByName.put("MinCharacters", AttributeKind.MinCharacters);
        kindsByName.put("MaxCharacters", AttributeKind.MaxCharacters);
        kindsByName.put("SelectListId", AttributeKind.SelectListId);
        kindsByName.put("ShowImagesAsRow", AttributeKind.ShowImagesAsRow);
        kindsByName.put("MaxLoopIterations", AttributeKind.MaxLoopIterations);
        kindsByName.put("LoopIdentityScreenId", AttributeKind.LoopIdentityScreenId);
        kindsByName.put("SmallImages", AttributeKind.SmallImages);
        kindsByName.put("Accuracy", AttributeKind.Accuracy);
        kindsByName.put("OverrideAllowedOnDevice", AttributeKind.OverrideAllowedOnDevice);
        kindsByName.put("DateTimeStamp", AttributeKind.DateTimeStamp);
        kindsByName.put("HideLoopOverview", AttributeKind.HideLoopOverview);
        kindsByName.put("Color", AttributeKind.Color);
        kindsByName.put("loopAddIterationLabel", AttributeKind.LoopAddIterationLabel);
        kindsByName.put("loopContinueSurveyLabel", AttributeKind.LoopContinueSurveyLabel);
        kindsByName.put("loopDefaultIterationLabel", AttributeKind.LoopDefaultIterationLabel);
        kindsByName.put("dropdownFilter", AttributeKind.DropDownFilter);
        
        inputKindsByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        inputKindsByName.put("Text", InputKind.Text);
        inputKindsByName.put("Numeric", InputKind.Numeric);
        inputKindsByName.put("Email", InputKind.Email);
        
        // NotSet has no entry, so an unmatched or empty raw value gives null from dateKindOf, not
        // NotSet.
        dateKindsByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        dateKindsByName.put("Date", DateKind.Date);
        dateKindsByName.put("Time", DateKind.Time);
        dateKindsByName.put("DateAndTime", DateKind.DateAndTime);
        
        // Names differ from the constant names: "LikertButton" maps to RadioButton and
        // "LikertCheckboxes" maps to Checkboxes. Entry has no name and is never returned.
        choiceStylesByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        choiceStylesByName.put("LikertButton", ChoiceStyle.RadioButton);
        choiceStylesByName.put("LikertSlider", ChoiceStyle.LikertSlider);
        choiceStylesByName.put("LikertCheckboxes", ChoiceStyle.Checkboxes);
    }
    

    /**
     * Reverse lookup delegated to Utils.keyOf over the kind map. Unimplemented has no key there.
     */
    public static String nameOf(AttributeKind kind) {
        return Utils.keyOf(kindsByName, kind);
    }

    /**
     * Protected, so only this package and subclasses reach it; Attribute passes its raw text here.
     */
    protected static DateKind dateKindOf(String name) {
        return dateKindsByName.get(name);
    }

    protected static ChoiceStyle choiceStyleOf(String name) {
        return choiceStylesByName.get(name);
    }

    protected static InputKind inputKindOf(String name) {
        return inputKindsByName.get(name);
    }

    /**
     * Case-insensitive lookup of an attribute name: "REGEX" yields RegEx, and a name with no entry
     * yields null.
     */
    public static AttributeKind kindOf(String name) {
        return kindsByName.get(name);
    }
    
}
