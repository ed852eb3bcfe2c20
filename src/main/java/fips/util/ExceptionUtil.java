package fips.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for exceptions.
 */
public class ExceptionUtil {
	/**
	 * @param t a throwable
	 * @return the throwable and its stack trace as text
	 */
	public static String exceptionToString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
