package com.teltaria.engine;

import static com.teltaria.engine.SurveyRunTest.back;
import static com.teltaria.engine.SurveyRunTest.idle;
import static com.teltaria.engine.SurveyRunTest.next;
import static com.teltaria.engine.SurveyRunTest.page;
import static com.teltaria.engine.SurveyRunTest.pageId;
import static com.teltaria.engine.SurveyRunTest.startSurvey;
import static com.teltaria.engine.SurveyRunTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.RadioButton;

import com.teltaria.engine.activity.SurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules a survey run rests on: the branch, Back, a required answer, resuming a survey left part-way. */
@RunWith(RobolectricTestRunner.class)
public class SurveyNavigationTest
{
	@Test
	public void noSkipsThePetNameAndBackReturnsAlongThePathTaken() throws Exception
	{
		Activity survey = startSurvey();
		next(survey);
		tap(page(survey), "No");
		next(survey);
		assertEquals(104L, pageId(survey));

		back(survey);
		assertEquals(102L, pageId(survey));
		assertTrue(((RadioButton) ((android.view.ViewGroup) StartRunner.find(page(survey), "No").getParent()).getChildAt(0)).isChecked());
		tap(page(survey), "Yes");
		next(survey);
		assertEquals(103L, pageId(survey));
		back(survey);
		back(survey);
		assertEquals(101L, pageId(survey));
	}

	@Test
	public void aRequiredChoiceBlocksNext() throws Exception
	{
		Activity survey = startSurvey();
		next(survey);
		next(survey);
		assertEquals(102L, pageId(survey));
		tap(page(survey), "Yes");
		next(survey);
		assertEquals(103L, pageId(survey));
	}

	@Test
	public void aSurveyLeftPartWayResumesWhereItWasOrStartsOver() throws Exception
	{
		Activity survey = startSurvey();
		next(survey);
		tap(page(survey), "Yes");
		next(survey);
		assertEquals(103L, pageId(survey));
		survey.finish();
		idle();

		ActivityController<SurveyActivity> again = Robolectric.buildActivity(SurveyActivity.class).setup();
		idle();
		assertEquals(103L, pageId(again.get()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unfinished survey", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
		StartRunner.find(dialog.getWindow().getDecorView(), "Start over").performClick();
		idle();
		assertEquals(101L, pageId(again.get()));
	}
}
