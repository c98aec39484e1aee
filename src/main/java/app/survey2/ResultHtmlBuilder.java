/*
 * Turns a stored survey result into HTML pieces by filling text templates from HtmlFragments with
 * String.format. getItemHtml handles one page: it looks up the page's screen definition, picks a
 * renderer by screen type through getAnswerHtml, and fills the screen template with an id, a type
 * label, a visibility flag, the label text and the answer markup. The header and details pieces
 * are built separately from the survey entry and the result. Answer text goes through encodeText,
 * which escapes markup characters, while titles and labels go through escapeHtml, which replaces
 * only '#' and '%'.
 */
package app.survey2;

import android.annotation.SuppressLint;
import android.content.Context;

import app.data.ClassDao;
import app.data.ImageResource;
import app.data.PhotoListFacade;
import app.data.PhotoStorageFacade;
import app.data.ProjectStore;
import app.data.RuleStore;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;

import com.teltaria.engine.surveyscreen.ScoreScreen;

import app.survey3.AnswerStore;
import app.survey3.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.gson.GsonBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import survey.model.Attachment;
import survey.model.Attribute;
import survey.model.Question;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Sample;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;

public class ResultHtmlBuilder {
    /**
     * The screen template must take five %s arguments in this order: id, type label, visibility,
     * label, content. Visibility becomes "False" only when hideUnselectedGridAnswers is set and
     * the answer markup is empty. For example, a screen whose page has no stored answers gives
     * rescontent "" and visible "False"; with the flag off it stays "True".
     */
    public static String getItemHtml(Context context, SurveyEntry survey, Response page, boolean hideUnselectedGridAnswers) throws SurveyException {
        String restemplate = HtmlFragments.getScreenHtml(context);
        Question2 screen = ProjectStore.getForTime(context, survey, page.getPageId());
        String rescontent = getAnswerHtml(context, survey, screen, page);
        String visible = "True";

        if(hideUnselectedGridAnswers && rescontent.length() == 0) {
            visible = "False";
        }

        String resId = screen.getText();
        String resType = getItemTypeLabel(context, screen);
        String resText = screen.getLabel();
        
        // Score screens show the formatted score instead of the raw answer.
        if(ScoreScreen.hasScoreTag(screen)) {
            float score = 0.0f;

            // The answer markup is parsed as the score. If it is not a plain number, for example
            // empty or HTML, the score stays 0.0. The id then becomes SectionScore and the content
            // is cleared, so only the formatted score text is shown.
            try {
                score = Float.parseFloat(rescontent);
            } catch (Exception e) {}

            resId = "SectionScore";
            resText = ScoreScreen.formatScoreText(screen, score);
            rescontent = "";
        }

        // A template whose placeholders do not fit the five arguments fails here and is wrapped as
        // a SurveyException.
        try {
            return String.format(restemplate, resId, resType, visible, escapeHtml(resText), rescontent);
        } catch(Exception e) {
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
        }
    }

