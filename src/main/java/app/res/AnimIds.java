package app.res;

/**
 * The animation resource identifiers.
 */
public final class AnimIds
{
	public static final int backwardIn = R.anim.backwardIn;
	public static final int backwardOut = R.anim.backwardOut;
	public static final int backward_in = R.anim.backward_in;
	public static final int backward_out = R.anim.backward_out;
	public static final int flashAnimation = R.anim.flashAnimation;
	public static final int forwardIn = R.anim.forwardIn;
	public static final int forwardOut = R.anim.forwardOut;
	public static final int forward_in = R.anim.forward_in;
	public static final int forward_out = R.anim.forward_out;
	public static final int message_flash = R.anim.message_flash;
	public static final int screen_appear = R.anim.screen_appear;
}
