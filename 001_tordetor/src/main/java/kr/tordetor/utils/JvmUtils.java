/*
 * Reports the host platform, Java version and vendor from system properties, the active thread
 * count, and heap figures from Runtime in whole megabytes, truncated by integer division.
 */
package kr.tordetor.utils;

public class JvmUtils {

	public static String platform() {
		return String.format("%s %s", System.getProperty("os.name"), System.getProperty("os.arch"));
	}

	public static String version() {
		return System.getProperty("java.version");
	}

	public static String vendor() {
		return System.getProperty("java.vendor");
	}

	public static int threadCount() {
		return Thread.activeCount();
	}

	public static long memTotal() {
		return Runtime.getRuntime().totalMemory() / ConstUtils.ONE_MEGA_BYTES;
	}

	public static long memFree() {
		return Runtime.getRuntime().freeMemory() / ConstUtils.ONE_MEGA_BYTES;
	}

	public static long memMax() {
		return Runtime.getRuntime().maxMemory() / ConstUtils.ONE_MEGA_BYTES;
	}

	/**
	 * Memory in use within the currently allocated heap, not measured against the maximum.
	 */
	public static long memUse() {
		return memTotal() - memFree();
	}

}
