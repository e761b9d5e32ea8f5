/*
 * Holds the name and code of one province row exactly as a caller sets them, with no checks; both
 * stay null until set.
 */
package com.landevel.main;

/**
 * One row of the local provinces table: its name and its code.
 */
public class MyListItem {
	private String name;
	private String pcode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}
}
