package capture;

/**
 * What a survey screen or admin page needs a run-time permission for.
 */
public enum CaptureType
{
	None,
	Camera,
	Storage,
	GPS
}