    /**
     * The header template takes the escaped survey title first and the styles fragment second; the
     * styles are inserted unchanged.
     */
    public static String getSurveyHeaderHtml(Context context, SurveyEntry surveyInfo) throws SurveyException {
        String template = HtmlFragments.getHeaderHtml(context);
        String styles = HtmlFragments.getStylesHtml(context);

        try {
            return String.format(template, escapeHtml(surveyInfo.getTitle()), styles);
        } catch (Exception e) {
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String getSurveyInfoHtml(Context context, SurveyEntry surveyInfo, SurveyResult survey) throws SurveyException {
        String template = HtmlFragments.getSurveyDetailsHtml(context);
        String organisationId = app.config.DeviceIdentityConfig.getCompanyIdentifier(context);
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String startdate = dateFormatter.format(survey.getStartTime());
        String enddate = dateFormatter.format(survey.getEndTime());

        try {
            return String.format(template, escapeHtml(surveyInfo.getTitle()),
                    escapeHtml(startdate),
                    escapeHtml(enddate),
                    escapeHtml(organisationId));
        } catch (Exception e) {
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
        }
    }

    private static String getAnswerHtml(Context context, SurveyEntry survey, Question2 screen, Response page) throws SurveyException {
        String html = "";
        Attachment[] answers = PhotoListFacade.listPage(context, page);
        // An empty string here is what lets getItemHtml mark the item hidden when hiding is
        // requested.
        if (answers == null || answers.length == 0) return html;

        // Scale, Text and DateTime render only the first answer, while Barcode, Select/DropDown
        // and Matrix receive the whole array. A type with no case here, such as Information,
        // yields an empty string.
        switch(screen.getType()) {
            case Scale:
                html += encodeText(AnswerStore.getStringValue(context, answers[0]));
                break;

            case Text:
                html += encodeText(AnswerStore.getStringValue(context, answers[0]));
                break;

            case Barcode:
                html += getBarcodeHtml(context, screen, page, answers);
                break;

            case Media:
                // Media and Signature put the stored text of the first answer right after a PNG
                // base64 data URI prefix, so that text has to be base64 image data already.
                html += "<img src=\"";
                html += "data:image/png;base64,";
                html += AnswerStore.readText(context, answers[0]);
                html += "\" />";
                break;

            case Signature:
                html += "<img src=\"";
                html += "data:image/png;base64,";
                html += AnswerStore.readText(context, answers[0]);
                html += "\" />";
                break;

            case Interval:
                html += getIntervalHtml(context, survey, screen, page, answers[0]);
                break;

            case Select:
            case DropDown:
                html += getDropDownHtml(context, survey, screen, page, answers);
                break;

            case Matrix:
                html += getMatrixHtml(context, screen, page, answers);
                break;

            case DateTime:
                html += AnswerStore.getStringValue(context, answers[0]);
                break;
        }

        return html;
    }


    /**
     * Maps the screen type to the label placed in the screen template, and some rules override the
     * default label. A type with no case here gives an empty string.
     */
    public static String getItemTypeLabel(Context context, Question2 screen) {
        String result = "";

        switch(screen.getType()) {
            case Information:
                result = "Information";

                // An Information screen that has an ImageURL rule is labelled Image instead.
                Attribute imageCodeRef = RuleStore.getRule(context, screen, Attribute.AttributeKind.ImageURL);
                if(imageCodeRef != null) { result = "Image"; }
                break;

            case Scale:
                result = "Scale";
                break;

            case Select:
                result = "Multiple";

                // For example, a MaxAnswers rule of 3 keeps "Multiple", while a rule of 1, or no
                // rule at all, gives "Single".
                Attribute allowMultipleAnswersRef = RuleStore.getRule(context, screen, Attribute.AttributeKind.MaxAnswers);
                if(allowMultipleAnswersRef == null || allowMultipleAnswersRef.toInt(0) == 1) { result = "Single"; }
                break;

            case Text:
                result = "Text";

                // When a KeyboardType rule exists, its raw value is used verbatim as the label
                // instead of Text; GridType does the same for Matrix below.
                Attribute typeRef = RuleStore.getRule(context, screen, Attribute.AttributeKind.KeyboardType);
                if(typeRef != null) {
                    result = typeRef.getRawValue();
                }
                break;

            case Barcode:
                result = "Barcode";
                break;

            case Media:
                result = "Photo";
                break;

            case Matrix:
                result = "LikertButton";

                Attribute typeRef2 = RuleStore.getRule(context, screen, Attribute.AttributeKind.GridType);
                if(typeRef2 != null) { result = typeRef2.getRawValue(); }
                break;

            case Signature:
                result = "Signature";
                break;

            case Interval:
                result = "Interval";
                break;

            case DateTime:
                result = "Date";
                break;
        }

        return result;
    }

    /**
     * Without a SelectableImages rule that is true, the answer is shown as encoded text. Otherwise
     * the screen's image samples are searched for the first one that matches the answer, and its
     * scaled image is embedded, followed by the answer text unless that text is exactly "x".
     */
    private static String getIntervalHtml(Context context, SurveyEntry survey, Question2 screen, Response page, Attachment answer) throws SurveyException {
        String html = "";

        Attribute allowImage = RuleStore.getRule(context, screen, Attribute.AttributeKind.SelectableImages);
        if (allowImage == null || allowImage.toBoolean() == false) {
            return html + encodeText(AnswerStore.getStringValue(context, answer));
        }

        ImageResource imageAsset = null;
        // When loadItems returns null or nothing matches, imageAsset stays null and the plain text
        // branch below is used.
        Sample[] images = PhotoStorageFacade.loadItems(context, screen);
        if (images != null) {
            int count = images.length;
            for (int j = 0; j < count; j++) {
                if (answer.matchesSample(images[j])) {
                    imageAsset = ImageLoader.getScaledImage(context, survey, images[j].getNote(), 200, 200);
                    break;
                }
            }
        }

        if (imageAsset != null) {
            html += "<div>";
            html += "<img src=\"";
            html += "data:image/png;base64,";
            html += imageAsset.toEncodedString();
            html += "\" /></div>";

            if(AnswerStore.getStringValue(context, answer).compareTo("x") != 0) {
                html += String.format("<div>%s</div>", encodeText(AnswerStore.getStringValue(context, answer)));
            }

            // The image is released only after its encoded string has been appended.
            imageAsset.release();
        }
        else {
            html += encodeText(AnswerStore.getStringValue(context, answer));
        }

        return html;
    }

    /**
     * Reads only answers[0], so the array must not be empty; getAnswerHtml returns before calling
     * this when it is.
     */
    public static String getBarcodeHtml(Context context, Question2 screen, Response page, Attachment[] answers) {
        // Decode the JSON encoded array of barcodes into
        // an HTML ordered list

        String json = AnswerStore.getStringValue(context, answers[0]);
        Gson converter = new GsonBuilder().create();
        String[] codes = new String[0];
        try {
            // For example, ["A1","B2"] becomes two list items, giving
            // <ol><li>A1</li><li>B2</li></ol>. Malformed JSON returns an empty string.
            codes = converter.fromJson(json, String[].class);
        } catch (JsonSyntaxException ex) {
            return "";
        }

        // An empty array returns "" rather than an empty <ol>, so getItemHtml can treat the screen
        // as unanswered.
        if(codes.length == 0) { return ""; }

        String html = "<ol>";
        int count = codes.length;
        for(int i = 0; i < count; i++) {
            html += String.format("<li>%s</li>", encodeText(codes[i]));
        }
        html += "</ol>";

        return html;
    }

    private static String getMatrixHtml(Context context, Question2 screen, Response page, Attachment[] answers) throws SurveyException {
        // Group the answers by statement. Each group becomes an item of
        // an HTML ordered list with a nested list of its answers.

        List<AnswerGroup> groups = new ArrayList<AnswerGroup>();
        // Groups follow the order of the screen's statements. An answer that matches several
        // statements appears in each of those groups, and an answer that matches none is not
        // rendered.
        Question[] statements = ClassDao.loadTags(context, screen);
        for (Question statement : statements) {
            AnswerGroup group = new AnswerGroup();
            group.statement = statement;
            group.answers = new ArrayList<Attachment>();

            for(Attachment answer : answers) {
                if (answer.matchesSource(statement)) {
                    group.answers.add(answer);
                }
            }

            groups.add(group);
        }

        // Generate the HTML for each group
        String html = "<ol>";
        for (AnswerGroup group : groups) {
            // Statements without answers are skipped, but the outer list is always written. So
            // answers that match no statement give "<ol></ol>" rather than "", and the item stays
            // visible.
            if(group.answers.size() > 0) {
                html += "<li>";
                html += String.format("<div class=\"statement-text\">%s</div>", encodeText(group.statement.getText()));

                html += "<ol class=\"answers\">";
                for (Attachment answer : group.answers) {
                    html += String.format("<li>%s</li>", encodeText(AnswerStore.getStringValue(context, answer)));
                }
                html += "</ol>";

                html += "</li>";
            }

            // Each group's references are dropped once its HTML has been written; the list is not
            // used after the loop.
            group.statement = null;
            group.answers.clear();
            group.answers = null;
        }
        html += "</ol>";

        groups.clear();
        return html;
    }

    /**
     * Writes every answer as an item of one ordered list. Without a SelectableImages rule that is
     * true, each item is encoded text. Otherwise each answer is matched against the screen's image
     * samples, as in getIntervalHtml: a matched item shows the image plus its text unless the text
     * is exactly "x", and an unmatched item falls back to text.
     */
    private static String getDropDownHtml(Context context, SurveyEntry survey, Question2 screen, Response page, Attachment[] answers) throws SurveyException {
        Attribute allowImageRef = RuleStore.getRule(context, screen, Attribute.AttributeKind.SelectableImages);

        if(allowImageRef == null || allowImageRef.toBoolean() == false) {
            String html = "<ol>";

            for(Attachment answer : answers) {
                html += String.format("<li>%s</li>", encodeText(AnswerStore.getStringValue(context, answer)));
            }

            html += "</ol>";
            return html;
        }

        Sample[] images = PhotoStorageFacade.loadItems(context, screen);
        String responseHtml = "<ol>";
        ImageResource imageAsset;

        for(Attachment answer : answers) {
            // Resetting imageAsset for each answer keeps an image found for one answer from being
            // reused for the next one.
            imageAsset = null;
            if (images != null) {
                int count = images.length;
                for (int j = 0; j < count; j++) {
                    if (answer.matchesSample(images[j])) {
                        imageAsset = ImageLoader.getScaledImage(context, survey, images[j].getNote(), 200, 200);
                        break;
                    }
                }
            }

            if (imageAsset != null) {
                responseHtml += "<li>";
                responseHtml += "<div><img src=\"";
                responseHtml += "data:image/png;base64,";
                responseHtml += imageAsset.toEncodedString();
                responseHtml += "\" /></div>";

                if(AnswerStore.getStringValue(context, answer).compareTo("x") != 0) {
                    responseHtml += String.format("<div>%s</div>", encodeText(AnswerStore.getStringValue(context, answer)));
                }
                responseHtml += "</li>";

                // Each answer's image is released right after it has been encoded.
                imageAsset.release();
            }
            else {
                responseHtml += String.format("<li>%s</li>", encodeText(AnswerStore.getStringValue(context, answer)));
            }

        }

        responseHtml += "</ol>";
        return responseHtml;
    }

    /**
     * For example, "50% #1" becomes "50&#37; &#35;1". Neither character is special in a regex, so
     * replaceAll treats them literally, and a null argument throws.
     */
    public static String escapeHtml(String plainText) {
        // Replaces '#' and '%' with HTML character references.
        plainText = plainText.replaceAll("#", "&#35;");
        plainText = plainText.replaceAll("%", "&#37;");
        return plainText;
    }

    /**
     * Escapes the five HTML-significant characters. '&' is replaced first so the entities added
     * afterwards are not escaped twice; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     * Null is returned as null.
     */
    private static String encodeText(String text) {
        if (text == null) return null;
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Pairs one matrix statement with the answers that matched it; used only inside getMatrixHtml.
     */
    private static class AnswerGroup {
        public Question statement;
        public List<Attachment> answers;
    }
}
