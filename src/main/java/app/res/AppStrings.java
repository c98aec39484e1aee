package app.res;

import android.content.Context;
import app.config.ConfigFlags;
import app.config.DeviceUtils;
import app.res.SurveyErrors.SurveyException;

/**
 * A class for retrieving localised strings.
 */
public class AppStrings
{
	/**
	 * Returns a string, with any custom replacements (replaces %EMAIL with
	 * the email address, etc.) 
	 * 
	 * @param context The application context.
	 * @param resid The identifier of the string to retrieve.
	 * @return The string with its placeholders replaced, or an empty string if
	 *         it could not be retrieved.
	 */
	public static String getReplacedString(Context context, final int resid)
	{
		// Any failure, such as an unknown resid, is logged and becomes an empty string, so callers
		// never see the exception.
		try
		{
            // The base string
	     	String baseString = context.getString(resid);
	     	
	     	baseString = replaceAppPlaceholders(context, baseString);   	
	     	
	     	return baseString;
		}
		catch (Exception e)
		{
			SurveyLog.logError(AppStrings.class, e.toString());
		}
		return "";
	}
	
	/**
	 * Returns a formatted string, with any custom replacements and supplied
	 * format arguments.
	 * 
	 * @param context The application context.
	 * @param resid The identifier of the string to retrieve.
	 * @param formatArgs Values to substitute into the specified formats.
	 * @return The formatted string, the unformatted string if formatting
	 *         failed, or an empty string if it could not be retrieved.
	 */
	public static String getFormattedString(Context context, final int resid, 
								  Object... formatArgs)
	{
		try
		{
            // The base string
	     	String baseString = context.getString(resid);
	     	
	     	// Placeholders are replaced before formatting because String.format would read %APP or
	     	// %SITE as conversions (%A, %S) and use or reject arguments.
	     	baseString = replaceAppPlaceholders(context, baseString);
	     	
        	// Apply the format arguments.
	     	try
	     	{
	     		baseString = String.format(baseString, formatArgs);
	     	}
	     	catch (Exception e)
	     	{
	     		// A bad format keeps the placeholder-replaced text rather than falling back to an
	     		// empty string.
	     		SurveyLog.logError(AppStrings.class, e.toString());
	     	}
	     	
	     	return baseString;
		}
		catch (Exception e)
		{
			SurveyLog.logError(AppStrings.class, e.toString());
		}
		return "";
	}
	
	// Replaces instances of %APP, %EMAIL, etc.
	private static String replaceAppPlaceholders(Context context, String baseString)
	{
		try
		{
			// The values come either from the string resources or from the configuration.
			boolean useResourceStrings = context.getResources().getBoolean(BoolIds.use_resource_strings);
			
			if (useResourceStrings)
			{
			    // replace swaps every literal occurrence in this order, so a value that contains a
			    // later placeholder gets that one replaced too.
			    baseString = baseString.replace("%APP", context.getString(StringIds.app_name));
			    baseString = baseString.replace("%SITE", context.getString(StringIds.site));
			    baseString = baseString.replace("%SUPPORTADDR", context.getString(StringIds.support_address));
		     	baseString = baseString.replace("%EMAIL", context.getString(StringIds.email));
			}
			else
			{
				try
				{
					// If the flags cannot be read, every placeholder stays in the string.
					ConfigFlags cf = DeviceUtils.getConfigFlags(context);
	
				    baseString = baseString.replace("%APP", context.getString(StringIds.app_name));
				    baseString = baseString.replace("%SITE", cf.getUrl());
				    baseString = baseString.replace("%SUPPORTADDR", cf.getDescription());
			     	baseString = baseString.replace("%EMAIL", cf.getSubtitle());
				}
				catch (SurveyException e)
				{
					// Ignore
				}
			}
		}
		catch (Exception e)
		{
			// Do nothing
		}
		
		// Never throws. A failure part way returns the string with only the earlier replacements
		// applied.
		return baseString;
	}
}
