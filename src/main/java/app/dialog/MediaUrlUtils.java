/*
 * String checks that classify media URLs by an "http" prefix and by whether "mp4" or "mp3" appears
 * anywhere, ignoring case, and that split such URLs just after the first match.
 */
package app.dialog;

import java.util.Locale;

public class MediaUrlUtils {
	public static String getMediaPathSuffix(String p_url) {
		String lowerUrl = p_url.toLowerCase(Locale.ENGLISH);
		// Return valid http/s URLs only
		if (!lowerUrl.startsWith("http")) {
			return "";
		}
		
		int suffixIndex = lowerUrl.indexOf("mp4");
		if (suffixIndex == -1) {
			suffixIndex = lowerUrl.indexOf("mp3");
			if (suffixIndex == -1) {
				return "";
			}
		}
		suffixIndex += 3;

		String suffix = "";
		if (suffixIndex >= p_url.length()) {
			suffix = "";
		}	else {
			suffix = p_url.substring(suffixIndex);
		}
		return suffix;

	}
	
	public static String getMediaBaseUrl(String p_url) {
		String lowerUrl = p_url.toLowerCase(Locale.ENGLISH);
		// Return valid http/s URLs only
		if (!lowerUrl.startsWith("http")) {
			return "";
		}
		
		int suffixIndex = lowerUrl.indexOf("mp4");
		if (suffixIndex == -1) {
			suffixIndex = lowerUrl.indexOf("mp3");
			if (suffixIndex == -1) {
				return "";
			}
		}
		suffixIndex += 3;

		return p_url.substring(0, suffixIndex);

	}

	public static boolean isMp3Url(String p_url) {
		if (p_url.toLowerCase(Locale.ENGLISH).startsWith("http") && p_url.toLowerCase(Locale.ENGLISH).contains("mp3")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isCognitiveTag(String p_tag) {
		if (p_tag.toLowerCase(Locale.ENGLISH).startsWith("&cognitive")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isMp4Url(String p_url) {
		if (p_url.toLowerCase(Locale.ENGLISH).startsWith("http") && p_url.toLowerCase(Locale.ENGLISH).contains("mp4")) {
			return true;
		} else {
			return false;
		}
	}
}
