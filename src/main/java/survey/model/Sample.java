/*
 * Holds one recorded sample: recorded, start and end times, title, note, group id, source, status
 * and accuracy, plus a parent id that is set separately. Attachment.applySample copies the time,
 * source, title, status and accuracy from here, and Attachment.matchesSample compares its stored
 * time against recordedAt.
 */
package survey.model;

public class Sample {
	/**
	 * recordedAt and startedAt start at zero, title and note are empty, and there is no group,
	 * source or status, with zero accuracy. The question's parent id is passed in as endedAt, and
	 * the parentId field stays null until setParentId is called.
	 */
	public Sample(Question2 question) {
		this(
			0,
			question.getParentId(),
			0,
			"",
			"",
			null,
			null,
			null,
			0
		);
	}

	/**
	 * Compares the fields in turn and stops at the first mismatch; the nullable values go through
	 * the Utils helpers so that two nulls count as equal only as those helpers decide.
	 */
	@Override
	public boolean equals(Object rhs) {
		if (this == rhs) {
			return true;
		}
		if (!(rhs instanceof Sample)) {
			return false;
		}
		Sample obj = (Sample)rhs;
		if (!Utils.equalLongs(parentId, obj.parentId)) {
			return false;
		}
		if (!Utils.equalLongs(recordedAt, obj.recordedAt)) {
			return false;
		}
		if (!Utils.equalLongs(endedAt, obj.endedAt)) {
			return false;
		}
		if (!Utils.equalLongs(startedAt, obj.startedAt)) {
			return false;
		}
		if (!Utils.equalStrings(title, obj.title)) {
			return false;
		}
		if (!Utils.equalStrings(note, obj.note)) {
			return false;
		}
		if (!Utils.equalLongs(groupId, obj.groupId)) {
			return false;
		}
		if (!Utils.equalStrings(source, obj.source)) {
			return false;
		}
		if (!Utils.equalStrings(status, obj.status)) {
			return false;
		}
		return true;
	}

	public float getAccuracy() {
		return accuracy;
	}
	public Long getGroupId() {
		return groupId;
	}
	/**
	 * Attachment.matchesSample compares this value with its own sample time, so changing it
	 * through setRecordedAt changes which attachments match.
	 */
	public long getRecordedAt() {
		return recordedAt;
	}
	public long getEndedAt() {
		return endedAt;
	}
	public long getStartedAt() {
		return startedAt;
	}
	public String getSource() {
		return source;
	}
	public String getNote() {
		return note;
	}
	public String getStatus() {
		return status;
	}
	public String getTitle() {
		return title;
	}
	public void setParentId(Long newValue) {
		parentId = newValue;
	}
	public void setRecordedAt(long newValue) {
		recordedAt = newValue;
	}
	public void setTitle(String newValue) {
		title = newValue;
	}
	public void setStartedAt(long newValue) {
		startedAt = newValue;
	}
	public void setNote(String newValue) {
		note = newValue;
	}
	public void setGroupId(Long newValue) {
		groupId = newValue;
	}

	protected Sample(
		long newRecordedAt,
		long newEndedAt,
		long newStartedAt,
		String newTitle,
		String newNote,
		Long newGroupId,
		String newSource,
		String newStatus,
		float newAccuracy
	) {
		recordedAt = newRecordedAt;
		endedAt = newEndedAt;
		startedAt = newStartedAt;
		title = newTitle;
		note = newNote;
		groupId = newGroupId;
		source = newSource;
		status = newStatus;
		accuracy = newAccuracy;
	}

	private float accuracy;
	private Long groupId;
	/**
	 * Neither constructor sets this field; only setParentId fills it.
	 */
	private Long parentId;
	private long recordedAt;
	private long endedAt;
	private long startedAt;
	private String source;
	private String note;
	private String status;
	private String title;
}
