package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.teltaria.engine.StartRunner;
import com.teltaria.engine.UploadFlowTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.data.AssetRepository;
import app.data.ClassDao;
import app.data.PhotoStorageFacade;
import app.data.ProjectStore;
import app.data.ResourceDao;
import app.data.RuleStore;
import app.data.SurveyLoader;
import app.helpers.LoopUtils;
import app.res.ResourceIds;
import app.res.StringIds;
import stubs.SurveyServer;
import survey.model.Attribute;
import survey.model.Question2;
import survey.model.Sample;
import survey.model.SurveyEntry;
import survey.model.SurveySetting;

@RunWith(RobolectricTestRunner.class)
public class SurveySyncerTest
{
	/** Each test opens its own app's database, without the process-wide state (database helper, log, engine) another test left. */
	@Before
	@After
	public void resetApp() throws Exception
	{
		StartRunner.resetApp();
	}

	@Test
	public void importsTheDemoSurveyAndLoadsItBack()
	{
		Context context = RuntimeEnvironment.getApplication();
		SurveySyncer.syncSurveys(context, false);

		SurveyEntry survey = SurveyLoader.findById(context, 1000);
		assertEquals("Demo survey", survey.getTitle());
		assertSame(SurveyEntry.Status.Available, survey.getStatus());
		assertEquals(101, survey.getLastModified());
		assertEquals("en", AssetRepository.getSetting(context, survey, SurveySetting.Key.SurveyLanguage).getValue());

		Question2[] screens = ProjectStore.getAllSorted(context, survey);
		assertEquals(17, screens.length);
		Question2 select = ProjectStore.getForTime(context, survey, 102);
		assertEquals("Do you have a pet?", select.getLabel());
		assertSame(Question2.QuestionType.Select, select.getType());
		assertEquals(103, select.getOrder());

		// answers with their branch: "No" jumps over screen 103
		Sample[] answers = PhotoStorageFacade.loadItems(context, select);
		assertEquals(2, answers.length);
		assertEquals("Yes", answers[0].getTitle());
		assertNull(answers[0].getGroupId());
		assertEquals(Long.valueOf(104), answers[1].getGroupId());

		Attribute[] options = RuleStore.listRules(context, select);
		assertEquals(2, options.length);
		assertEquals(3, ClassDao.loadTags(context, ProjectStore.getForTime(context, survey, 108)).length);
		assertEquals(10, ResourceDao.loadItems(context, ResourceDao.findByTime(context, survey, 1)).length);

		// the loop: the container 115 leads into 116, which goes back to it; after the loop comes 117
		Question2 container = ProjectStore.getForTime(context, survey, 115);
		assertEquals(Long.valueOf(117), container.getMaxValue());
		assertEquals(116, LoopUtils.getFirstScreenId(context, container));
		assertEquals(true, LoopUtils.isLastScreenInLoop(context, ProjectStore.getForTime(context, survey, 116)));

		// a second start finds the survey installed
		assertEquals(survey.getServerId(), SurveySyncer.syncSurveys(context, false).getServerId());
		assertEquals(1, SurveyLoader.loadAll(context).length);
	}

	/**
	 * The server holds the demo survey 1000 (installed at the start) and survey 2000 with a logo: Download Surveys
	 * fetches 2000 alone, then nothing, and after 2000's version is raised 2000 alone again.
	 */
	@Test
	public void downloadSurveysFetchesOnlyTheSurveysThatAreNewOrChanged() throws Exception
	{
		File folder = Files.createTempDirectory("surveys").toFile();
		new File(folder, "media").mkdir();
		Files.copy(new File("stubs/surveys/media/logo.png").toPath(), new File(folder, "media/logo.png").toPath());
		for (String part : new String[] {"survey", "surveyflow", "surveytheme"})
		{
			String text = Files.readString(new File("stubs/surveys/1000-" + part + ".json").toPath());
			Files.writeString(new File(folder, "1000-" + part + ".json").toPath(), text);
			text = text.replace("\"SurveyId\": 1000", "\"SurveyId\": 2000").replace("\"IsDemoSurvey\": true", "\"IsDemoSurvey\": false")
					.replace("\"background\"", "\"logo\"").replace("background-color", "background-image").replace("#FFFFFF", "{{base}}/media/logo.png");
			Files.writeString(new File(folder, "2000-" + part + ".json").toPath(), text);
		}
		SurveyServer server = StartRunner.startServer(folder, "1234=TESTCO");
		try
		{
			Activity admin = UploadFlowTest.startAdmin();
			UploadFlowTest.signIn(admin);
			UploadFlowTest.clickText(admin, "Device");
			UploadFlowTest.clickText(admin, "Admin");
			String fetched = admin.getString(StringIds.SYNC_COMPLETE) + "\n" + admin.getString(StringIds.SYNC_ONE_SURVEY_DONE)
					+ " [POST /ServicesV5/GetSurvey, POST /ServicesV5/GetSurveyFlow, POST /ServicesV5/GetSurveyTheme, GET /media/logo.png]";

			assertEquals(fetched, sync(admin, server));
			assertSame(SurveyEntry.Status.Available, SurveyLoader.findById(admin, 2000).getStatus());
			assertSame(SurveyEntry.Status.Available, SurveyLoader.findById(admin, 1000).getStatus());
			assertEquals(admin.getString(StringIds.SYNC_NOTHING_CHANGED) + " []", sync(admin, server));

			File survey = new File(folder, "2000-survey.json");
			Files.writeString(survey.toPath(), Files.readString(survey.toPath()).replace("\"SurveyVersion\": 1", "\"SurveyVersion\": 2"));
			assertEquals(fetched, sync(admin, server));
			assertEquals(2, SurveyLoader.findById(admin, 2000).getEndTime());
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * Clicks Download Surveys and returns the sync's status message and the survey and media requests it made. The
	 * dialogs still open are closed first: an admin screen of an earlier test still listens to the syncs and shows its own.
	 */
	private static String sync(Activity admin, SurveyServer server) throws Exception
	{
		ShadowAlertDialog.getShownDialogs().forEach(Dialog::dismiss);
		int before = server.getRequests().size();
		admin.findViewById(ResourceIds.serviceButton).performClick();
		AlertDialog status = StartRunner.waitForDialog(admin.getString(StringIds.status_title), null, 20000);
		status.dismiss();
		List<String> requests = new ArrayList<>(server.getRequests().subList(before, server.getRequests().size()));
		requests.removeIf(request -> !request.contains("/GetSurvey") && !request.contains("/media/"));
		return shadowOf(status).getMessage() + " " + requests;
	}
}
