package com.teltaria.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.data.PhotoListFacade;
import app.data.PhotoStorageFacade;
import app.data.ProjectStore;
import app.data.RuleStore;
import app.data.ScreenResultRepository;
import app.data.SettingStore;
import app.data.SurveyLoader;
import app.data.SurveyResultStore;
import app.db.DatabaseUpgrader;
import app.db.SurveyResultQueries;
import app.res.ResourceIds;
import app.res.StringIds;
import app.store.EngineDatabaseHelper;
import com.teltaria.engine.activity.LaunchActivity;
import stubs.SurveyServer;
import survey.model.Attachment;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Sample;
import survey.model.Setting;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;

/**
 * An earlier app version left its database (polldesk.db): the app upgrades it at the start, showing the steps
 * on the launch screen, and then runs on the upgraded data.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyUpgradeTest
{
	/** Each test opens its own app's database, without the process-wide state (database helper, log, engine) another test left. */
	@Before
	@After
	public void resetApp() throws Exception
	{
		StartRunner.resetApp();
	}

	@Test
	public void upgradesTheLegacyDatabaseAtTheStart() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		buildLegacyDatabase(context,
				"INSERT INTO ResultSet (_id, survey_id, survey_version, date, complete) VALUES (3, 500, 3, '2020-01-01 09:00:00', 1)",
				"INSERT INTO Result (_id, resultSet_id, screen_id, isAnswered) VALUES (3, 3, 502, 1)",
				"INSERT INTO ResultValue (_id, result_id, answer_id, value, valid, horizontalAccuracy, altitude, latitude, longitude) VALUES (3, 3, 0, 'Old', 1, 5, 120, 48.5, 9.25)");

		StartRunner.startProviders();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		TextView status = launch.findViewById(ResourceIds.statusTextId);
		Set<String> statusLines = new LinkedHashSet<>();
		status.addTextChangedListener(new android.text.TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				statusLines.add(s.toString());
			}

			public void afterTextChanged(android.text.Editable s)
			{
			}
		});
		StartRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000);
		assertNotNull("the launch goes on after the upgrade", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(statusLines.toString(), statusLines.contains("Finishing the upgrade…"));

		assertEquals("legacy-uuid", SettingStore.getString(context, Setting.SettingKey.DeviceUUID, null));
		SurveyEntry survey = SurveyLoader.findById(context, 500);
		assertEquals("Old survey", survey.getTitle());
		assertEquals(SurveyEntry.Status.Available, survey.getStatus());
		Question2 select = ProjectStore.getForTime(context, survey, 501);
		assertEquals("Pick one", select.getLabel());
		assertEquals(502, select.getOrder());
		assertEquals(1, RuleStore.listRules(context, select).length);
		Sample[] answers = PhotoStorageFacade.loadItems(context, select);
		assertEquals(2, answers.length);
		assertEquals("Blue", answers[1].getTitle());
		assertEquals(Long.valueOf(502), answers[1].getGroupId());

		assertEquals(2, SurveyResultStore.countResults(context));   // with the version-1 result, which keeps its location
		SurveyResult[] results = SurveyResultStore.loadResults(context);
		assertEquals(48.5, results[1].getLatitude(), 0);
		assertEquals(9.25, results[1].getLongitude(), 0);
		SurveyResult result = results[0];
		assertEquals(500, result.getSurveyId());
		Response[] responses = ScreenResultRepository.listForResult(context, result);
		assertEquals(1, responses.length);
		Attachment[] values = PhotoListFacade.listAll(context, responses[0]);
		assertEquals("Hello", values[0].getDescription());

		assertFalse(EngineDatabaseHelper.getMainDatabaseFile(context).exists());
		assertTrue(EngineDatabaseHelper.getBackupFile(context).exists());
	}

	@Test
	public void aFailedUpgradeReportsItsCauseAndWipingStartsAfresh() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		File legacy = EngineDatabaseHelper.getMainDatabaseFile(context);
		legacy.getParentFile().mkdirs();
		SQLiteDatabase.openOrCreateDatabase(legacy, null).close();   // a database without the legacy tables

		StartRunner.startProviders();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		StartRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null, 15000);
		Dialog failure = ShadowDialog.getLatestDialog();
		String message = ((TextView) failure.findViewById(ResourceIds.description)).getText().toString();
		assertTrue(message, message.contains("no such table: SystemState"));

		((Button) failure.findViewById(ResourceIds.button1)).performClick();      // wipe
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(StartRunner.waitForStart(launch, 15000));
		assertFalse(legacy.exists());
		assertEquals(SurveyEntry.Status.Available, SurveyLoader.findById(context, 1000).getStatus());
	}

	/**
	 * The upgrade fails (no Question table) with two complete old results: "Upload 2 results" sends them to the server
	 * and removes them from the old database; while the server refuses the old device, they stay and the error shows.
	 */
	@Test
	public void uploadOffersTheOldResultsWhenTheUpgradeFails() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		buildLegacyDatabase(context);
		SQLiteDatabase db = DatabaseUpgrader.getHelper(context).getWritableDatabase();
		db.execSQL("INSERT INTO SurveyResult (_id, survey_id, survey_version, start_date, end_date, complete, guid) VALUES (2, 500, 3, '2020-01-03 10:00:00', '2020-01-03 10:05:00', 1, 'guid-2')");
		db.execSQL("INSERT INTO ScreenResult (_id, surveyResult_id, screen_id, date, valid) VALUES (2, 2, 502, '2020-01-03 10:01:00', 1)");
		db.execSQL("INSERT INTO Result (_id, screenResult_id, value, valid) VALUES (2, 2, 'Bye', 1)");
		db.execSQL("DROP TABLE Question");
		db.close();
		SurveyServer server = StartRunner.startServer(null, "1234");
		try
		{
			StartRunner.startProviders();
			Robolectric.buildActivity(LaunchActivity.class).setup();
			pressFailureDialogButton(context.getString(StringIds.uploadManyLabel, 2));
			String refused = String.valueOf(shadowOf(StartRunner.waitForDialog(context.getString(StringIds.uploadFailureTitle), null, 20000)).getMessage());
			assertTrue(refused, refused.endsWith("This device is not registered."));
			assertEquals(2, SurveyResultQueries.countCompleteSurveys(context));

			HttpURLConnection register = (HttpURLConnection) new URL(server.getBaseUrl() + "/ServicesV5/AuthenticateDevice").openConnection();
			register.setDoOutput(true);
			register.getOutputStream().write("{\"DeviceIdentifier\":\"legacy-uuid\",\"DeviceAuthenticationPIN\":\"1234\"}".getBytes());
			assertEquals(200, register.getResponseCode());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			pressFailureDialogButton(context.getString(StringIds.uploadManyLabel, 2));
			StartRunner.waitForDialog(context.getString(StringIds.uploadSuccessTitle), null, 20000);
			assertEquals(0, SurveyResultQueries.countCompleteSurveys(context));
			List<Map<String, Object>> uploaded = server.getUploadedResults();
			assertEquals(2, uploaded.size());
			assertEquals("guid-2", uploaded.get(1).get("ResultDeviceGuid"));
			assertEquals("Bye", ((Map<?, ?>) ((List<?>) uploaded.get(1).get("ScreenResults")).get(0)).get("ResultAnswer"));
		}
		finally
		{
			server.stop();
		}
	}

	/** Waits for the upgrade-failure dialog and presses its first button, which reads as given. */
	private static void pressFailureDialogButton(String label) throws Exception
	{
		StartRunner.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(ResourceIds.button1) != null, 15000);
		Button button = ShadowDialog.getLatestDialog().findViewById(ResourceIds.button1);
		assertEquals(label, button.getText().toString());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The database of version 1 (the tables DatabaseUpgrader2 starts from), with the given version-1 rows, brought to
	 * version 24 by SurveyOpenHelper, with a survey and a result.
	 */
	static void buildLegacyDatabase(Context context, String... version1Rows)
	{
		File file = EngineDatabaseHelper.getMainDatabaseFile(context);
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE Survey (_id INTEGER PRIMARY KEY, name NVARCHAR(255), screen_id_first INTEGER, theme_id INTEGER, testMode INTEGER NOT NULL DEFAULT 0, version INTEGER, isPurchased INTEGER NOT NULL DEFAULT 0, demoSurvey INTEGER NOT NULL DEFAULT 0, gpsEnabled INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE Screen (_id INTEGER PRIMARY KEY, survey_id INTEGER, screen_id_next INTEGER, typeRefCode NVARCHAR(255), text NVARCHAR(255), instruction NVARCHAR(255), themeClass_id INTEGER)");
		db.execSQL("CREATE TABLE ScreenOption (_id INTEGER PRIMARY KEY, screen_id INTEGER, refCode NVARCHAR(255), valueText NVARCHAR(255))");
		db.execSQL("CREATE TABLE Answer (_id INTEGER PRIMARY KEY, screen_id INTEGER, orderID INTEGER, text NVARCHAR(255), themeClass_id INTEGER)");
		db.execSQL("CREATE TABLE Transition (_id INTEGER PRIMARY KEY, survey_id INTEGER, screen_id_from INTEGER, screen_id_to INTEGER, typeRefCode NVARCHAR(255), node_id_root INTEGER)");
		db.execSQL("CREATE TABLE Node (_id INTEGER PRIMARY KEY, transition_id INTEGER, typeRefCode NVARCHAR(255), value NVARCHAR(255))");
		db.execSQL("CREATE TABLE Theme (_id INTEGER PRIMARY KEY, survey_id INTEGER)");
		db.execSQL("CREATE TABLE ThemeClass (_id INTEGER PRIMARY KEY, theme_id INTEGER)");
		db.execSQL("CREATE TABLE ThemeElement (_id INTEGER PRIMARY KEY, themeClass_id INTEGER, refCode NVARCHAR(255))");
		db.execSQL("CREATE TABLE ThemeAttribute (_id INTEGER PRIMARY KEY, themeElement_id INTEGER, value NVARCHAR(255), object BLOB)");
		db.execSQL("CREATE TABLE ResultSet (_id INTEGER PRIMARY KEY, survey_id INTEGER, survey_version INTEGER, date TIMESTAMP, complete INTEGER)");
		db.execSQL("CREATE TABLE Result (_id INTEGER PRIMARY KEY, resultSet_id INTEGER, screen_id INTEGER, isAnswered INTEGER)");
		db.execSQL("CREATE TABLE ResultValue (_id INTEGER PRIMARY KEY, result_id INTEGER, answer_id INTEGER, value NVARCHAR(255), valid INTEGER, horizontalAccuracy REAL, altitude REAL, latitude REAL, longitude REAL)");
		for (String row : version1Rows)
			db.execSQL(row);
		db.setVersion(1);
		db.close();

		db = DatabaseUpgrader.getHelper(context).getWritableDatabase();
		db.execSQL("INSERT INTO SystemState (_id, defaultState, deviceUUID, deviceName) VALUES (1, 1, 'legacy-uuid', 'Old tablet')");
		db.execSQL("INSERT INTO Survey (_id, name, screen_id_first, theme_id, version, isPurchased) VALUES (500, 'Old survey', 501, 0, 3, 1)");
		db.execSQL("INSERT INTO SurveyOption (survey_id, refCode, valueText) VALUES (500, 'SurveyLanguage', 'en')");
		db.execSQL("INSERT INTO Screen (_id, survey_id, screen_id_next, typeRefCode, text, instruction, themeClass_id) VALUES (501, 500, 502, 'select', 'Pick one', 'One only', 0)");
		db.execSQL("INSERT INTO Screen (_id, survey_id, screen_id_next, typeRefCode, text, instruction, themeClass_id) VALUES (502, 500, 0, 'text', 'Why?', '', 0)");
		db.execSQL("INSERT INTO ScreenOption (screen_id, refCode, valueText) VALUES (501, 'MinAnswers', '1')");
		db.execSQL("INSERT INTO Answer (_id, screen_id, orderID, text, themeClass_id) VALUES (5011, 501, 1, 'Red', 0)");
		db.execSQL("INSERT INTO Answer (_id, screen_id, orderID, text, themeClass_id) VALUES (5012, 501, 2, 'Blue', 0)");
		db.execSQL("INSERT INTO Transition (_id, survey_id, screen_id_from, screen_id_to, typeRefCode, node_id_root) VALUES (1, 500, 501, 502, 'conditional', 1)");
		db.execSQL("INSERT INTO Node (_id, transition_id, typeRefCode, value) VALUES (1, 1, 'value', '5012')");
		db.execSQL("INSERT INTO SurveyResult (_id, survey_id, survey_version, start_date, end_date, complete, guid) VALUES (1, 500, 3, '2020-01-02 10:00:00', '2020-01-02 10:05:00', 1, 'guid-1')");
		db.execSQL("INSERT INTO ScreenResult (_id, surveyResult_id, screen_id, date, valid) VALUES (1, 1, 502, '2020-01-02 10:01:00', 1)");
		db.execSQL("INSERT INTO Result (_id, screenResult_id, value, valid) VALUES (1, 1, 'Hello', 1)");
		db.close();
	}
}
