/*
 * Holds attribute arrays and integer positions for reading styled attributes, where each index
 * constant is a position into the array sharing its name prefix, so styleable_7f030019_2 selects
 * the third entry of styleable_7f030019. The literal fields are set once at class load and never
 * reassigned, and the last group takes its values from the generated R.styleable class.
 */
package app.res;

/**
 * Stores styleable attribute arrays and the indices into them.
 */
public final class StyleableResources
{
	// Arrays are named after their first attribute value, indices after their
	// array and position.
	public static final int styleable_7f030037_0 = 0;

	/**
	 * Positions 0 and 1 are the only valid indices for the two-entry styleable_7f030041 array; a
	 * larger value would run past its end.
	 */
	public static final int styleable_7f030041_0 = 0;

	public static final int styleable_7f030041_1 = 1;

	/**
	 * Only positions 0, 3 and 4 of the five-entry styleable_7f03004b array get a named index, so
	 * positions 1 and 2 have no constant here.
	 */
	public static final int styleable_7f03004b_0 = 0;

	public static final int styleable_7f03004b_3 = 3;

	public static final int styleable_7f03004b_4 = 4;

	/**
	 * The seven indices 0 to 6 cover every entry of the seven-value styleable_7f030019 array, one
	 * constant per position.
	 */
	public static final int styleable_7f030019_0 = 0;

	public static final int styleable_7f030019_1 = 1;

	public static final int styleable_7f030019_2 = 2;

	public static final int styleable_7f030019_3 = 3;

	public static final int styleable_7f030019_4 = 4;

	public static final int styleable_7f030019_5 = 5;

	public static final int styleable_7f030019_6 = 6;

	/**
	 * These two indices cover both entries of styleable_7f030034, declared further down.
	 */
	public static final int styleable_7f030034_0 = 0;

	public static final int styleable_7f030034_1 = 1;

	public static final int styleable_7f030012_0 = 0;

	public static final int styleable_7f030012_1 = 1;

	/**
	 * A single-entry array like this accepts only index 0.
	 */
	public static final int[] styleable_7f030020 = new int[] { 2130903072 };

	public static final int[] styleable_7f030044 = new int[] { 2130903108, 2130903110 };

	/**
	 * Both _010101a5_ arrays start with the same value, so that attribute sits at index 0 in each.
	 */
	public static final int[] styleable_010101a5_0101031f = new int[] { 16843173, 16843551, 16844359,
			2130903057, 2130903097 };

	public static final int[] styleable_01010107 = new int[] { 16843015 };

	public static final int[] styleable_7f030038 = new int[] { 2130903096, 2130903113 };

	public static final int[] styleable_010100b3 = new int[] { 16842931, 2130903099, 2130903100,
			2130903101, 2130903102, 2130903103, 2130903104 };

	public static final int[] styleable_7f030019 = new int[] { 2130903065, 2130903066,
			2130903067, 2130903069, 2130903073, 2130903074, 2130903075 };

	public static final int[] styleable_7f030014 = new int[] { 2130903060, 2130903061,
			2130903062, 2130903063, 2130903064, 2130903068, 2130903070,
			2130903071 };

	public static final int[] styleable_7f03002a = new int[] { 2130903082, 2130903083,
			2130903084, 2130903085, 2130903086, 2130903087, 2130903088 };

	public static final int[] styleable_01010532 = new int[] { 16844082, 16844083, 16844095,
			16844143, 16844144, 2130903081, 2130903089, 2130903090, 2130903091,
			2130903114 };

	public static final int[] styleable_7f030034 = new int[] { 2130903092, 2130903093 };

	/**
	 * At twelve entries this is the longest array here, and no index constant in this class points
	 * into it.
	 */
	public static final int[] styleable_0101019d = new int[] { 16843165, 16843166, 16843169,
			16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
			16844049, 16844050, 16844051 };

	public static final int[] styleable_010101a5_01010514 = new int[] { 16843173, 16844052 };

	public static final int[] styleable_7f030000 = new int[] { 2130903040, 2130903041,
			2130903042, 2130903043, 2130903044, 2130903045 };

	public static final int[] styleable_7f030012 = new int[] { 2130903058, 2130903094 };

	public static final int[] styleable_7f030037 = new int[] { 2130903095 };

	public static final int[] styleable_7f030041 = new int[] { 2130903105, 2130903106 };

	public static final int[] styleable_7f030006 = new int[] { 2130903046, 2130903047,
			2130903048, 2130903049 };

	public static final int[] styleable_010100c4 = new int[] { 16842948, 16842993, 2130903076,
			2130903077, 2130903078, 2130903079, 2130903080, 2130903098,
			2130903109, 2130903111, 2130903112 };

	public static final int[] styleable_7f03000a = new int[] { 2130903050, 2130903051,
			2130903052, 2130903053 };

	public static final int[] styleable_7f03000e = new int[] { 2130903054, 2130903055,
			2130903056 };

	public static final int[] styleable_7f030050 = new int[] { 2130903120, 2130903121,
			2130903122, 2130903123 };

	public static final int[] styleable_7f03004b = new int[] { 2130903115, 2130903116,
			2130903117, 2130903118, 2130903119 };

	// Named identifiers, as the code reads them.
	public static final int[] ACTION_BUTTON = R.styleable.ACTION_BUTTON;
	/**
	 * This index is read from R.styleable, not written as a literal, so it changes whenever the
	 * generated class does.
	 */
	public static final int ACTION_BUTTON_ICON = R.styleable.ACTION_BUTTON_ICON;
	/**
	 * Assigning an array copies only the reference, so this field and R.styleable.CONTENT_BUTTON
	 * name the same array object.
	 */
	public static final int[] CONTENT_BUTTON = R.styleable.CONTENT_BUTTON;
	public static final int CONTENT_BUTTON_NARROW_ICON = R.styleable.CONTENT_BUTTON_NARROW_ICON;
	public static final int CONTENT_BUTTON_WIDE_ICON = R.styleable.CONTENT_BUTTON_WIDE_ICON;
	public static final int[] GenericButtonNormal = R.styleable.GenericButtonNormal;
	public static final int GenericButtonNormal_icon = R.styleable.GenericButtonNormal_icon;
	public static final int GenericButtonNormal_text = R.styleable.GenericButtonNormal_text;
}
