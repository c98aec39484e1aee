package com.teltaria.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.teltaria.engine.activity.AdminActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.data.SurveyResultStore;
import app.res.ResourceIds;
import app.res.StringIds;
import com.teltaria.engine.service.SyncManager;
import stubs.SurveyServer;

/** The WebApiV2 server configuration: surveys and a baseline synced over WebApiV2, a baseline run, its result uploaded. */
@RunWith(RobolectricTestRunner.class)
public class WebApiV2Test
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

	/** The stand-in with the stubs' surveys folder (WebApiV2 surveys 2001 and 2002, baseline 5001 of 2002) and PIN 1234. */
	public static SurveyServer startServer() throws Exception
	{
		return StartRunner.startServer(new File("stubs/surveys"), "1234=TESTCO");
	}

	/** Picks the WebApiV2 entry in Options, signs the device in and syncs from the admin screen until it tells the sync is complete. */
	public static AdminActivity syncOverWebApiV2() throws Exception
	{
		AdminActivity admin = AdminOptionsTest.openAdmin();
		StartRunner.waitFor(() -> !SyncManager.getInstance().isRunning(), 20000);
		AdminOptionsTest.pickServer(admin, 1);
		UploadFlowTest.signIn(admin);
		AdminOptionsTest.click(admin, ResourceIds.serviceButton);
		StartRunner.waitForDialog(admin.getString(StringIds.status_title), admin.getString(StringIds.SYNC_COMPLETE), 60000)
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return admin;
	}

	@Test
	public void baselineRunUploadsItsResultOverWebApiV2() throws Exception
	{
		AdminActivity admin = syncOverWebApiV2();
		assertTrue(server.getRequests().containsAll(List.of("POST /ServicesV5/AuthenticateDevice", "POST /WebApiV2/device/profile")));
		StartRunner.find(admin.getWindow().getDecorView(), "Start Survey").performClick();
		AdminOptionsTest.idle();
		StartRunner.find(admin.getWindow().getDecorView(), "North depot").performClick();
		Activity survey = Robolectric.buildActivity(Class.forName(StartRunner.waitForStart(admin, 5000).getComponent().getClassName())
				.asSubclass(Activity.class)).setup().get();
		AdminOptionsTest.idle();
		SurveyRunTest.next(survey);
		assertEquals(301L, SurveyRunTest.pageId(survey));
		assertEquals("North depot", ((TextView) SurveyRunTest.page(survey).findViewById(SurveyRunTest.id("answer_edit"))).getText().toString());
		SurveyRunTest.next(survey);
		SurveyRunTest.tap(SurveyRunTest.page(survey), "Retake");

		Activity again = Robolectric.buildActivity(AdminActivity.class).setup().get();
		AdminOptionsTest.click(again, ResourceIds.stopButton);
		StartRunner.waitFor(() -> SurveyResultStore.countResults(again) == 0, 20000);

		Map<String, Object> result = server.getV2Results().get(0);
		assertEquals(2002L, result.get("surveyId"));
		assertEquals(5001L, result.get("resultBaselineId"));
		Map<?, ?> answer = (Map<?, ?>) ((List<?>) result.get("screenResults")).get(1);
		assertEquals(301L, answer.get("screenId"));
		assertEquals("North depot", answer.get("answerText"));
		assertEquals(0, SurveyResultStore.countResults(again));
	}
}
