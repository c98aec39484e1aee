package app.res;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStringsTest
{
	@Test
	public void replacesTheAppPlaceholdersInAStringResource()
	{
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("If PollDesk does not work as it should, run the diagnostics or send a report, or write to support@example.com.",
				AppStrings.getReplacedString(context, StringIds.troubleshoot_description));
	}

	@Test
	public void formatsArgumentsAfterReplacingPlaceholders()
	{
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(context.getString(StringIds.clockErrorMessage).replace("%1$s", "1 Jan 2000"),
				AppStrings.getFormattedString(context, StringIds.clockErrorMessage, "1 Jan 2000"));
	}
}
