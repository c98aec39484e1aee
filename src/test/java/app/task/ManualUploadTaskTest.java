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
import app.res.SurveyErrors.SurveyException;
import stubs.SurveyServer;

/** The manual upload task (the device menu's "upload" before signing out): success, server unreachable, server refuses. */
@RunWith(RobolectricTestRunner.class)
public class ManualUploadTaskTest
{
	private SurveyServer server;
	private Activity admin;
	private final String[] outcome = new String[2];
	private SurveyException error;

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

	private void runTask() throws Exception
	{
		ManualUploadTask task = new ManualUploadTask(admin);
		task.setListener(new SurveyTask.TaskListener()
		{
			public void onException(SurveyTask t, SurveyException e) { error = e; outcome[0] = "exception"; }
			public void onFailure(SurveyTask t, String message) { outcome[1] = message; outcome[0] = "failure"; }
			public void onSuccess(SurveyTask t, String message) { outcome[1] = message; outcome[0] = "success"; }
		});
		task.start();
		UploadFlowTest.waitFor(() -> outcome[0] != null, 60000);
	}

	@Test
	public void uploadsResultAndDeletesIt() throws Exception
	{
		UploadFlowTest.signIn(admin);
		String guid = UploadFlowTest.saveResult(admin).getComments();
		runTask();

		assertEquals("success", outcome[0]);
		assertEquals(guid, server.getUploadedResults().get(0).get("ResultDeviceGuid"));
		assertEquals(0, SurveyResultStore.countResults(admin));
	}

	@Test
	public void unreachableServerKeepsResult() throws Exception
	{
		UploadFlowTest.signIn(admin);
		UploadFlowTest.saveResult(admin);
		server.stop();
		runTask();

		assertEquals("exception", outcome[0]);
		assertEquals(ErrorCode.NETWORKCOMMUNICATIONERROR, error.getErrorCode());
		assertEquals(1, SurveyResultStore.countResults(admin));
	}

	@Test
	public void refusedResultIsKeptWithServerMessage() throws Exception
	{
		// signed in on the device, but the server no longer knows it
		DeviceIdentityConfig.setCompanyIdentifier(admin, "TESTCO");
		DeviceIdentityConfig.setDeviceAuthenticated(admin, true);
		UploadFlowTest.saveResult(admin);
		runTask();

		assertEquals("failure", outcome[0]);
		assertTrue(outcome[1], outcome[1].endsWith("This device is not registered."));
		assertTrue(server.getUploadedResults().isEmpty());
		assertEquals(1, SurveyResultStore.countResults(admin));
	}
}
