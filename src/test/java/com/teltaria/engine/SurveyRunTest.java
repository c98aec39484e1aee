package com.teltaria.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.teltaria.engine.activity.LaunchActivity;
import com.teltaria.engine.activity.SurveyActivity;
import com.teltaria.engine.net.service.model.json.LinkedDropDownItem;
import com.teltaria.engine.surveyscreen.BaseSurveyScreenView;
import com.teltaria.engine.widget.fab.FabButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.util.ReflectionHelpers;

import app.config.DeviceUtils;
import app.config.SurveyConfig;
import app.data.AssetRepository;
import app.data.PhotoListFacade;
import app.data.ScreenResultRepository;
import app.data.SurveyResultStore;
import app.res.ResourceIds;
import app.store.EngineDatabaseHelper;
import app.survey.ui.SurveyListView;
import app.survey3.AnswerStore;
import kankan.wheel.widget.WheelView;
import survey.model.Attachment;
import survey.model.Response;
import survey.model.SurveyResult;
import survey.model.SurveySetting;

/**
 * Runs the demo survey as the user does: Start Survey on the admin screen, an answer on each screen, Next to the end,
 * Retake on the end screen; the completed result holds the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyRunTest
{
	/** Robolectric's legacy Paint measures text without its size; the GPS screen fits its labels by size (set for all tests in robolectric.properties). */
	@Implements(Paint.class)
	public static class SizedPaint extends ShadowPaint
	{
		@Implementation
		protected float measureText(String text)
		{
			return text.length() * getTextSize() / 2;
		}
	}

	/** Robolectric's legacy Canvas paints no pixels; on a bitmap this one paints the colour and each path's bounds, so a saved signature shows what was drawn. */
	@Implements(Canvas.class)
	public static class PaintingCanvas extends ShadowLegacyCanvas
	{
		@Implementation
		protected void drawColor(int color)
		{
			super.drawColor(color);
			Bitmap bitmap = ReflectionHelpers.getField(this, "targetBitmap");
			if (bitmap != null) bitmap.eraseColor(color);
		}

		@Implementation
		protected void drawPath(Path path, Paint paint)
		{
			super.drawPath(path, paint);
			Bitmap bitmap = ReflectionHelpers.getField(this, "targetBitmap");
			RectF bounds = new RectF();
			((ShadowPath) Shadow.extract(path)).fillBounds(bounds);
			for (int x = Math.max(0, (int) bounds.left); bitmap != null && x <= bounds.right && x < bitmap.getWidth(); x++)
			{
				for (int y = Math.max(0, (int) bounds.top); y <= bounds.bottom && y < bitmap.getHeight(); y++) bitmap.setPixel(x, y, paint.getColor());
			}
		}
	}

	@Test
	@Config(shadows = PaintingCanvas.class)
	public void runsTheDemoSurveyAndSavesItsAnswers() throws Exception
	{
		Activity survey = startSurvey("EnableReviewableResults", "true");
		List<Long> pages = new ArrayList<Long>();
		String firstSignature = null;
		for (long page = pageId(survey); page != 117; page = pageId(survey))
		{
			assertTrue("stuck on " + page, !pages.contains(page));
			pages.add(page);
			View view = page(survey);
			if (page == 102) tap(view, "Yes");
			if (page == 103) ((TextView) view.findViewById(id("answer_edit"))).setText("Rex");
			if (page == 104)
			{
				((TextView) view.findViewById(id("dropDownInput"))).setText("Gre");
				idle();
				ListView list = (ListView) view.findViewById(id("dropDownList"));
				list.performItemClick(list.getChildAt(0), 0, 0);
			}
			if (page == 105) drag(view.findViewById(id("SLIDER")), 0.75f);
			if (page == 106) drag(view.findViewById(id("INTERVAL_SLIDER")), 0.5f);
			if (page == 107)
			{
				// day, month wheels: the 31st of January, then February
				WheelView day = view.findViewById(id("datetime_wheel_first")), month = view.findViewById(id("datetime_wheel_second"));
				month.setCurrentItem(0);
				day.setCurrentItem(30);
				month.setCurrentItem(1);
			}
			if (page == 110)
			{
				pick(survey, view, "Country", "Canada");
				pick(survey, view, "City", "Toronto");
			}
			if (page == 114)
			{
				// signed, saved, then back and signed anew
				drag(view.findViewById(id("SIGNATURE")), 0.8f);
				next(survey);
				firstSignature = signature(survey, screen(survey).getSurveyResult());
				back(survey);
				drag(page(survey).findViewById(id("SIGNATURE")), 0.3f);
			}
			next(survey);
		}
		// the matrix (108) is shown on tablets only
		assertEquals(Arrays.asList(101L, 102L, 103L, 104L, 105L, 106L, 107L, 109L, 110L, 111L, 112L, 113L, 114L, 115L), pages);

		// the end screen's Review shows the result; the device's Back closes it
		page(survey).findViewById(ResourceIds.actionButton).performClick();
		assertShowsAnswers(reviewHtml(survey));
		survey.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tap(page(survey), "Retake");
		idle();
		SurveyResult[] results = SurveyResultStore.loadResults(survey);
		assertEquals(1, results.length);
		assertNotNull(results[0].getEndTime());
		Map<Long, String> answers = answers(survey, results[0]);
		assertEquals("Yes", answers.get(102L));
		assertEquals("Rex", answers.get(103L));
		assertEquals("Green", answers.get(104L));
		assertTrue(answers.get(105L), Integer.parseInt(answers.get(105L)) > 50);
		assertEquals("Sometimes", answers.get(106L));
		assertEquals("CanadaToronto", answers.get(110L));
		assertEquals("[\"\"]", answers.get(113L));
		assertTrue(answers.get(107L), answers.get(107L).matches("\\d{4}-02-2[89]"));
		assertTrue(answers.containsKey(114L));
		assertTrue(firstSignature.length() > 0);
		assertNotEquals("the second signature is saved", firstSignature, signature(survey, results[0]));
		for (Response response : ScreenResultRepository.listForResult(survey, results[0])) assertTrue("incomplete " + response.getPageId(), response.isComplete());
		// a new result is open on the start screen, whose results drawer shows the finished one
		assertEquals(101L, pageId(survey));
		survey.findViewById(id("drawer_handle")).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertShowsAnswers(reviewHtml(survey));
	}

	/** A photo answer whose image can't be found leaves the photo screen without a photo when the screen is shown again. */
	@Test
	public void aPhotoAnswerWithoutItsImageShowsThePhotoScreenAgain() throws Exception
	{
		Activity survey = startSurvey();
		next(survey);
		tap(page(survey), "Yes");
		while (pageId(survey) != 113) next(survey);
		Response photo = ScreenResultRepository.findResponse(survey, screen(survey).getSurveyResult(), 112, null);
		AnswerStore.createTextAnswer(survey, photo, null, null, true, "");
		back(survey);
		assertEquals(112L, pageId(survey));
		next(survey);
		assertEquals(113L, pageId(survey));
	}

	/** A date-time screen without a date format asks for a date and a time, as DateAndTime. */
	@Test
	public void aDateScreenWithoutADateFormatSavesDateAndTime() throws Exception
	{
		Activity survey = startSurvey();
		// the stored survey's screen options: the date screen's DateFormat is taken out
		EngineDatabaseHelper.getInstance(survey).getWritableDatabase().delete("WOJAJAAYHJ", "TIPBXPPLZN = 'DateFormat'", null);
		next(survey);
		tap(page(survey), "Yes");
		while (pageId(survey) != 107) next(survey);
		page(survey).findViewById(id("datetime_inline_value")).performClick();
		next(survey);
		assertEquals(109L, pageId(survey));
		Map<Long, String> answers = answers(survey, screen(survey).getSurveyResult());
		assertTrue(answers.get(107L), answers.get(107L).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
	}

	/** The upload button shows without the survey's DisableUploadResultFAB setting; with it true it does not. */
	@Test
	public void uploadButtonFollowsDisableUploadResultFab() throws Exception
	{
		Activity survey = startSurvey();
		assertNotNull(shown(survey.getWindow().getDecorView(), FabButton.class));
		saveSettings(survey, "DisableUploadResultFAB", "true");
		survey.finish();
		idle();
		survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
		idle();
		assertNull(shown(survey.getWindow().getDecorView(), FabButton.class));
	}

	/** The survey's font sizes for the device's size apply to the question and answer texts; without one the app's sizes hold. */
	@Test
	public void surveyFontSizesApplyToQuestionsAndAnswers() throws Exception
	{
		Activity survey = startSurvey("SmallDeviceQuestionFontSize", "31", "SmallDeviceAnswerFontSize", "27", "LargeDeviceQuestionFontSize", "40");
		next(survey);
		assertTextSizes(survey, 31, 27, StartRunner.find(page(survey), "Yes"));
		tap(page(survey), "Yes");
		next(survey);
		assertTextSizes(survey, 31, 27, page(survey).findViewById(id("answer_edit")));

		// as a tablet (the admin's device type), started again: the large question size, the app's answer size
		DeviceUtils.setTabletMode(survey, true);
		survey.finish();
		idle();
		survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
		idle();
		assertTextSizes(survey, 40, 16, page(survey).findViewById(id("answer_edit")));
	}

	private static void assertTextSizes(Activity survey, float question, float answer, View answerView)
	{
		assertEquals(question, ((TextView) page(survey).findViewById(ResourceIds.text_view_survey_screen_top)).getTextSize(), 0.01f);
		assertEquals(answer, ((TextView) answerView).getTextSize(), 0.01f);
	}

	/** The review's HTML holds the survey's title, then each question with its answer. */
	private static void assertShowsAnswers(String html)
	{
		int at = 0;
		for (String part : new String[] { "Demo survey", "Do you have a pet?", "Yes", "What is your pet's name?", "Rex", "Which colour do you like best?", "Green" })
		{
			at = html.indexOf(part, at);
			assertTrue(part + " in " + html, at >= 0);
		}
	}

	/** Taps the first result in the result list on screen and returns the HTML its review shows. */
	private static String reviewHtml(Activity survey) throws Exception
	{
		View list = shown(survey.getWindow().getDecorView(), SurveyListView.class);
		((TableLayout) list.findViewById(ResourceIds.O1)).getChildAt(1).performClick();
		WebView web = list.findViewById(ResourceIds.N1);
		StartRunner.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The first view of the type that is shown. */
	private static View shown(View view, Class<?> type)
	{
		if (!view.isShown()) return null;
		if (type.isInstance(view)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = shown(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The flagged answers of each screen of the result, their values joined. */
	static Map<Long, String> answers(Activity activity, SurveyResult result) throws Exception
	{
		Map<Long, String> answers = new HashMap<Long, String>();
		for (Response response : ScreenResultRepository.listForResult(activity, result))
		{
			for (Attachment answer : PhotoListFacade.listAll(activity, response))
			{
				if (answer.isFlagged())
				{
					String before = answers.get(response.getPageId());
					answers.put(response.getPageId(), (before == null ? "" : before) + answer.getDescription());
				}
			}
		}
		return answers;
	}

	/** Starts the app, gives the survey the settings (name, value, ...), presses Start Survey on the admin screen and returns the survey activity. */
	static Activity startSurvey(String... settings) throws Exception
	{
		StartRunner.startProviders();
		Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		activity = follow(StartRunner.waitForStart(activity, 10000));
		saveSettings(activity, settings);
		StartRunner.find(activity.getWindow().getDecorView(), "Start Survey").performClick();
		activity = follow(StartRunner.waitForStart(activity, 5000));
		idle();
		return activity;
	}

	/** Gives the current survey the settings (name, value, ...); a survey run reads them as it starts. */
	private static void saveSettings(Activity activity, String... settings) throws Exception
	{
		for (int i = 0; i < settings.length; i += 2)
		{
			SurveySetting setting = new SurveySetting(SurveyConfig.getCurrentSurvey(activity));
			setting.setKey(settings[i]);
			setting.setValue(settings[i + 1]);
			AssetRepository.save(activity, setting);
		}
	}

	private static Activity follow(Intent intent) throws Exception
	{
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Opens the linked drop-down row's picker, clicks the item in its list and confirms. */
	static void pick(Activity survey, View view, String row, String item) throws Exception
	{
		tap(view, row);
		ListView list = (ListView) survey.findViewById(ResourceIds.overlayList);
		for (int i = 0; i < list.getCount(); i++)
		{
			if (((LinkedDropDownItem) list.getItemAtPosition(i)).value.equals(item)) list.performItemClick(null, i, i);
		}
		StartRunner.find(survey.getWindow().getDecorView(), "OK").performClick();
		idle();
	}

	/** Next: the header's button, or the start screen's own. */
	static void next(Activity survey) throws Exception
	{
		View next = StartRunner.find(survey.getWindow().getDecorView(), "Next");
		(next != null ? next : StartRunner.find(page(survey), "Next")).performClick();
		idle();
	}

	static void back(Activity survey) throws Exception
	{
		StartRunner.find(survey.getWindow().getDecorView(), "Back").performClick();
		idle();
	}

	static View page(Activity survey)
	{
		return ((ViewSwitcher) survey.findViewById(ResourceIds.survey_switcher)).getCurrentView();
	}

	static BaseSurveyScreenView screen(Activity survey)
	{
		View view = page(survey);
		while (!(view instanceof BaseSurveyScreenView))
		{
			view = ((ViewGroup) view).getChildAt(0);
		}
		return (BaseSurveyScreenView) view;
	}

	static long pageId(Activity survey)
	{
		return screen(survey).getScreen().getPageId();
	}

	/** The signature (page 114) stored in the result: its image in Base64. */
	private static String signature(Activity survey, SurveyResult result) throws Exception
	{
		Response response = ScreenResultRepository.findResponse(survey, result, 114, null);
		return AnswerStore.readText(survey, PhotoListFacade.listAll(survey, response)[0]);
	}

	static int id(String name)
	{
		return org.robolectric.RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.teltaria.engine");
	}

	/** Taps the row or button that shows the text. */
	static void tap(View root, String text) throws Exception
	{
		View view = StartRunner.find(root, text);
		while (!view.isClickable())
		{
			view = (View) view.getParent();
		}
		view.performClick();
		idle();
	}

	/** Drags a finger across the view from its left edge to the given part of its width. */
	static void drag(View view, float part) throws Exception
	{
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() * part;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static void idle() throws InterruptedException
	{
		for (int i = 0; i < 10; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
