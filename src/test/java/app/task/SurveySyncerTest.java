package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.teltaria.engine.StartRunner;

import app.data.AssetRepository;
import app.data.ClassDao;
import app.data.PhotoStorageFacade;
import app.data.ProjectStore;
import app.data.ResourceDao;
import app.data.RuleStore;
import app.data.SurveyLoader;
import app.helpers.LoopUtils;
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
}
