package app.res;

/**
 * The array resources that list the server configurations and the third-party plug-in classes.
 */
public final class CacheCleaner
{
	public static final int configListId = R.array.configListId;
	public static final int thirdPartyClasses = R.array.thirdPartyClasses;
}
