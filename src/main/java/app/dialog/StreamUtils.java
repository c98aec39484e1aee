/*
 * Reads a whole stream into a string line by line, ending every line with "\n" including the last,
 * and closes the stream in all cases. On a read error it returns the text read so far; decoding
 * uses the platform default charset.
 */
package app.dialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {
	public static String readStreamToString(final InputStream is) {
		BufferedReader bufReader = new BufferedReader(new InputStreamReader(is));
		StringBuilder builder = new StringBuilder();

		String line = null;
		try {
			while ((line = bufReader.readLine()) != null) {
				builder.append(line + "\n");
			}
		} catch (IOException ioError) {
			// Best effort is OK
			ioError.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}

		return builder.toString();
	}
}
