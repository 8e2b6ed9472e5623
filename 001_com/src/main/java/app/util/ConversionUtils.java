/*
 * Converts Android display units and turns bytes, hex text and colours into each other; each
 * method is static and stands alone.
 */
package app.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConversionUtils {

	public static int dpToPx(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, context.getResources().getDisplayMetrics());
	}

	public static int fromDigit(char ch) {
		if(ch >= '0' && ch <= '9')
			return ch - '0';
		if(ch >= 'A' && ch <= 'F')
			return ch - 'A' + 10;
		if(ch >= 'a' && ch <= 'f')
			return ch - 'a' + 10;
		throw new IllegalArgumentException("invalid hex digit '" + ch + "'");
	}

	public static byte[] hexToBytes(String hex) {

		int len= hex.length();

		byte[] buf= new byte[((len + 1) / 2)];

		int i= 0, j= 0;

		// Odd-length input puts its first digit alone in the first byte, so "abc" yields 0x0a then
		// 0xbc; the rest is read in pairs, high nibble first, and empty input gives an empty
		// array.
		if((len % 2) == 1)
			buf[j++]= (byte) fromDigit(hex.charAt(i++));

		while(i < len) {
			buf[j++]= (byte) ((fromDigit(hex.charAt(i++)) << 4) | fromDigit(hex.charAt(i++)));
		}

		return buf;

	}

	/**
	 * Returns the digest as 32 lowercase hex digits, each byte zero-padded to two, or null when
	 * the platform offers no MD5.
	 */
	public static final String md5(final byte[] input) {
		try {
			MessageDigest mDigest= MessageDigest.getInstance("MD5");
			mDigest.update(input);
			byte[] result= mDigest.digest();
			StringBuilder sb= new StringBuilder();
			for(byte b : result) {
				String tmp= Integer.toHexString(b & 0xFF);
				while(tmp.length() < 2) {
					tmp= "0" + tmp;
				}
				sb.append(tmp);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static int pxTodp(Context context, float px) {
		// Scale is screen density over the 160 dpi baseline, so 300 px at 320 dpi gives 150; the
		// cast truncates toward zero.
		final float scale= context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		return (int) (px / scale);
	}

	public static String toHex(byte[] buf) {

		if(buf == null || buf.length == 0) {
			return "";
		}

		StringBuilder sb= new StringBuilder();

		for(byte b : buf) {
			// Each byte becomes two lowercase digits plus a space, so {0x0a, 0xff} gives "0a ff "
			// with a trailing space.
			sb.append(String.format("%02x ", b & 0xff));
		}

		return sb.toString();

	}

	public static String toHexColor(int color) {
		// The mask drops the alpha byte, so 0xFF112233 becomes "#112233".
		return String.format("#%06X", (0xFFFFFF & color));
	}

}
