package app.survey.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltaria.engine.UploadFlowTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.survey.SurveySender;
import stubs.SurveyServer;
import survey.model.SurveyResult;

/** The result upload service (pub/1), used when the server configuration names one: create, then publish. */
@RunWith(RobolectricTestRunner.class)
public class SurveyUploadServiceTest
{
	private SurveyServer server;

	@Before
	public void setUp() throws Exception
	{
		server = UploadFlowTest.startServer();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void resultIsCreatedAndPublished() throws Exception
	{
		Activity admin = UploadFlowTest.startAdmin();
		UploadFlowTest.signIn(admin);
		SurveyResult result = UploadFlowTest.saveResult(admin);

		SurveySender.SendResult sent = SurveyUploadService.uploadSurvey(admin, result, DeviceUtils.getAppKey(admin),
				DeviceIdentityConfig.getDeviceName(admin), server.getBaseUrl());

		assertTrue(String.valueOf(sent.error), sent.success);
		SurveyServer.PubResult pub = server.getPubResults().values().iterator().next();
		assertTrue(pub.published);
		assertEquals(result.getComments(), pub.body.get("deviceResultGuid"));
		assertEquals("TESTCO", pub.body.get("formDomain"));
		List<?> elements = (List<?>) pub.body.get("elements");
		Map<?, ?> entry = (Map<?, ?>) ((List<?>) ((Map<?, ?>) elements.get(0)).get("entries")).get(0);
		assertEquals("Yes", entry.get("value"));
	}
}
