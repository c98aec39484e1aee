package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.teltaria.engine.StartRunner;

import app.survey3.AnswerStore;
import app.task.SurveySyncer;
import survey.model.Attachment;
import survey.model.Question2;
import survey.model.Response;
import survey.model.Sample;
import survey.model.SurveyEntry;
import survey.model.SurveyResult;

@RunWith(RobolectricTestRunner.class)
public class SurveyResultStoreTest
{
	/** Each test opens its own app's database, without the process-wide state (database helper, log, engine) another test left. */
	@Before
	@After
	public void resetApp() throws Exception
	{
		StartRunner.resetApp();
	}

	@Test
	public void savesCountsLoadsAndDeletesAResultWithAnswers()
	{
		Context context = RuntimeEnvironment.getApplication();
		SurveyEntry survey = SurveySyncer.syncSurveys(context, false);
		Question2 select = ProjectStore.getForTime(context, survey, 102);
		Question2 text = ProjectStore.getForTime(context, survey, 103);

		// as SurveyController opens a result, makes screen results and completes the result
		SurveyResult result = new SurveyResult(survey, "device-1");
		result.setUploaded(false);
		SurveyResultStore.insert(context, result);
		assertEquals(result.getRemoteId(), SurveyResultStore.find(context, survey).getRemoteId());

		Response selectResponse = new Response(result, select);
		ScreenResultRepository.insert(context, selectResponse);
		Sample yes = PhotoStorageFacade.loadItems(context, select)[0];
		AnswerStore.createTextAnswer(context, selectResponse, null, yes, true, "");
		Response textResponse = new Response(result, text);
		ScreenResultRepository.insert(context, textResponse);
		AnswerStore.createTextAnswer(context, textResponse, null, null, true, "Rex");
		assertEquals(0, SurveyResultStore.countResults(context));

		result.setUploaded(true);
		SurveyResultStore.update(context, result);
		assertNull(SurveyResultStore.find(context, survey));
		assertEquals(1, SurveyResultStore.countResults(context));

		SurveyResult[] loaded = SurveyResultStore.loadResults(context);
		assertEquals(1, loaded.length);
		assertEquals(result, loaded[0]);
		Response[] responses = ScreenResultRepository.listForResult(context, loaded[0]);
		assertEquals(2, responses.length);
		assertEquals(102, responses[0].getPageId());
		Attachment[] answers = PhotoListFacade.listAll(context, responses[1]);
		assertEquals(1, answers.length);
		assertEquals("Rex", AnswerStore.getStringValue(context, answers[0]));
		assertEquals(true, PhotoListFacade.listAll(context, responses[0])[0].matchesSample(yes));

		assertEquals(true, SurveyResultStore.delete(context, loaded[0]));
		assertEquals(0, SurveyResultStore.countResults(context));
		assertEquals(0, SurveyResultStore.loadResults(context).length);
		assertEquals(0, ScreenResultRepository.listForResult(context, loaded[0]).length);
		assertEquals(0, PhotoListFacade.listAll(context, responses[1]).length);
	}
}
