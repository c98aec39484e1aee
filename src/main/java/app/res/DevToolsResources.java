package app.res;

/**
 * The array resource that lists the developer tool classes.
 */
public final class DevToolsResources
{
	public static final int DEV_TOOLS_CLASS_ARRAY = R.array.DEV_TOOLS_CLASS_ARRAY;
}
