/*
 * Encodes bytes as a single line of base64, with no line breaks.
 */
package jp.co.calvotor.oe.subaru.billing.util;

public class Base64 {
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
