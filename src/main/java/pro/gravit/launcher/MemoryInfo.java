/*
 * Reports the machine's total physical memory in bytes through the JDK-specific com.sun.management
 * operating system bean.
 */
package pro.gravit.launcher;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class MemoryInfo {
    private static final OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    public static long totalMemory() {
        return osBean.getTotalMemorySize();
    }
}
