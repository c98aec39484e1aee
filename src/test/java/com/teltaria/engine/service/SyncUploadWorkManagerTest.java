package com.teltaria.engine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltaria.engine.StartRunner;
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

/** The upload worker run by WorkManager (SyncManager.scheduleUpload): what it reports when the upload fails. */
@RunWith(RobolectricTestRunner.class)
public class SyncUploadWorkManagerTest
{
	private SurveyServer server;
	private Activity admin;
	private volatile String outcome;
	private volatile SurveyException error;

	private final SyncManager.SyncListener listener = new SyncManager.SyncListener()
	{
		public void onAttached(SyncManager.SyncStatus status) {}
		public void onError(SyncManager.SyncType type, SurveyException e) { error = e; outcome = "error " + type; }
		public void onDescriptionChanged(SyncManager.SyncStatus status) {}
		public void onProgressChanged(SyncManager.SyncStatus status) {}
		public void onFinished(SyncManager.SyncType type, boolean success, String title) { outcome = type + " " + success + " " + title; }
		public void onDetached() {}
		public void onCancelled(SyncManager.SyncType type) { if (outcome == null) outcome = "cancelled " + type; }
		public void onStarted(SyncManager.SyncStatus status) {}
	};

	@Before
	public void setUp() throws Exception
	{
		server = UploadFlowTest.startServer();
		admin = UploadFlowTest.startAdmin();
	}

	@After
	public void tearDown()
	{
		SyncManager.getInstance().removeListener(listener);
		server.stop();
	}

	private void upload() throws Exception
	{
		StartRunner.waitFor(() -> !SyncManager.getInstance().isRunning(), 20000);
		SyncManager.getInstance().addListener(listener);
		SyncManager.getInstance().scheduleUpload(admin);
		StartRunner.waitFor(() -> outcome != null, 60000);
	}

	@Test
	public void unreachableServerIsReportedAsErrorAndResultKept() throws Exception
	{
		UploadFlowTest.signIn(admin);
		UploadFlowTest.saveResult(admin);
		server.stop();
		upload();

		assertEquals("error AutoUpload", outcome);
		assertEquals(ErrorCode.NETWORKCOMMUNICATIONERROR, error.getErrorCode());
		assertEquals(1, SurveyResultStore.countResults(admin));
	}

	@Test
	public void refusedResultFinishesUnsuccessfullyWithServerMessage() throws Exception
	{
		DeviceIdentityConfig.setCompanyIdentifier(admin, "TESTCO");
		DeviceIdentityConfig.setDeviceAuthenticated(admin, true);
		UploadFlowTest.saveResult(admin);
		upload();

		assertTrue(outcome, outcome.startsWith("AutoUpload false Failed to upload any results"));
		assertTrue(outcome, outcome.endsWith("This device is not registered."));
		assertEquals(1, SurveyResultStore.countResults(admin));
	}
}
