/*
 * Holds one survey response run: survey and respondent ids, start and end timestamps, and a
 * location with its integer status code. It also keeps upload and export flags, a comments string,
 * optional device details and an optional parent taken from a LogEntry. The public constructors
 * fill in defaults through the protected all-field constructor. The SurveyEntry form then sets
 * completed and, for a complete entry, the device details. Location statuses are stored as
 * integers, translated from LocationStatus through one static map shared by every instance.
 */
package survey.model;

import android.annotation.SuppressLint;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SurveyResult {
	/**
	 * Only the first five values have a code in locationStatusCodes; Unimplemented has none.
	 */
	public static enum LocationStatus {
		LocationNotRequired,
		LocationRequiredByDisabled,
		LocationAccuracyNotMet,
		LocationFailed,
		LocationOk,
		Unimplemented
	}

	/**
	 * The entry's start time, end time and title are passed as survey id, respondent id and survey
	 * name. completed takes entry.isRequired(). Device name, company id and sequence are copied
	 * only for a complete entry, so an incomplete one leaves hasDeviceDetails false until the
	 * setters are used.
	 */
	public SurveyResult(SurveyEntry entry, String newDeviceUuid) {
		this(
			entry.getStartTime(),
			entry.getEndTime(),
			entry.getTitle(),
			newDeviceUuid
		);
		setCompleted(entry.isRequired());
		if (entry.isComplete()) {
			setDeviceName(entry.getSubtitle());
			setCompanyId(entry.getUrl());
			setSequence(entry.getVersion());
		}
	}

	public void setLocation(double latitude, double longitude, double accuracy,
		double altitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.altitude = altitude;
	}

	/**
	 * A null log entry clears the parent; otherwise the entry's user id becomes parentId, which
	 * matchesParent later compares.
	 */
	public void setParentFrom(LogEntry logEntry) {
		if (logEntry == null) {
			parentId = null;
		} else {
			parentId = logEntry.getUserId();
		}
	}

	/**
	 * Fields are compared in turn, stopping at the first mismatch. Doubles, timestamps and boxed
	 * values are each compared through a matching Utils helper.
	 */
	@Override
	public boolean equals(Object rhs) {
		if (this == rhs) {
			return true;
		}
		if (!(rhs instanceof SurveyResult)) {
			return false;
		}
		SurveyResult obj = (SurveyResult)rhs;
		if (!Utils.equalLongs(remoteId, obj.remoteId)) {
			return false;
		}
		if (!Utils.equalLongs(surveyId, obj.surveyId)) {
			return false;
		}
		if (!Utils.equalLongs(respondentId, obj.respondentId)) {
			return false;
		}
		if (!Utils.equalBooleans(completed, obj.completed)) {
			return false;
		}
		if (!Utils.equalTimestamps(startTime, obj.startTime)) {
			return false;
		}
		if (!Utils.equalTimestamps(endTime, obj.endTime)) {
			return false;
		}
		if (!Utils.equalDoubles(latitude, obj.latitude)) {
			return false;
		}
		if (!Utils.equalDoubles(longitude, obj.longitude)) {
			return false;
		}
		if (!Utils.equalDoubles(accuracy, obj.accuracy)) {
			return false;
		}
		if (!Utils.equalDoubles(altitude, obj.altitude)) {
			return false;
		}
		if (!Utils.equalIntegers(statusCode, obj.statusCode)) {
			return false;
		}
		if (!Utils.equalBooleans(uploaded, obj.uploaded)) {
			return false;
		}
		if (!Utils.equalStrings(comments, obj.comments)) {
			return false;
		}
		if (!Utils.equalBooleans(exported, obj.exported)) {
			return false;
		}
		if (!Utils.equalStrings(surveyName, obj.surveyName)) {
			return false;
		}
		if (!Utils.equalLongs(parentId, obj.parentId)) {
			return false;
		}
		if (!Utils.equalStrings(deviceUuid, obj.deviceUuid)) {
			return false;
		}
		if (!Utils.equalStrings(deviceName, obj.deviceName)) {
			return false;
		}
		if (!Utils.equalStrings(companyId, obj.companyId)) {
			return false;
		}
		if (!Utils.equalIntegers(sequence, obj.sequence)) {
			return false;
		}
		return true;
	}

	/**
	 * Null on both sides counts as a match, and null on only one side does not. Otherwise the ids
	 * must be equal: parentId 12 matches a log entry with user id 12, but not one with 13.
	 */
	public boolean matchesParent(LogEntry logEntry) {
		if (parentId == null && logEntry == null) {
			return true;
		}
		if (parentId == null) {
			return false;
		}
		if (logEntry == null) {
			return false;
		}
		if (parentId.longValue() != logEntry.getUserId()) {
			return false;
		}
		return true;
	}

	/**
	 * A new result starts not completed, uploaded or exported, at location 0,0 with status code 0
	 * and no parent or device details. startTime comes from Utils.now, endTime from Utils.epoch,
	 * and comments starts as a random UUID string.
	 */
	public SurveyResult(long newSurveyId, long newRespondentId,
		String newSurveyName, String newDeviceUuid)
	{
		this(
			newSurveyId,
			newRespondentId,
			false /* completed */,
			Utils.now(), // startTime
			Utils.epoch(), // endTime
			0.0 /* latitude */,
			0.0 /* longitude */,
			0.0 /* accuracy */,
			0.0 /* altitude */,
			0 /* statusCode */,
			false /* uploaded */,
			UUID.randomUUID().toString(), // comments
			false /* exported */,
			newSurveyName,
			null /* parentId */,
			newDeviceUuid /* deviceUuid*/,
			null /* deviceName */,
			null /* companyId */,
			null /* sequence */,
			null /* extraData */
		);
	}

	/**
	 * Gets the integer for a status through Utils.keyOf over locationStatusCodes and unboxes it;
	 * for example, LocationAccuracyNotMet gives 2. The unboxing needs keyOf to return a non-null
	 * Integer.
	 */
	public static int toCode(LocationStatus status) {
		Integer result = Utils.keyOf(locationStatusCodes, status);
		return result.intValue();
	}

	public void setUploaded(boolean newValue) {
		uploaded = newValue;
	}
	public void setCompanyId(String newValue) {
		companyId = newValue;
	}
	public void setSequence(Integer newValue) {
		sequence = newValue;
	}
	public void setDeviceName(String newValue) {
		deviceName = newValue;
	}
	public void setEndTime(Timestamp newValue) {
		endTime = newValue;
	}
	public void setComments(String newValue) {
		comments = newValue;
	}
	public void setExported(boolean newValue) {
		exported = newValue;
	}
	public void setCompleted(boolean newValue) {
		completed = newValue;
	}
	public void setRemoteId(Long newValue) {
		remoteId = newValue;
	}
	/**
	 * Uses the same lookup as toCode and stores the code, so LocationOk sets statusCode to 4.
	 */
	public void setLocationStatus(LocationStatus newValue) {
		Integer result = Utils.keyOf(locationStatusCodes, newValue);
		statusCode = result.intValue();
	}
	/**
	 * Takes any int without checking it, including values that have no LocationStatus in the map.
	 */
	public void setStatusCode(int newValue) {
		statusCode = newValue;
	}
	public void setStartTime(Timestamp newValue) {
		startTime = newValue;
	}
	/**
	 * Stamps endTime with Utils.now; markStarted below does the same for startTime.
	 */
	public void markEnded() {
		endTime = Utils.now();
	}
	public void markStarted() {
		startTime = Utils.now();
	}

	public String getExtraData() {
		return extraData;
	}
	public String getDeviceUuid() {
		return deviceUuid;
	}
	public String getCompanyId() {
		return companyId;
	}
	public Integer getSequence() {
		return sequence;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public Timestamp getEndTime() {
		return endTime;
	}
	public String getComments() {
		return comments;
	}
	public Long getRemoteId() {
		return remoteId;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public double getAccuracy() {
		return accuracy;
	}
	public double getAltitude() {
		return altitude;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public Long getParentId() {
		return parentId;
	}
	public Timestamp getStartTime() {
		return startTime;
	}
	public long getSurveyId() {
		return surveyId;
	}
	public String getSurveyName() {
		return surveyName;
	}
	public long getRespondentId() {
		return respondentId;
	}

	public boolean hasParentId() {
		return parentId != null;
	}
	public boolean isUploaded() {
		return uploaded;
	}
	public boolean isCompleted() {
		return completed;
	}
	/**
	 * True only when all three device fields are set, either by the SurveyEntry constructor for a
	 * complete entry or by the three setters.
	 */
	public boolean hasDeviceDetails() {
		return deviceName != null && companyId != null && sequence != null;
	}
	public boolean isExported() {
		return exported;
	}

	/**
	 * Uses Timestamp.before, so equal times give false, and both timestamps must be non-null.
	 */
	public boolean hasEndedBeforeStart() {
		return endTime.before(startTime) ? true : false;
	}

	/**
	 * Assigns every field from its argument except remoteId, which stays null until setRemoteId is
	 * called.
	 */
	protected SurveyResult(
		long newSurveyId,
		long newRespondentId,
		boolean newCompleted,
		Timestamp newStartTime,
		Timestamp newEndTime,
		double newLatitude,
		double newLongitude,
		double newAccuracy,
		double newAltitude,
		int newStatusCode,
		boolean newUploaded,
		String newComments,
		boolean newExported,
		String newSurveyName,
		Long newParentId,
		String newDeviceUuid,
		String newDeviceName,
		String newCompanyId,
		Integer newSequence,
		String newExtraData
	) {
		surveyId = newSurveyId;
		respondentId = newRespondentId;
		completed = newCompleted;
		startTime = newStartTime;
		endTime = newEndTime;
		latitude = newLatitude;
		longitude = newLongitude;
		accuracy = newAccuracy;
		altitude = newAltitude;
		statusCode = newStatusCode;
		uploaded = newUploaded;
		comments = newComments;
		exported = newExported;
		surveyName = newSurveyName;
		parentId = newParentId;
		deviceUuid = newDeviceUuid;
		deviceName = newDeviceName;
		companyId = newCompanyId;
		sequence = newSequence;
		extraData = newExtraData;
	}

	private boolean completed;
	private boolean exported;
	private String deviceUuid;
	private String deviceName;
	private String comments;
	private double latitude;
	private double longitude;
	private double accuracy;
	private double altitude;
	private int statusCode;
	private Long parentId;
	private Long remoteId = null;
	private Timestamp startTime;
	private Timestamp endTime;
	private long surveyId;
	private long respondentId;
	private String companyId;
	private Integer sequence;
	private boolean uploaded;
	private String surveyName;
	private String extraData;

	// Integer codes of the location statuses.
	@SuppressLint("UseSparseArrays") static private Map<Integer, LocationStatus> locationStatusCodes =
		new HashMap<Integer, LocationStatus>();
	static {
		// The integers stored here are what statusCode holds, so changing a number changes which
		// status an already stored code refers to.
		locationStatusCodes.put(
			0,
			LocationStatus.LocationNotRequired
		);
		locationStatusCodes.put(
			1,
			LocationStatus.LocationRequiredByDisabled
		);
		locationStatusCodes.put(
			2,
			LocationStatus.LocationAccuracyNotMet
		);
		locationStatusCodes.put(
			3,
			LocationStatus.LocationFailed
		);
		locationStatusCodes.put(
			4,
			LocationStatus.LocationOk
		);
	}
}
