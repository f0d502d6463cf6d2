package com.obrenor.util;

import java.io.File;

/**
 * Values of the running system.
 */
public class SystemUtils {

	/**
	 * The platform file separator ("/" or "\").
	 */
	public static final String FILE_SEPARATOR = File.separator;

	/**
	 * @return the folder named by the system property java.io.tmpdir
	 */
	public static File getJavaIoTmpDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
