package app.res;

/**
 * Stores integers that represent layout resource identifiers.
 */
public final class LayoutResources
{
	// Named after its resource value.
	public static final int layout_7f0c0000 = 2131492864;

	// Named identifiers, as the code reads them.
	public static final int beepSound = R.raw.beep_sound;
}
