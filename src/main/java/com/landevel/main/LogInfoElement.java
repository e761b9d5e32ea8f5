/*
 * Holds one log entry: a timestamp, a title and a content string behind plain getters and setters.
 * The title and content start as empty strings and the timestamp starts null.
 */
package com.landevel.main;

import java.util.Date;

public class LogInfoElement {
	Date LogDatetime = null;
	String LogTitle = "";
	String LogContent = "";

	public String getLogTitle() {

		return this.LogTitle;
	}

	public String getLogContent() {

		return this.LogContent;
	}

	public Date getLogDatetime() {
		return this.LogDatetime;
	}

	public void setLogTitle(String LogTitle) {
		this.LogTitle = LogTitle;
	}

	public void setLogContent(String LogContent) {
		this.LogContent = LogContent;
	}

	public void setLogDatetime(Date LogDatetime) {
		this.LogDatetime = LogDatetime;
	}
}
