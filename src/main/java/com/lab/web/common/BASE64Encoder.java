/*
 * Turns bytes into one-line Base64 text; NO_WRAP keeps line breaks out of the result.
 */
package com.lab.web.common;

import android.util.Base64;

public class BASE64Encoder {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
