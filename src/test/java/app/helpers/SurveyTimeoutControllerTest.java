package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.teltaria.engine.AdminOptionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import survey.model.SurveyEntry;

/** The kiosk idle timeout: idle → countdown warning → timeout; and which delays a survey entry gives. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTimeoutControllerTest
{
	@Test
	public void idleTimeShowsTheCountdownThenTimesOut() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] timeouts = {0};
		SurveyTimeoutController controller = new SurveyTimeoutController(activity);
		controller.setListener(() -> timeouts[0]++);
		controller.setTimeoutSeconds(0);
		controller.setCountdownTotal(2);
		controller.setEnabled(true);

		controller.startIdleTimer();
		AlertDialog warning = null;
		for (int i = 0; i < 50 && timeouts[0] == 0; i++)
		{
			Thread.sleep(100);
			AdminOptionsTest.idle();
			if (warning == null)
			{
				warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			}
		}

		assertEquals("The survey ends in 1 second.", shadowOf(warning).getMessage().toString());
		assertEquals(1, timeouts[0]);
		assertFalse(warning.isShowing());
		controller.release();
	}

	@Test
	public void theDeviceOverrideCountsOnlyWhenTheSurveyAllowsIt()
	{
		SurveyEntry entry = new SurveyEntry();
		entry.setVisible(true);
		entry.setPageCount(30);
		entry.setQuestionCount(10);
		entry.setCurrentQuestion(6);
		entry.setLastAnswerIndex(0);

		assertEquals(30, SurveyTimeoutController.getStartDelay(entry));
		assertEquals(10, SurveyTimeoutController.getEndDelay(entry));
		entry.setLocked(true);
		assertEquals(6, SurveyTimeoutController.getStartDelay(entry));
		assertEquals(0, SurveyTimeoutController.getEndDelay(entry));
		assertTrue(SurveyTimeoutController.hasDelayConfigured(entry));
	}
}
