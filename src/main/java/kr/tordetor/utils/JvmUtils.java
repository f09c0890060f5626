/*
 * Reports facts about the host and the running JVM as plain values: OS name and architecture, host
 * name, Java version, vendor and VM name from system properties, the active thread count, and heap
 * sizes in whole MiB. Each memory figure reads Runtime on its own. getHostName returns a fixed
 * text when the local host name cannot be resolved.
 */
package kr.tordetor.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class JvmUtils {
   public static String platform() {
      return String.format("%s:%s", System.getProperty("os.name"), System.getProperty("os.arch"));
   }

   public static String getHostName() {
      try {
         return InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
         return "Unk HostName";
      }
   }

   public static String version() {
      return System.getProperty("java.version");
   }

   public static String vendor() {
      return System.getProperty("java.vendor");
   }

   public static String jvm() {
      return System.getProperty("java.vm.name");
   }

   public static int threadCount() {
      return Thread.activeCount();
   }

   public static long memTotal() {
      // Dividing by ONE_MEGA_BYTES (1024 * 1024) truncates to whole MiB, e.g. 1,572,864 bytes gives 1.
      return Runtime.getRuntime().totalMemory() / ConstUtils.ONE_MEGA_BYTES;
   }

   public static long memFree() {
      return Runtime.getRuntime().freeMemory() / ConstUtils.ONE_MEGA_BYTES;
   }

   public static long memMax() {
      return Runtime.getRuntime().maxMemory() / ConstUtils.ONE_MEGA_BYTES;
   }

   /**
    * Both terms are truncated to whole MiB before subtracting, so the result can differ by one MiB
    * from the exact usage in bytes.
    */
   public static long memUse() {
      return memTotal() - memFree();
   }

}
