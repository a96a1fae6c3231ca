/*
 * Delegates to the standard java.util.Base64 encoder and decoder; decode throws
 * IllegalArgumentException on malformed text.
 */
package glnk.utils;

public class Base64 {
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
