package digicert.utility;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 conversions of the applet's form values.
 */
public class StringTools {

	/** Decodes Base64, line breaks allowed; malformed input is an IOException. */
	public static byte[] getB64Decoded(String text) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	public static String getB64Encoded(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
