package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltaria.engine.UploadFlowTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.DeviceIdentityConfig;
import app.data.SurveyResultStore;
import app.res.SurveyErrors.ErrorCode;
import stubs.SurveyServer;

/** The manual upload task (the device menu's "upload" before signing out): success, server unreachable, server refuses. */
@RunWith(RobolectricTestRunner.class)
public class ManualUploadTaskTest
{
	private SurveyServer server;
	private Activity admin;

	@Before
	public void setUp() throws Exception
	{
		server = UploadFlowTest.startServer();
		admin = UploadFlowTest.startAdmin();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void uploadsResultAndDeletesIt() throws Exception
	{
		UploadFlowTest.signIn(admin);
		String guid = UploadFlowTest.saveResult(admin).getComments();
		TaskOutcome outcome = TaskOutcome.run(new ManualUploadTask(admin));

		assertEquals("success", outcome.result);
		assertEquals(guid, server.getUploadedResults().get(0).get("ResultDeviceGuid"));
		assertEquals(0, SurveyResultStore.countResults(admin));
	}

	@Test
	public void unreachableServerKeepsResult() throws Exception
	{
		UploadFlowTest.signIn(admin);
		UploadFlowTest.saveResult(admin);
		server.stop();
		TaskOutcome outcome = TaskOutcome.run(new ManualUploadTask(admin));

		assertEquals("exception", outcome.result);
		assertEquals(ErrorCode.NETWORKCOMMUNICATIONERROR, outcome.error.getErrorCode());
		assertEquals(1, SurveyResultStore.countResults(admin));
	}

	@Test
	public void refusedResultIsKeptWithServerMessage() throws Exception
	{
		// signed in on the device, but the server no longer knows it
		DeviceIdentityConfig.setCompanyIdentifier(admin, "TESTCO");
		DeviceIdentityConfig.setDeviceAuthenticated(admin, true);
		UploadFlowTest.saveResult(admin);
		TaskOutcome outcome = TaskOutcome.run(new ManualUploadTask(admin));

		assertEquals("failure", outcome.result);
		assertTrue(outcome.message, outcome.message.endsWith("This device is not registered."));
		assertTrue(server.getUploadedResults().isEmpty());
		assertEquals(1, SurveyResultStore.countResults(admin));
	}
}
