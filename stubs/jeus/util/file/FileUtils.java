/*
 * Stand-in for the hosting server's FileUtils: only the copy that JsonInstallServlet calls.
 */
package jeus.util.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class FileUtils {
	/**
	 * Copies everything from in to out and leaves both streams open for the caller to close.
	 */
	public static void copyWithoutClose(InputStream in, OutputStream out) throws IOException {
		IOUtils.copy(in, out);
	}
}
