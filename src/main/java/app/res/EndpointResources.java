package app.res;

/**
 * The array resource that lists the legacy upload endpoints.
 */
public final class EndpointResources
{
	public static final int endpoints = R.array.endpoints;
}
