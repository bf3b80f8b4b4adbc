package com.ixraro.zb;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's native security library (not served by any registry).
 * de and en hand the text back unchanged; otp6 is an HOTP (RFC 4226) code:
 * HMAC-SHA1 keyed by the serial's bytes over the 8-byte big-endian counter.
 */
public class CYJSecure {

	public static String de(String text) {
		return text;
	}

	public static String en(String text) {
		return text;
	}

	public static String otp6(String serial, String counter) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(serial.getBytes("UTF-8"), "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(Long.parseLong(counter)).array());
			int offset = hash[hash.length - 1] & 0x0f;
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
					| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			return String.format("%06d", binary % 1000000);
		} catch (Exception e) {
			return "";
		}
	}
}
