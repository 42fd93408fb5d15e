package com.tortelor.pki.utils;

import java.util.Base64;

public class Base64Utils {

	public static String base64Encode(byte[] data) {
		// Basic encoder: standard alphabet, padded, no line breaks.
		return Base64.getEncoder().encodeToString(data);
	}

	// throws IllegalArgumentException for text that is not Base64
	public static byte[] base64Decode(String data) {
		return Base64.getDecoder().decode(data);
	}
}
