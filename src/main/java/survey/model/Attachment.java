/*
 * Holds one attachment record for a response: a local id, a MIME name, a description, a byte size
 * and a flag. It also keeps a block of source fields copied from a Question and a block of sample
 * fields copied from a Sample. Each block is filled together by copySource/setSource or
 * applySample/setSample, emptied together by clearSource/clearSample, and tested by
 * matchesSource/matchesSample and hasNoSource/hasNoSampleTime. The MIME type is stored as a string
 * name and translated to and from the MimeType enum through one static map shared by every
 * instance.
 */
package survey.model;

import java.util.HashMap;
import java.util.Map;

public class Attachment {
	/**
	 * Only these three values have a string in mimeTypes, so any other MIME string has no enum
	 * value here.
	 */
	public static enum MimeType {
		TextPlain,
		ImageJPG,
		ImageSVG
	}

	/**
	 * The response id becomes localId, and the MIME name is whatever Utils.keyOf gives for
	 * TextPlain from mimeTypes. The description starts empty, size, accuracy and flag start at
	 * zero or false, and there is no source or sample.
	 */
	public Attachment(Response response) {
		this(
			response.getResponseId(),
			null,
			null,
			false,
			Utils.keyOf(mimeTypes, MimeType.TextPlain),
			"",
			0,
			null,
			null,
			null,
			null,
			null,
			null,
			0
		);
	}

	/**
	 * Takes the question's id, prompt, text and hint as the four source fields, so matchesSource
	 * with that same question then returns true.
	 */
	public void copySource(Question question) {
		sourceId = question.getQuestionId();
		sourceName = question.getPrompt();
		sourceUri = question.getText();
		sourcePath = question.getHint();
	}

	public void setSource(Long newSourceId, String newSourceName,
		String newSourceUri, String newSourcePath)
	{
		sourceId = newSourceId;
		sourceName = newSourceName;
		sourceUri = newSourceUri;
		sourcePath = newSourcePath;
	}

	@Override
	public boolean equals(Object rhs) {
		if (this == rhs) {
			return true;
		}
		if (!(rhs instanceof Attachment)) {
			return false;
		}
		Attachment obj = (Attachment)rhs;
		if (!Utils.equalLongs(remoteId, obj.remoteId)) {
			return false;
		}
		if (!Utils.equalLongs(localId, obj.localId)) {
			return false;
		}
		if (!Utils.equalLongs(sourceId, obj.sourceId)) {
			return false;
		}
		if (!Utils.equalLongs(sampleTime, obj.sampleTime)) {
			return false;
		}
		if (!Utils.equalBooleans(flagged, obj.flagged)) {
			return false;
		}
		if (!Utils.equalStrings(mimeName, obj.mimeName)) {
			return false;
		}
		if (!Utils.equalStrings(description, obj.description)) {
			return false;
		}
		if (!Utils.equalLongs(byteSize, obj.byteSize)) {
			return false;
		}
		if (!Utils.equalStrings(sourceName, obj.sourceName)) {
			return false;
		}
		if (!Utils.equalStrings(sourceUri, obj.sourceUri)) {
			return false;
		}
		if (!Utils.equalStrings(sourcePath, obj.sourcePath)) {
			return false;
		}
		if (!Utils.equalStrings(sampleSource, obj.sampleSource)) {
			return false;
		}
		if (!Utils.equalStrings(sampleTitle, obj.sampleTitle)) {
			return false;
		}
		if (!Utils.equalStrings(sampleStatus, obj.sampleStatus)) {
			return false;
		}
		return true;
	}

	/**
	 * True only when a sample time is stored, a sample is given and the two times are equal. With
	 * sampleTime 1000 and a sample recorded at 1000 the result is true; with sampleTime null it is
	 * false whatever is passed.
	 */
	public boolean matchesSample(Sample sample) {
		return
			sampleTime != null
		 && sample != null
		 && sampleTime.longValue() == sample.getRecordedAt()
		;
	}

	/**
	 * Same rule for the source: it needs a stored sourceId and a question whose id equals it, and
	 * a null on either side gives false.
	 */
	public boolean matchesSource(Question question) {
		return
			sourceId != null
		 && question != null
		 && sourceId.longValue() == question.getQuestionId()
		;
	}

	/**
	 * The sample must not be null, since its getters are called directly.
	 */
	public void applySample(Sample sample) {
		sampleTime = sample.getRecordedAt();
		sampleSource = sample.getSource();
		sampleTitle = sample.getTitle();
		sampleStatus = sample.getStatus();
		sampleAccuracy = sample.getAccuracy();
	}

	public void setSample(
		Long newLocationTime,
		String newLocationSource,
		String newLocationTitle,
		String newLocationStatus,
		float newLocationAccuracy
	) {
		sampleTime = newLocationTime;
		sampleSource = newLocationSource;
		sampleTitle = newLocationTitle;
		sampleStatus = newLocationStatus;
		sampleAccuracy = newLocationAccuracy;
	}

