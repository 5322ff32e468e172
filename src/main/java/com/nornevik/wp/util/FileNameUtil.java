/*
 * Judges a file name illegal when its last character is a dot or when any of its characters falls
 * in the ranges of the pattern in containsEmoji.
 */
package com.nornevik.wp.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNameUtil {

	public static boolean isIllegal(String content) {
		String sPoint = content.substring(content.length() - 1, content.length());
		return ".".endsWith(sPoint) || containsEmoji(content);
	}

	private static boolean containsEmoji(String source) {
		Matcher matchEmo = Pattern.compile("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])")
				.matcher(source);
		return matchEmo.find();
	}
}
