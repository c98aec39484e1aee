package app.survey.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltaria.engine.AdminOptionsTest;
import com.teltaria.engine.StartRunner;
import com.teltaria.engine.UploadFlowTest;
import com.teltaria.engine.activity.AdminActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.data.ScreenResultRepository;
import app.data.SurveyResultStore;
import app.dialog.ImageCache;
import app.res.ResourceIds;
import app.survey3.AnswerStore;
import stubs.SurveyServer;
import survey.model.SurveyResult;

/** The result upload service (pub/1), used when the server configuration names one: create, the photos, then publish. */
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
	public void uploadServiceEntrySendsResultAndPhotoThroughPub1() throws Exception
	{
		AdminActivity admin = (AdminActivity) UploadFlowTest.startAdmin();
		AdminOptionsTest.pickServer(admin, 2);
		UploadFlowTest.signIn(admin);
		SurveyResult result = UploadFlowTest.saveResult(admin);
		AnswerStore.sendImage(admin, result, ScreenResultRepository.listForResult(admin, result)[0], null, null, true,
				ImageCache.fromFile(admin, new File("stubs/surveys/media/logo.png")));

		AdminOptionsTest.click(admin, ResourceIds.stopButton);
		StartRunner.waitFor(() -> SurveyResultStore.countResults(admin) == 0, 20000);

		SurveyServer.PubResult pub = server.getPubResults().values().iterator().next();
		assertTrue(pub.published);
		assertEquals(1, pub.resources.size());
		assertEquals(result.getComments(), pub.body.get("deviceResultGuid"));
		assertEquals("TESTCO", pub.body.get("formDomain"));
		List<?> elements = (List<?>) pub.body.get("elements");
		Map<?, ?> entry = (Map<?, ?>) ((List<?>) ((Map<?, ?>) elements.get(0)).get("entries")).get(0);
		assertEquals("Yes", entry.get("value"));
		assertTrue(server.getUploadedResults().isEmpty());
		assertEquals(0, SurveyResultStore.countResults(admin));
	}
}
