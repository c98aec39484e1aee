/*
 * Turns a string into a boolean, matching "true" or "false" case-insensitively after trimming, and
 * returning the caller's default for anything else.
 */
package app.dialog;

public class BooleanParser
{
	private static String FALSE_VALUE = "false";
	private static String TRUE_VALUE = "true";
	
	public static boolean parseBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value.trim().equalsIgnoreCase(FALSE_VALUE)) {
			return false;
		}
		if (value.trim().equalsIgnoreCase(TRUE_VALUE)) {
			return true;
		}
		// Text such as "yes", "1" or an empty string reaches here and gets the default.
		return defaultValue;
	}
}
