package com.teltaria.engine.menu;

import static com.teltaria.engine.AdminOptionsTest.back;
import static com.teltaria.engine.AdminOptionsTest.click;
import static com.teltaria.engine.AdminOptionsTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.teltaria.engine.AdminOptionsTest;
import com.teltaria.engine.StartRunner;
import com.teltaria.engine.activity.AdminActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.SurveyConfig;
import app.data.AssetRepository;
import app.data.SurveyLoader;
import app.helpers.AdminSettings;
import app.helpers.SurveyTimeoutController;
import app.res.ResourceIds;
import kankan.wheel.widget.WheelView;
import survey.model.SurveyEntry;

/** The Options pages: when they open, what their choices store and how the options page sums them up. */
@RunWith(RobolectricTestRunner.class)
public class OptionsPagesTest
{
	private static String text(AdminActivity admin, int id)
	{
		return ((TextView) admin.findViewById(id)).getText().toString();
	}

	@Test
	public void kioskPagesAreUnavailableWhenTheSurveyAllowsNoOverride() throws Exception
	{
		AdminActivity admin = AdminOptionsTest.openAdmin();
		AdminOptionsTest.makeKioskSurvey(admin, 30, 10, false);
		click(admin, ResourceIds.optionsButton);

		click(admin, ResourceIds.kiosk_warning_button);

		assertEquals("This survey does not let you change this option.", shadowOf(dialog()).getMessage().toString());
		assertNull(admin.findViewById(ResourceIds.kiosk_warning_wheel));
	}

	@Test
	public void zeroInactivityTurnsTheKioskTimeoutOff() throws Exception
	{
		AdminActivity admin = AdminOptionsTest.openAdmin();
		AdminOptionsTest.makeKioskSurvey(admin, 30, 10, true);
		click(admin, ResourceIds.optionsButton);
		click(admin, ResourceIds.kiosk_inactive_button);

		((WheelView) admin.findViewById(ResourceIds.kiosk_inactive_wheel)).setCurrentItem(1);
		back(admin);

		assertFalse(SurveyTimeoutController.hasDelayConfigured(SurveyConfig.getCurrentSurvey(admin)));
		assertEquals("Kiosk inactivity off", text(admin, ResourceIds.kiosk_inactive_button));
		assertEquals(View.GONE, admin.findViewById(ResourceIds.kiosk_warning_button).getVisibility());
	}

	@Test
	public void theWarningWheelReopensAtTheStoredCountdown() throws Exception
	{
		AdminActivity admin = AdminOptionsTest.openAdmin();
		AdminOptionsTest.makeKioskSurvey(admin, 30, 10, true);
		click(admin, ResourceIds.optionsButton);
		click(admin, ResourceIds.kiosk_warning_button);
		((WheelView) admin.findViewById(ResourceIds.kiosk_warning_wheel)).setCurrentItem(9);
		click(admin, ResourceIds.startButton);
		assertEquals(12, SurveyTimeoutController.getEndDelay(SurveyConfig.getCurrentSurvey(admin)));

		click(admin, ResourceIds.kiosk_warning_button);

		assertEquals(9, ((WheelView) admin.findViewById(ResourceIds.kiosk_warning_wheel)).getCurrentItem());
	}

	@Test
	public void theAutoUploadCountIsStoredWhenTheSurveyAllowsIt() throws Exception
	{
		AdminActivity admin = AdminOptionsTest.openAdmin();
		SurveyEntry survey = SurveyConfig.getCurrentSurvey(admin);
		AssetRepository.Binder settings = AssetRepository.newBatch();
		settings.onAttach(admin);
		settings.bindInsert(survey, "AllowAutoUploadOverride", "true");
		settings.onStart();
		click(admin, ResourceIds.optionsButton);
		click(admin, ResourceIds.auto_upload_button);

		((WheelView) admin.findViewById(ResourceIds.auto_upload_wheel)).setCurrentItem(4);
		back(admin);

		assertEquals(3, AdminSettings.getUploadDayIndex(admin, SurveyConfig.getCurrentSurvey(admin)));
		assertEquals("Auto upload after 3 results", text(admin, ResourceIds.auto_upload_button));
	}

	@Test
	public void quickSelectAndShowHideStoreTheirChoice() throws Exception
	{
		AdminActivity admin = AdminOptionsTest.openAdmin();
		click(admin, ResourceIds.optionsButton);
		click(admin, ResourceIds.quick_select_button);
		click(admin, ResourceIds.generalOptionsOnRadio);
		back(admin);
		click(admin, ResourceIds.show_hide_button);
		click(admin, ResourceIds.threeWayOptionsSecondRadio);
		back(admin);

		assertTrue(SurveyConfig.isSurveyHidden(admin));
		assertFalse(SurveyConfig.isDebugMode(admin));
		assertTrue(SurveyConfig.isPrivacyAccepted(admin));
	}

	@Test
	public void deleteSurveysRemovesEverySurvey() throws Exception
	{
		AdminActivity admin = AdminOptionsTest.openAdmin();
		click(admin, ResourceIds.optionsButton);
		click(admin, ResourceIds.advanced_button);

		click(admin, ResourceIds.delete_surveys_button);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartRunner.waitFor(() -> SurveyLoader.loadAll(admin).length == 0, 5000);

		assertEquals(0, SurveyLoader.loadAll(admin).length);
		assertNull(SurveyConfig.getCurrentSurvey(admin));
		click(admin, ResourceIds.adminButton);
		assertFalse("no survey to start", admin.findViewById(ResourceIds.screenSwitcher).findViewById(ResourceIds.startButton).isEnabled());
	}
}
