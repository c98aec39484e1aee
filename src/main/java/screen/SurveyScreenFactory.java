package screen;

import android.app.Activity;
import android.content.res.Configuration;

import com.teltaria.engine.activity.SurveyHost;
import com.teltaria.engine.surveyscreen.ScreenFactory;
import com.teltaria.engine.surveyscreen.SurveyScreenHost;

import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;
import survey.model.Question2;

/**
 * Builds the page that SurveyActivity shows for the current set of questions: one
 * question view per Question2 (made by ScreenFactory), in one SurveyScreenView.
 * Several questions on one page are linked ("NextScreenIsLinked") and use the
 * linked border layout; a single question uses the landscape layout when the
 * device is in landscape.
 */
public class SurveyScreenFactory {

    public static SurveyScreenView create(SurveyHost host, Question2[] questions) throws SurveyException {
        if (questions == null || questions.length == 0) {
            return null;
        }

        Activity activity = host.getActivity();

        SurveyScreenHost.ScreenLayoutType layoutType;
        if (questions.length > 1) {
            layoutType = SurveyScreenHost.ScreenLayoutType.SurveyScreenLayoutTypeLinkedBorder;
        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutType = SurveyScreenHost.ScreenLayoutType.SurveyScreenLayoutTypeLandscape;
        } else {
            layoutType = SurveyScreenHost.ScreenLayoutType.SurveyScreenLayoutTypeNone;
        }

        SurveyScreenView page = new SurveyScreenView(activity, host, layoutType);
        try {
            for (Question2 question : questions) {
                page.addScreen(ScreenFactory.createScreen(activity, question, page));
            }
        } catch (SurveyException ex) {
            page.release();
            throw ex;
        } catch (RuntimeException ex) {
            page.release();
            throw new SurveyException(ErrorCode.SURVEYSCREENLOADERROR, ex);
        }
        return page;
    }
}
