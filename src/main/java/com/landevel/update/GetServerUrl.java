/*
 * Supplies the fixed base address the update checker builds paths from.
 */
package com.landevel.update;

public class GetServerUrl {
	static String url = "http://updates.example/update";
	public static String getUrl(){
		return url;
	}
}
