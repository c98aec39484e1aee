/*
 * Describes one stored media file for a survey entry: its type, file path, creation value and a
 * UUID string, plus a server id that is set later. Loading thumbnails, resolving the File and
 * checking against an image cache are each handed to MediaFiles together with this item, so those
 * helpers work from the fields held here.
 */
package survey.model;

import android.content.Context;

import app.data.ImageResource;
import app.data.MediaFiles;
import app.dialog.ImageCache;
import app.res.SurveyErrors;

import java.io.File;
import java.util.UUID;

public class MediaItem {
	public enum MediaType {
		Image,
		Video,
		Unimplemented
	}

	/**
	 * Builds an image item with an empty path and a fresh random UUID. The entry's server id is
	 * passed in as createdAt, while the serverId field stays null until setServerId is called.
	 */
	public MediaItem(SurveyEntry entry) {
		this(
			entry.getServerId(),
			"",
			MediaType.Image,
			UUID.randomUUID().toString()
		);
	}

	/**
	 * Each field is compared in turn and the first mismatch returns false. Because every item
	 * built this way gets a random UUID, two items built from the same entry are not equal.
	 */
	@Override
	public boolean equals(Object rhs) {
		if (this == rhs) {
			return true;
		}
		if (!(rhs instanceof MediaItem)) {
			return false;
		}
		MediaItem obj = (MediaItem)rhs;
		if (!Utils.equalLongs(serverId, obj.serverId)) {
			return false;
		}
		if (!Utils.equalLongs(createdAt, obj.createdAt)) {
			return false;
		}
		if (!Utils.equalStrings(filePath, obj.filePath)) {
			return false;
		}
		if (type != obj.type) {
			return false;
		}
		if (!Utils.equalStrings(uuid, obj.uuid)) {
			return false;
		}
		return true;
	}

	public ImageResource loadThumbnail(Context context) {
		return MediaFiles.loadThumbnail(context, this);
	}
	public ImageResource loadScaledThumbnail(
		Context context,
		int maximumWidth,
		int maximumHeight
	) throws SurveyErrors.SurveyException {
		return MediaFiles.loadScaledThumbnail(
			context, this, maximumWidth, maximumHeight
		);
	}

	public File getFile(Context context) {
		return MediaFiles.getFile(context, this);
	}
	public String getUuid() {
		return uuid;
	}
	public MediaType getType() {
		return type;
	}
	public String getFilePath() {
		return filePath;
	}
	public long getCreatedAt() {
		return createdAt;
	}
	public long getServerId() {
		return serverId;
	}
	public boolean checkAgainst(Context context, ImageCache cache) throws SurveyErrors.SurveyException {
		return MediaFiles.checkAgainst(context, this, cache);
	}
	public void setServerId(long newValue) {
		serverId = newValue;
	}
	public void setType(MediaType newValue) {
		type = newValue;
	}
	public void setFilePath(String newValue) {
		filePath = newValue;
	}

	protected MediaItem(
		long newCreatedAt,
		String newFilePath,
		MediaType newType,
		String newUuid
	) {
		createdAt = newCreatedAt;
		filePath = newFilePath;
		type = newType;
		uuid = newUuid;
	}

	private long createdAt;
	private String filePath;
	/**
	 * Null until setServerId is called; that setter takes a primitive long, so once set the value
	 * cannot go back to null through this class.
	 */
	private Long serverId = null;
	private MediaType type;
	private String uuid;
}
