package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.teltaria.engine.StartRunner;

import app.data.PhotoStorageFacade;
import app.data.ProjectStore;
import app.data.ResourceDao;
import app.data.SurveyLoader;
import app.survey.SurveyDefinition;
import survey.model.Question2;
import survey.model.Session;
import survey.model.SurveyEntry;

@RunWith(RobolectricTestRunner.class)
public class SurveyDownloaderTest
{
	/** Each test opens its own app's database, without the process-wide state (database helper, log, engine) another test left. */
	@Before
	@After
	public void resetApp() throws Exception
	{
		StartRunner.resetApp();
	}

	@Test
	public void replacesAStoredSurveyWithTheSameIdAndAllItHeld()
	{
		Context context = RuntimeEnvironment.getApplication();
		SurveyEntry first = SurveyDownloader.download(context, SurveyDefinition.loadFromAssets(context, 1000));
		Session colours = ResourceDao.findByTime(context, first, 1);
		Question2 select = ProjectStore.getForTime(context, first, 102);
		SurveyEntry second = SurveyDownloader.download(context, SurveyDefinition.loadFromAssets(context, 1000));

		assertNotEquals(first.getServerId(), second.getServerId());
		assertEquals(1, SurveyLoader.loadAll(context).length);
		assertEquals(SurveyEntry.Status.Incomplete, SurveyLoader.findById(context, 1000).getStatus());
		assertEquals(0, ProjectStore.getAll(context, first).length);
		assertEquals(0, ResourceDao.loadItems(context, colours).length);
		assertEquals(0, PhotoStorageFacade.loadItems(context, select).length);
		assertEquals(17, ProjectStore.getAll(context, second).length);
		assertEquals(2, PhotoStorageFacade.loadItems(context, ProjectStore.getForTime(context, second, 102)).length);
	}
}
