package app.res;

/**
 * Stores integers that represent resource identifiers.
 */
public final class IdResources
{
	// Each identifier is named after its resource value.
	public static final int id_7f090001 = 2131296257;

	/**
	 * Each value here is one higher than the one before, in step with the names.
	 */
	public static final int id_7f090002 = 2131296258;

	public static final int id_7f090003 = 2131296259;

	// Named identifiers, as the code reads them.
	public static final int defaultConfigId = R.integer.defaultConfigId;
	/**
	 * These follow the R class rather than fixed numbers.
	 */
	public static final int defaultSurveyIdFirst = R.integer.defaultSurveyIdFirst;
	public static final int defaultSurveyIdSecond = R.integer.defaultSurveyIdSecond;
}
