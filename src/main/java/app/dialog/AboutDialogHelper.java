package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;

import app.config.DeviceUtils;
import app.res.StringIds;
import app.res.SurveyErrors;
import app.res.SurveyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AboutDialogHelper {

    /**
     * Returns the whole asset as a string, or "" if it cannot be opened. If a read fails partway,
     * the error is logged and the bytes read so far are returned. Bytes are collected one at a
     * time and decoded with the platform default charset by ByteArrayOutputStream.toString().
     */
    private static String readAsset(final Context context, final String assetFile) {
        InputStream input = null;
        try {
            input = context.getAssets().open(assetFile);
        } catch (Exception e) {
            Log.e(AboutDialogHelper.class.getSimpleName(), e.toString());
            return "";
        }

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i;

        try {
            i = input.read();
            while (i != -1) {
                text.write(i);

                i = input.read();
            }

            input.close();
        } catch (IOException e) {
            SurveyLog.logException(AboutDialogHelper.class, e);
        }

        return text.toString();
    }

    public static void showAbout(final Context context, DialogInterface.OnClickListener licencesDialogListener) {

        StringBuilder description = new StringBuilder();
        description.append(context.getResources().getString(StringIds.app_name) + ' ');
        description.append("Version " + DeviceUtils.getVersionName(context) + '\n');
        description.append('\u00A9' + " Acme Example Co 2023");

        DialogUtils.showCustomPositiveDialog(context,
                StringIds.about_title,
                "" + description,
                "Open source licenses",
                licencesDialogListener,
                StringIds.ok,
                new DialogInterface.OnClickListener() {
                    // The OK button only closes the dialog; nothing else runs.
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
    }

    /**
     * IOException from listing the assets is rethrown as a SurveyException with the DATABASEERROR
     * code.
     */
    public static void showLicenses(final Context context) throws SurveyErrors.SurveyException {

        try {
            String[] licences = context.getAssets().list("license");
            StringBuilder licenceText = new StringBuilder();
            boolean first = true;

            for (String licence : licences) {

                // Only names ending in "license" are included, so other files in the folder are
                // skipped.
                if (licence.endsWith("license")) {
                    // The separator goes before every entry except the first, so three licenses
                    // give two separators and none at the ends.
                    if (first) {
                        first = false;
                    } else {
                        licenceText.append("\n----------" + "\n\n");
                    }

                    licenceText.append(readAsset(context, "license" + File.separator + licence));
                }
            }

            DialogUtils.showGravityMessageDialog(context,
                    "Open source licenses",
                    "" + licenceText,
                    Gravity.CENTER,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    });

        } catch (IOException e) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, e);
        }
    }
}