	public void clearSample() {
		sampleTime = null;
		sampleSource = null;
		sampleTitle = null;
		sampleStatus = null;
	}

	public void clearSource() {
		sourceId = null;
		sourceName = null;
		sourceUri = null;
		sourcePath = null;
	}

	/**
	 * A null argument is stored as an empty string, so getDescription returns non-null after this
	 * call.
	 */
	public void setDescription(String newValue) {
		if (newValue == null) {
			description = "";
		} else {
			description = newValue;
		}
	}
	/**
	 * HashMap.get returns null for a string not in the map; "image/jpeg" gives ImageJPG, while
	 * "image/png" gives null.
	 */
	public static MimeType mimeTypeFor(String newValue) {
		return mimeTypes.get(newValue);
	}
	public static String mimeNameOf(MimeType newValue) {
		return Utils.keyOf(mimeTypes, newValue);
	}

	/**
	 * Stores the name Utils.keyOf gives for the enum from mimeTypes, and getMimeType reads it back
	 * through the same map.
	 */
	public void setMimeType(MimeType newValue) {
		mimeName = Utils.keyOf(mimeTypes, newValue);
	}
	/**
	 * Takes any string as is, so a name outside mimeTypes makes getMimeType return null.
	 */
	public void setMimeName(String newValue) {
		mimeName = newValue;
	}
	public void setRemoteId(Long newValue) {
		remoteId = newValue;
	}
	public void setFlagged(boolean newValue) {
		flagged = newValue;
	}

	public String getSampleStatus() {
		return sampleStatus;
	}
	public String getSampleSource() {
		return sampleSource;
	}
	public Long getSampleTime() {
		return sampleTime;
	}
	public String getSampleTitle() {
		return sampleTitle;
	}
	public String getDescription() {
		return description;
	}
	public MimeType getMimeType() {
		return mimeTypes.get(mimeName);
	}
	public String getMimeName() {
		return mimeName;
	}
	public Long getRemoteId() {
		return remoteId;
	}
	public long getByteSize() {
		return byteSize;
	}
	public String getSourcePath() {
		return sourcePath;
	}
	public String getSourceName() {
		return sourceName;
	}
	public Long getSourceId() {
		return sourceId;
	}
	public String getSourceUri() {
		return sourceUri;
	}
	public float getSampleAccuracy() {
		return sampleAccuracy;
	}
	public long getLocalId() {
		return localId;
	}

	/**
	 * A null time and a zero time both count as no sample: sampleTime 0 gives true and 1500 gives
	 * false.
	 */
	public boolean hasNoSampleTime() {
		return sampleTime == null || sampleTime.longValue() == 0;
	}
	/**
	 * Same test for the source id, where null or 0 counts as having no source.
	 */
	public boolean hasNoSource() {
		return sourceId == null || sourceId.longValue() == 0;
	}
	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * Assigns every field except remoteId, which starts null and is set only through setRemoteId.
	 */
	protected Attachment(
		long newLocalId,
		Long newSourceId,
		Long newSampleTime,
		boolean newFlagged,
		String newMimeName,
		String newDescription,
		long newByteSize,
		String newSourceName,
		String newSourceUri,
		String newSourcePath,
		String newSampleSource,
		String newSampleTitle,
		String newSampleStatus,
		float newSampleAccuracy
	) {
		localId = newLocalId;
		sourceId = newSourceId;
		sampleTime = newSampleTime;
		flagged = newFlagged;
		mimeName = newMimeName;
		description = newDescription;
		byteSize = newByteSize;
		sourceName = newSourceName;
		sourceUri = newSourceUri;
		sourcePath = newSourcePath;
		sampleSource = newSampleSource;
		sampleTitle = newSampleTitle;
		sampleStatus = newSampleStatus;
		sampleAccuracy = newSampleAccuracy;
	}

	private float sampleAccuracy;
	private Long sampleTime;
	private boolean flagged;
	private long byteSize;
	private long localId;
	private Long remoteId = null;
	private Long sourceId;
	private String description;
	private String mimeName;
	private String sampleSource;
	private String sampleStatus;
	private String sampleTitle;
	private String sourceName;
	private String sourceUri;
	private String sourcePath;

	/**
	 * Maps MIME strings to enum values; it is filled once in the static block below and read by
	 * every instance.
	 */
	static private Map<String, MimeType> mimeTypes = new HashMap<String, MimeType>();
	static {
		mimeTypes.put("text/plain", MimeType.TextPlain);
		mimeTypes.put("image/jpeg", MimeType.ImageJPG);
		mimeTypes.put("image/svg+xml", MimeType.ImageSVG);
	}
}
