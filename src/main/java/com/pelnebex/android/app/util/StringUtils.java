package com.pelnebex.android.app.util;

public class StringUtils {
	public static String leftPad(String src, int padding, char leftPad) {
		// Shorter strings get leading zeros: "7" gives "07", "" gives "00".
		if (src.length() < 2) {
			return "00".substring(src.length()) + src; 
		}
		
		return src;
	}
}
