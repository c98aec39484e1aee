package capture;

/**
 * Told by the activity whether the permission asked for with requestPermission was granted.
 */
public interface PermissionCallback
{
	void onGranted();

	void onDenied();
}
