/*
 * Links an owner to a project with owner and project ids, a name and a path. The created, updated,
 * sort-order and status values start null from the public constructor and are filled by setters.
 * The record id also starts null and is changed only through setRecordId.
 */
package survey.model;

public class ProjectEntry {
	/**
	 * The entry's server id becomes ownerId, and the four nullable time, order and status fields
	 * start null.
	 */
	public ProjectEntry(SurveyEntry entry, long newProjectId, String newName,
		String newPath)
	{
		this(
			entry.getServerId(),
			newProjectId,
			newName,
			newPath,
			null,
			null,
			null,
			null
		);
	}

	/**
	 * Fields are compared in turn and the first difference returns false. The nullable Long fields
	 * go through Utils.equalLongs rather than ==, because == on boxed Longs compares references.
	 */
	@Override
	public boolean equals(Object rhs) {
		if (this == rhs) {
			return true;
		}
		if (!(rhs instanceof ProjectEntry)) {
			return false;
		}
		ProjectEntry obj = (ProjectEntry)rhs;
		if (!Utils.equalLongs(recordId, obj.recordId)) {
			return false;
		}
		if (!Utils.equalLongs(ownerId, obj.ownerId)) {
			return false;
		}
		if (!Utils.equalLongs(projectId, obj.projectId)) {
			return false;
		}
		if (!Utils.equalStrings(name, obj.name)) {
			return false;
		}
		if (!Utils.equalStrings(path, obj.path)) {
			return false;
		}
		if (!Utils.equalLongs(createdAt, obj.createdAt)) {
			return false;
		}
		if (!Utils.equalLongs(updatedAt, obj.updatedAt)) {
			return false;
		}
		if (!Utils.equalLongs(sortOrder, obj.sortOrder)) {
			return false;
		}
		return true;
	}

	public String getPath() {
		return path;
	}
	public long getProjectId() {
		return projectId;
	}
	public Long getCreatedAt() {
		return createdAt;
	}
	public Long getUpdatedAt() {
		return updatedAt;
	}

	public Long getRecordId() {
		return recordId;
	}
	public Long getSortOrder() {
		return sortOrder;
	}
	public String getName() {
		return name;
	}
	public Long getStatusId() {
		return statusId;
	}
	public long getOwnerId() {
		return ownerId;
	}
	public void setCreatedAt(Long newValue) {
		createdAt = newValue;
	}
	public void setUpdatedAt(Long newValue) {
		updatedAt = newValue;
	}
	public void setRecordId(Long newValue) {
		recordId = newValue;
	}
	public void setSortOrder(Long newValue) {
		sortOrder = newValue;
	}
	public void setStatusId(Long newValue) {
		statusId = newValue;
	}

	protected ProjectEntry(
		long newOwnerId,
		long newProjectId,
		String newName,
		String newPath,
		Long newCreatedAt,
		Long newUpdatedAt,
		Long newSortOrder,
		Long newStatusId
	) {
		ownerId = newOwnerId;
		projectId = newProjectId;
		name = newName;
		path = newPath;
		createdAt = newCreatedAt;
		updatedAt = newUpdatedAt;
		sortOrder = newSortOrder;
		statusId = newStatusId;
	}

	/**
	 * Stays null until setRecordId is called, so getRecordId may return null for a freshly built
	 * entry.
	 */
	private Long recordId = null;
	private long ownerId;
	private long projectId;
	private Long createdAt;
	private Long updatedAt;
	private Long sortOrder;
	/**
	 * Set only by the constructor argument or setStatusId; the public constructor leaves it null.
	 */
	private Long statusId;
	private String name;
	private String path;
}
