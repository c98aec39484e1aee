package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.data.SurveyLoader;
import app.dialog.NetworkErrors;
import app.res.SurveyEngine;
import app.res.SurveyErrors.ErrorCode;
import app.res.SurveyErrors.SurveyException;

import com.teltaria.engine.StartRunner;

import survey.model.SurveyEntry;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SurveyServer;

/** The device tasks of the sign-in screen against the stand-in survey server, run as SurveyAuthView runs them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTasksTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private SurveyServer server;

	@Before
	public void resetApp() throws Exception
	{
		StartRunner.resetApp();
		SurveyEngine.getInstance(context);
	}

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	/** A surveys folder holding the demo survey of the stubs, served as survey 2000 (not a demo survey) with the stubs' logo. */
	private File servedSurvey() throws Exception
	{
		File dir = folder.newFolder("surveys");
		for (String part : new String[] {"survey", "surveyflow", "surveytheme"})
		{
			String text = Files.readString(new File("stubs/surveys/1000-" + part + ".json").toPath());
			Files.writeString(new File(dir, "2000-" + part + ".json").toPath(),
					text.replace("\"SurveyId\": 1000", "\"SurveyId\": 2000").replace("\"IsDemoSurvey\": true", "\"IsDemoSurvey\": false")
							.replace("\"Elements\": [", "\"Elements\": [{\"ElementRefCode\": \"logo\", \"Attributes\": [{\"AttributeRefCode\": "
									+ "\"background-image\", \"AttributeValue\": \"{{base}}/media/logo.png\"}]},"));
		}
		new File(dir, "media").mkdir();
		Files.copy(new File("stubs/surveys/media/logo.png").toPath(), new File(dir, "media/logo.png").toPath());
		return dir;
	}

	@Test
	public void signedInDeviceDownloadsTheServedSurveyAndSignOutClearsIt() throws Exception
	{
		StartRunner.startProviders();
		server = StartRunner.startServer(servedSurvey(), "4321=ACME");
		assertEquals("success", TaskOutcome.run(new DeviceAuthTask(context, "4321", "Tablet 7")).result);
		TaskOutcome download = TaskOutcome.run(new SurveyDownloadTask(context));
		assertEquals(download.message + download.error, "success", download.result);
		SurveyEntry survey = SurveyLoader.findById(context, 2000);
		assertEquals(SurveyEntry.Status.Available, survey.getStatus());
		assertTrue(server.getRequests().contains("GET /media/logo.png"));

		TaskOutcome out = TaskOutcome.run(new DeviceDeauthTask(context));
		assertEquals("success", out.result);
		assertTrue(server.getDevices().isEmpty());
		assertFalse(DeviceIdentityConfig.isDeviceAuthenticated(context));
		assertEquals("", DeviceIdentityConfig.getCompanyIdentifier(context));
		assertEquals(0, SurveyLoader.loadAll(context).length);
	}

	@Test
	public void accountSignInFetchesTheProfile() throws Exception
	{
		server = StartRunner.startServer(servedSurvey(), "4321=ACME");
		TaskOutcome in = TaskOutcome.run(new AccountAuthTask(context, "4321", "Tablet 7"));
		assertEquals("success", in.result);
		assertEquals("Tablet 7", server.getDevices().get(DeviceUtils.getDeviceUUID(context)).name);
		assertTrue(server.getRequests().contains("POST /ServicesV5/GetDeviceProfile"));
		assertEquals("ACME", DeviceIdentityConfig.getCompanyIdentifier(context));
		SurveyServer.Device d = server.getDevices().get(DeviceUtils.getDeviceUUID(context));
		assertEquals("1.0 Android " + Build.VERSION.RELEASE + " en English", d.version + " " + d.os + " " + d.locale + " " + d.language);
	}

	@Test
	public void accountWithoutSurveysIsSignedOutAgain() throws Exception
	{
		server = StartRunner.startServer(folder.newFolder("empty"), "4321=ACME");
		TaskOutcome in = TaskOutcome.run(new AccountAuthTask(context, "4321", "Tablet 7"));
		assertEquals("failure", in.result);
		assertTrue(in.message.contains("unable to download"));
		assertTrue(server.getDevices().isEmpty());
		assertFalse(DeviceIdentityConfig.isDeviceAuthenticated(context));
	}

	@Test
	public void refusedPinLeavesTheDeviceSignedOut() throws Exception
	{
		server = StartRunner.startServer(folder.newFolder("surveys"), "4321=ACME");
		TaskOutcome in = TaskOutcome.run(new DeviceAuthTask(context, "9999", "Tablet 7"));
		assertEquals("failure", in.result);
		assertEquals("The company PIN is not valid. Check the PIN and try again.", in.message);
		assertTrue(server.getDevices().isEmpty());
		assertFalse(DeviceIdentityConfig.isDeviceAuthenticated(context));
	}

	@Test
	public void renameOfAnUnregisteredDeviceFails() throws Exception
	{
		server = StartRunner.startServer(folder.newFolder("surveys"), "4321=ACME");
		TaskOutcome rename = TaskOutcome.run(new ResetPasswordTask(context, "Lobby"));
		assertEquals("failure", rename.result);
		assertEquals("This device is not registered.", rename.message);
	}

	@Test
	public void unreachableServerEndsInANetworkError() throws Exception
	{
		StartRunner.startServer(null).stop(); // the port is free: nothing answers there now
		TaskOutcome in = TaskOutcome.run(new DeviceAuthTask(context, "4321", "Tablet 7"));
		assertEquals("exception", in.result);
		assertEquals(ErrorCode.NETWORKCOMMUNICATIONERROR, in.error.getErrorCode());
		assertTrue("a refused connection is a network error, which SurveyAuthView retries", NetworkErrors.isNetworkError(in.error));
		assertFalse(DeviceIdentityConfig.isDeviceAuthenticated(context));
	}
}
