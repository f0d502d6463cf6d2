package com.obrenor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers. Every method searches (Matcher.find), so a pattern only matches the
 * whole text when it carries its own ^ and $ anchors.
 */
public class RegexUtils {

	/**
	 * @return true when the pattern is found somewhere in the text (false for a null text)
	 */
	public static boolean matches(String text, String regex) {
		if (text == null) {
			return false;
		}
		return Pattern.compile(regex).matcher(text).find();
	}

	/**
	 * Like {@link #matches(String, String)}, ignoring case.
	 */
	public static boolean matchesIgnoreCase(String text, String regex) {
		if (text == null) {
			return false;
		}
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text).find();
	}

	/**
	 * Removes every match of the pattern from the text, e.g. exceptMatches("ica://host:5501/a=b",
	 * "^ica://|:.*") gives "host".
	 * 
	 * @return the text without the matches; null for a null text
	 */
	public static String exceptMatches(String text, String regex) {
		if (text == null) {
			return null;
		}
		return Pattern.compile(regex).matcher(text).replaceAll("");
	}

	/**
	 * Replaces the last match of the pattern (ignoring case) with the replacement, taken
	 * literally, e.g. replaceLastIgnoreCase("/ca/root.CER", ".cer|.crt|.pem", ".crl") gives
	 * "/ca/root.crl".
	 * 
	 * @return the text with its last match replaced; the text unchanged when nothing matches
	 */
	public static String replaceLastIgnoreCase(String text, String regex, String replacement) {
		if (text == null) {
			return null;
		}
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
		int start = -1;
		int end = -1;
		while (m.find()) {
			start = m.start();
			end = m.end();
		}
		if (start < 0) {
			return text;
		}
		return text.substring(0, start) + replacement + text.substring(end);
	}
}
