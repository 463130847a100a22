package com.pelnebex.android.app.util;

public class StringUtils {
	public static String leftPad(String src, int padding, char leftPad) {
		// Shorter strings get leading pad characters up to the width: "7", 2, '0' gives "07".
		if (src.length() < padding) {
			return new String(new char[padding - src.length()]).replace('\0', leftPad) + src; 
		}
		
		return src;
	}
}
