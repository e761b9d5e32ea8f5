/*
 * Plain holder for the fields of a parsed update file. Whatever reads the file fills it through
 * setters; this class does no parsing or checking. isPushMessage is kept as a String, so callers
 * compare it with "1" as text. Every String field is null until set, and isSuccess starts false.
 */
package com.landevel.update;

/**
 * What the update file says: the newest version, its description and download page, and a
 * message to push ("1" in isPushMessage). isSuccess is false when the file could not be read.
 */
public class UpdateInfo {
	private String version;
	private String description;
	private String url;
	private String isPushMessage;
	private String messageContent;
	private boolean isSuccess;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIsPushMessage() {
		return isPushMessage;
	}

	public void setIsPushMessage(String isPushMessage) {
		this.isPushMessage = isPushMessage;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
}
