package com.teltaria.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.config.DeviceIdentityConfig;
import app.config.DeviceUtils;
import app.res.ResourceIds;
import app.res.StringIds;

import com.teltaria.engine.activity.AdminActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SurveyServer;

/** The Device tab of the admin screen signs the device in and out against the stand-in survey server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSignInTest
{
	private SurveyServer server;

	@Before
	public void startServer() throws Exception
	{
		StartRunner.resetApp();
		server = StartRunner.startServer(new File("stubs/surveys"), "4321=ACME");
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	@Test
	public void signInAndOutFromTheDeviceTab() throws Exception
	{
		StartRunner.startProviders();
		Activity launch = Robolectric.buildActivity(Class.forName("com.teltaria.engine.activity.LaunchActivity").asSubclass(Activity.class)).setup().get();
		Intent next = StartRunner.waitForStart(launch, 10000);
		AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, next).setup().get();
		admin.findViewById(ResourceIds.deviceButton).performClick();
		((EditText) admin.findViewById(ResourceIds.auth_code_input)).setText("Front desk");
		((EditText) admin.findViewById(ResourceIds.auth_password_input)).setText("4321");
		admin.findViewById(ResourceIds.auth_submit_button).performClick();
		clickDialog(admin.getString(StringIds.auth_success_title), DialogInterface.BUTTON_POSITIVE);
		assertTrue(admin.findViewById(ResourceIds.auth_reset_button).isShown());

		SurveyServer.Device device = server.getDevices().get(DeviceUtils.getDeviceUUID(admin));
		assertEquals("Front desk", device.name);
		assertEquals("ACME", DeviceIdentityConfig.getCompanyIdentifier(admin));

		((EditText) admin.findViewById(ResourceIds.auth_code_input)).setText("Lobby");
		admin.findViewById(ResourceIds.auth_confirm_button).performClick();
		clickDialog(admin.getString(StringIds.reset_success_title), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Lobby", device.name);

		admin.findViewById(ResourceIds.auth_reset_button).performClick();
		clickDialog(admin.getString(StringIds.deauth_title), DialogInterface.BUTTON_POSITIVE);
		clickDialog(admin.getString(StringIds.deauth_success_title), DialogInterface.BUTTON_POSITIVE);
		assertTrue(admin.findViewById(ResourceIds.auth_submit_button).isShown());
		assertTrue(server.getDevices().isEmpty());
		assertFalse(DeviceIdentityConfig.isDeviceAuthenticated(admin));
	}

	/** Waits for the dialog with this title and clicks one of its buttons. */
	static void clickDialog(String title, int button) throws Exception
	{
		StartRunner.waitForDialog(title, null, 15000).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
