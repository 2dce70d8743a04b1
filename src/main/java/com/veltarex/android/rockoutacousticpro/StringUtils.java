package com.veltarex.android.rockoutacousticpro;

/**
 * String helpers for song data: building sample paths and display names.
 */
public class StringUtils {

	/**
	 * Returns a new array holding each element with the prefix before it and the suffix after it.
	 */
	public static String[] prependAndAppend(String prefix, String[] strings, String suffix) {
		String[] result = new String[strings.length];
		for (int i = 0; i < strings.length; i++) {
			result[i] = prefix + strings[i] + suffix;
		}
		return result;
	}

	/**
	 * Upper-cases the first letter of each space-separated word and lower-cases the rest, so
	 * "c maj add 9" gives "C Maj Add 9".
	 */
	public static String capitalizeFully(String str) {
		StringBuilder result = new StringBuilder(str.length());
		boolean wordStart = true;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			result.append(wordStart ? Character.toTitleCase(c) : Character.toLowerCase(c));
			wordStart = c == ' ';
		}
		return result.toString();
	}
}
