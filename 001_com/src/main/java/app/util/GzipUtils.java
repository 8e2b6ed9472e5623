/*
 * Gzip-compresses and decompresses data between streams, files, byte arrays and strings. The file
 * overloads open file streams and pass them to the stream overloads. No method throws: each
 * catches its error, logs it and returns false or null instead. The stream overloads close both
 * streams they are given in their finally blocks, whether they succeed or fail.
 */
package app.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

public class GzipUtils {

	private static final Logger log= Logger.getLogger(GzipUtils.class);

	public static boolean compress(InputStream input, OutputStream output) {

		GZIPOutputStream zipOut= null;

		try {

			zipOut= new GZIPOutputStream(output);

			byte[] buf= new byte[1024 * 8];

			int cnt;

			// Copies 8 KB at a time until read reports no more bytes.
			while((cnt= input.read(buf)) > 0) {
				zipOut.write(buf, 0, cnt);
			}

			// finish writes the gzip trailer before true is returned; the finally block still runs
			// and closes input and the gzip stream, which also closes output.
			zipOut.finish();

			return true;

		} catch (Exception e) {

			log.error("", e);

		} finally {

			if(input != null) {
				try {
					input.close();
				} catch (IOException e) {
					
				}
			}

			if(zipOut != null) {
				try {
					zipOut.close();
				} catch (IOException e) {
					
				}
			}

		}

		return false;

	}

	public static String decompress(byte[] compressedData) {

		ByteArrayInputStream bais= null;

		GZIPInputStream gzip= null;

		BufferedReader in= null;

		try {

			bais= new ByteArrayInputStream(compressedData);

			gzip= new GZIPInputStream(bais);

			in= new BufferedReader(new InputStreamReader(gzip, StandardCharsets.UTF_8));

			StringBuilder jsonBuilder= new StringBuilder();

			String line;

			// readLine strips line terminators, so multi-line text comes back joined with no
			// newlines between lines.
			while((line= in.readLine()) != null) {
				jsonBuilder.append(line);
			}

			return jsonBuilder.toString();

		} catch (Exception e) {

			log.error("", e);

		} finally {

			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					
				}
			}

			if(gzip != null) {
				try {
					gzip.close();
				} catch (IOException e) {
					
				}
			}

			if(bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
					
				}
			}

		}

		return null;

	}

	public static byte[] compress(String src) {

		OutputStream out= null;

		ByteArrayOutputStream baos= null;

		try {

			baos= new ByteArrayOutputStream(src.length());

			out= new GZIPOutputStream(baos);
			// getBytes uses the platform default charset, while decompress(byte[]) reads the
			// result back as UTF-8.
			out.write(src.getBytes());

			// Closing here writes the trailer into baos before it is copied, and nulling the
			// reference stops finally from closing it again.
			out.close();
			out= null;

			return baos.toByteArray();

		} catch (Exception e) {

			log.error("", e);

		} finally {

			try {
				if(out != null)
					out.close();
			} catch (IOException e) {
				
			}

			try {
				if(baos != null)
					baos.close();
			} catch (IOException e) {
				
			}

		}

		return null;

	}

	public static boolean decompress(InputStream input, OutputStream output) {

		GZIPInputStream unzip= null;

		try {

			unzip= new GZIPInputStream(input);

			byte[] buf= new byte[1024 * 8];

			int cnt;

			// The loop ends when read returns 0 or -1; output is closed by finally, so a caller
			// cannot keep writing to it afterwards.
			while((cnt= unzip.read(buf)) > 0) {
				output.write(buf, 0, cnt);
			}

			return true;

		} catch (Exception e) {

			log.error("", e);

		} finally {

			if(unzip != null) {
				try {
					unzip.close();
				} catch (IOException e) {
					
				}
			}

			if(output != null) {
				try {
					output.close();
				} catch (IOException e) {
					
				}
			}

		}

		return false;

	}

	public static boolean compress(File input, File output) {
		try {
			// A missing or unopenable file raises FileNotFoundException here, which is logged and
			// turns into false.
			return compress(new FileInputStream(input), new FileOutputStream(output));
		} catch (IOException e) {
			log.error("", e);
		}
		return false;
	}

	public static boolean decompress(File input, File output) {
		try {
			return decompress(new FileInputStream(input), new FileOutputStream(output));
		} catch (IOException e) {
			log.error("", e);
		}
		return false;
	}

}
