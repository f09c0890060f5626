/*
 * False for a null path; otherwise whether a file or directory exists there.
 */
package kr.tordetor.utils;

import java.io.File;

public class FileUtils {

	public static boolean isExist(String path) {
		return path != null && new File(path).exists();
	}
}
