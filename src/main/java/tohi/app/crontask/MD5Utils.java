/*
 * Hashes strings for request signatures; each call gets its own MessageDigest, so calls share no
 * state.
 */
package tohi.app.crontask;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Signs the water-data requests: the MD5 of a string's UTF-8 bytes as 32 lowercase hex digits.
 */
public class MD5Utils {

	public static String encode(String s) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return HexFormat.of().formatHex(md5.digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so callers are spared a checked exception
			// here.
			throw new IllegalStateException(e);
		}
	}
}
