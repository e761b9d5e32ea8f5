/*
 * Regular-expression checks on whole strings. String.matches must match the entire text, so a
 * leading space or an empty string fails every check, and a null argument throws.
 */
package com.landevel.utility;

/**
 * Checks on the text of the parameter fields before they are parsed and sent.
 */
public class NumberValidationUtils {

	/** A number with an optional sign and an optional fraction: "8", "8.5", "-0.5". */
	public static boolean isDecimal(String str) {
		return str.matches("[-+]?\\d+(\\.\\d+)?");
	}

	/** A whole number with an optional sign: "0", "35", "-1". */
	public static boolean isWholeNumber(String str) {
		return str.matches("[-+]?\\d+");
	}

	/** A time of day as "HH:MM", 00:00 to 23:59. */
	public static boolean isValidTime(String str) {
		return str.matches("([01]\\d|2[0-3]):[0-5]\\d");
	}
}
