/*
 * Makes a random key from 20 SecureRandom bytes, Base64-encoded without '=' padding.
 */
package app.util;

import android.util.Base64;

import java.security.SecureRandom;

public class RandomKeys {

	public static String generateKey() {

		SecureRandom random= new SecureRandom();

		byte bytes[]= new byte[20];

		random.nextBytes(bytes);

		return Base64.encodeToString(bytes, Base64.NO_PADDING);

	}

}
