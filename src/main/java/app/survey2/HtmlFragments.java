/*
 * Loads named HTML template fragments from the app's bundled assets as strings, with one public
 * getter per fragment and all of them going through readAsset. A failure to open or read an asset
 * is rethrown as a SurveyException with the UNDEFINEDERROR code, so callers only have to handle
 * one exception type.
 */
package app.survey2;

import android.content.Context;

import app.dialog.StreamUtils;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;

import java.io.InputStream;

public class HtmlFragments {
    public static String getBaseHtml(Context context) throws SurveyException {
        return readAsset(context, "htmlfragments/ResultHTMLBase.txt");
    }

    public static String getHeaderHtml(Context context) throws SurveyException {
        return readAsset(context, "htmlfragments/ResultHTMLHeader.txt");
    }

    public static String getScreenHtml(Context context) throws SurveyException {
        return readAsset(context, "htmlfragments/ResultHTMLScreen.txt");
    }

    public static String getStylesHtml(Context context) throws SurveyException {
        return readAsset(context, "htmlfragments/ResultHTMLStyles.txt");
    }

    public static String getSurveyDetailsHtml(Context context) throws SurveyException {
        return readAsset(context, "htmlfragments/ResultHTMLSurveyDetails.txt");
    }

    /**
     * Opens the asset and reads it fully through StreamUtils. The stream is closed on both the
     * success path and the read-failure path, and errors from close are ignored because the
     * content has already been read or an error is already being thrown.
     */
    private static String readAsset(Context context, String assetName) throws SurveyException {
        String content = "";
        InputStream stream;

        try {
            stream = context.getAssets().open(assetName);
        } catch (Exception e) {
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
        }

        try {
            content = StreamUtils.readStreamToString(stream);
        } catch (Exception e) {
            try { stream.close(); } catch (Exception ce) {}
            throw new SurveyException(ErrorCode.UNDEFINEDERROR, e);
        }

        try { stream.close(); } catch (Exception e) {}
        return content;
    }
}
