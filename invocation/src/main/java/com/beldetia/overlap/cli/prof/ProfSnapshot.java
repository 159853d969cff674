package com.beldetia.overlap.cli.prof;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;

/**
 * The VM at the moment of construction, read from the platform MXBeans. The process CPU time is
 * in nanoseconds, -1 where the VM does not give it.
 */
public final class ProfSnapshot {
    /**
     * Epoch milliseconds, set before the constructor reads the MXBeans.
     */
    private final long time = System.currentTimeMillis();
    private final long heapUsed;
    private final long nonHeapUsed;
    private final int liveThreads;
    private final int loadedClasses;
    private final long gcCount;
    private final long gcTime;
    private final long processCpuTime;

    public ProfSnapshot() {
        final MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        // Bytes in use at this moment.
        heapUsed = memory.getHeapMemoryUsage().getUsed();
        nonHeapUsed = memory.getNonHeapMemoryUsage().getUsed();
        liveThreads = ManagementFactory.getThreadMXBean().getThreadCount();
        loadedClasses = ManagementFactory.getClassLoadingMXBean().getLoadedClassCount();
        long count = 0L;
        long gcMillis = 0L;
        // A collector that can't tell gives -1, which would lower the sums.
        for (final GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            count += Math.max(0L, gc.getCollectionCount());
            // Milliseconds summed over all collectors, for example 120 + 30 = 150.
            gcMillis += Math.max(0L, gc.getCollectionTime());
        }
        gcCount = count;
        gcTime = gcMillis;
        final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // Only VMs that provide the com.sun.management interface give a CPU time; all others give
        // -1.
        processCpuTime = os instanceof com.sun.management.OperatingSystemMXBean
                ? ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuTime()
                : -1L;
    }
}
