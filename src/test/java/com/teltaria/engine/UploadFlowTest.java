package com.teltaria.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.teltaria.engine.activity.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.config.SurveyConfig;
import app.data.AnswerFacade;
import app.data.ProjectStore;
import app.data.ScreenResultRepository;
import app.data.SurveyResultStore;
import app.res.ResourceIds;
import app.survey3.AnswerStore;
import app.task.DeviceAuthTask;
import app.task.TaskOutcome;
import stubs.SurveyServer;
import survey.model.Question2;
import survey.model.Response;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;

/** Upload of saved results from the admin screen to the survey server. */
@RunWith(RobolectricTestRunner.class)
public class UploadFlowTest
{
	private SurveyServer server;

	@Before
	public void setUp() throws Exception
	{
		server = startServer();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void uploadButtonSendsSavedResultToServer() throws Exception
	{
		Activity admin = startAdmin();
		signIn(admin);
		SurveyResult saved = saveResult(admin);
		clickText(admin, "Device");
		clickText(admin, "Admin");

		Button upload = admin.findViewById(ResourceIds.stopButton);
		assertEquals("One result to upload", upload.getText().toString());
		upload.performClick();
		StartRunner.waitFor(() -> SurveyResultStore.countResults(admin) == 0, 20000);

		List<Map<String, Object>> results = server.getUploadedResults();
		assertEquals(1, results.size());
		Map<String, Object> r = results.get(0);
		assertEquals(saved.getComments(), r.get("ResultDeviceGuid"));
		assertEquals(DeviceUtils.getDeviceUUID(admin), r.get("ResultDeviceIdentifier"));
		assertEquals(1000L, ((Number) r.get("SurveyId")).longValue());
		Map<?, ?> answer = (Map<?, ?>) ((List<?>) r.get("ScreenResults")).get(0);
		assertEquals(102L, ((Number) answer.get("ScreenId")).longValue());
		assertEquals(10201L, ((Number) answer.get("AnswerId")).longValue());
		assertEquals("Yes", answer.get("ResultAnswer"));
		assertEquals("text/plain", answer.get("ContentType"));
		assertEquals(0, SurveyResultStore.countResults(admin));
	}

	/** A result waits and the survey asks for an upload after one result: opening the admin screen uploads it. */
	@Test
	public void adminScreenUploadsWaitingResultAutomatically() throws Exception
	{
		Activity admin = startAdmin();
		signIn(admin);
		SurveyResult saved = saveResult(admin);
		Robolectric.buildActivity(admin.getClass()).setup();
		StartRunner.waitFor(() -> SurveyResultStore.countResults(admin) == 0, 20000);

		assertEquals(saved.getComments(), server.getUploadedResults().get(0).get("ResultDeviceGuid"));
		assertEquals(0, SurveyResultStore.countResults(admin));
	}

	/** The upload tests' stand-in server: no surveys, the company PIN 1234 of TESTCO. */
	public static SurveyServer startServer() throws Exception
	{
		return StartRunner.startServer(null, "1234=TESTCO");
	}

	/** Starts the app as Android would and returns the admin screen it opens on a fresh install. */
	public static Activity startAdmin() throws Exception
	{
		StartRunner.startProviders();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Intent next = StartRunner.waitForStart(launch, 10000);
		SurveyResultStore.deleteAll(launch); // the app's database outlives a test in this JVM
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	/** Signs the device in at the stub server with the company PIN 1234, as the device menu does. */
	public static void signIn(Context context) throws Exception
	{
		TaskOutcome.run(new DeviceAuthTask(context, "1234", "Tablet 1"));
		assertTrue(DeviceIdentityConfig.isDeviceAuthenticated(context));
	}

	/** Saves a finished result of the demo survey with the answer "Yes" on its select screen, as a survey run does. */
	public static SurveyResult saveResult(Context context) throws Exception
	{
		SurveyEntry survey = SurveyConfig.getCurrentSurvey(context);
		Question2 screen = ProjectStore.getAllSorted(context, survey)[1];
		SurveyResult result = new SurveyResult(survey, DeviceIdentityConfig.getCompanyIdentifier(context));
		SurveyResultStore.insert(context, result);
		Response sr = new Response(result, screen);
		ScreenResultRepository.insert(context, sr);
		AnswerStore.createTextAnswer(context, sr, null, AnswerFacade.loadAnswers(context, screen)[0], true, "Yes");
		result.markEnded();
		result.setUploaded(true);
		SurveyResultStore.update(context, result);
		return result;
	}

	/** Clicks the visible button with the given text. */
	public static void clickText(Activity activity, String text)
	{
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		for (android.view.View v : found)
		{
			if (v.isShown())
			{
				v.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No button " + text);
	}
}
