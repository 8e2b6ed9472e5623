/*
 * Masks every character after the first length characters with '*', so ("abcdef", 2) gives
 * "ab****".
 */
package app.util;

public class StringMasker {

	public static String left(String data, int length) {
		if(data == null || data.isEmpty()) {
			return data;
		}
		return data.replaceAll("(?<=.{" + length + "}).", "*");
	}

}
