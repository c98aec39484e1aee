package capture;

/**
 * Listener of a view laid over the activity (camera, scanner, review, video...).
 * The activity calls onCancel when the user presses Back or Next while the overlay is up.
 */
public interface CaptureListener
{
	void onCancel();
}
