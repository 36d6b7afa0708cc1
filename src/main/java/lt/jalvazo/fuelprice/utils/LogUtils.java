package lt.jalvazo.fuelprice.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LogUtils {

	private LogUtils() {
	}

	/**
	 * Returns the exception's stack trace as text, for the log.
	 */
	public static String getErr(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
