/*
 * Stand-in for ksoap2's org.kobjects.base64.Base64 (the ksoap2 library is not served by any registry):
 * only the two calls the app makes, done by the JDK's Base64.
 */
package org.kobjects.base64;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
