package app.res;

/**
 * The attribute identifiers that the themed slider reads from its layout.
 */
public final class StyleableAttrs
{
	public static final int sliderArrow = R.attr.sliderArrow;
	public static final int sliderBackground = R.attr.sliderBackground;
	public static final int sliderLeftTrack = R.attr.sliderLeftTrack;
	public static final int sliderRightTrack = R.attr.sliderRightTrack;
	public static final int sliderThumb = R.attr.sliderThumb;
	public static final int sliderTick = R.attr.sliderTick;
}
