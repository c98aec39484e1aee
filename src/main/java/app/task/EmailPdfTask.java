package app.task;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.data.AssetRepository;
import app.data.SurveyLoader;
import app.res.StringIds;
import app.res.SurveyErrors.SurveyException;
import app.res.SurveyLog;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;
import survey.model.SurveySetting;

/**
 * E-mails a survey result as a PDF: exports it like {@link PdfExporter} and then opens the mail app with the PDF
 * attached (shared through the FileProvider), addressed to the survey's EmailResultAddresses setting when it has one.
 */
public class EmailPdfTask extends PdfExporter {
    private String subject = null;
    private String[] recipients = null;

    public EmailPdfTask(Context context, SurveyResult result) {
        super(context, result);
    }

    @Override
    protected TaskResult doWork() throws SurveyException {
        TaskResult exported = super.doWork();
        if (exported != TaskResult.Success) {
            return exported;
        }
        SurveyEntry survey = SurveyLoader.findById(getContext(), getResult().getSurveyId());
        subject = "Survey result for " + survey.getTitle();
        for (SurveySetting setting : AssetRepository.listThemes(getContext(), survey)) {
            if (setting.getSettingKey() == SurveySetting.Key.EmailResultAddresses && setting.getValue() != null
                    && setting.getValue().trim().length() > 0) {
                recipients = setting.getValue().trim().split("\\s*[,;]\\s*");
            }
        }
        return TaskResult.Success;
    }

    @Override
    protected void onFinished(TaskResult result) {
        if (result != TaskResult.Success) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getResources().getString(StringIds.fileProviderAuthority), getFile());

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        if (recipients != null) {
            sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "See PDF attachments");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(sendIntent, "Send mail...");
        if (!(getContext() instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            getContext().startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            SurveyLog.logError(EmailPdfTask.class, "No e-mail app to send the result");
            Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
