/*
 * Maps lower-case type names to QuestionType constants and back, using one case-insensitive map
 * filled once at class load. Unknown names fall back to Unimplemented instead of null.
 */
package survey.model;

import java.util.Map;
import java.util.TreeMap;

import survey.model.Question2.QuestionType;

public class QuestionTypeLookup {
    
    private static Map<String, QuestionType> typesByName;
    
    static {
        // Keys compare ignoring case, so callers need not normalize names before lookup.
        typesByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        typesByName.put("information", QuestionType.Information);
        typesByName.put("interval", QuestionType.Interval);
        typesByName.put("scale", QuestionType.Scale);
        typesByName.put("select", QuestionType.Select);
        typesByName.put("text", QuestionType.Text);
        typesByName.put("datetime", QuestionType.DateTime);
        typesByName.put("matrix", QuestionType.Matrix);
        typesByName.put("signature", QuestionType.Signature);
        typesByName.put("media", QuestionType.Media);
        typesByName.put("barcode", QuestionType.Barcode);
        typesByName.put("loopcontainer", QuestionType.LoopContainer);
        typesByName.put("gps", QuestionType.Gps);
        typesByName.put("sectioncontainer", QuestionType.SectionContainer);
        typesByName.put("ranking", QuestionType.Ranking);
        typesByName.put("dropdown", QuestionType.DropDown);
    }
    
    /**
     * Checks containsKey before get so that a missing name yields Unimplemented: "GPS" or "gps"
     * gives Gps, while "video" gives Unimplemented.
     */
    public static QuestionType fromName( String name ) {
        
        if ( typesByName.containsKey( name ) ) {
            return typesByName.get( name );
        } else {
            return QuestionType.Unimplemented;
        }
        
    }
    
    /**
     * Delegates to Utils.keyOf; Unimplemented has no entry in the map.
     */
    public static String nameOf( QuestionType type ) {
        return Utils.keyOf(typesByName, type);
    }
    
}
