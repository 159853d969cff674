package com.beldetia.overlap.cli.prof;

/**
 * The JVM's memory at one moment, in bytes.
 */
public final class Memstat {
    private final long total;
    private final long free;
    private final long used;
    private final long max;

    private Memstat(long total, long free, long max) {
        this.total = total;
        this.free = free;
        // Derived as total minus free, for example 268435456 - 67108864 = 201326592 bytes.
        this.used = total - free;
        this.max = max;
    }

    /**
     * Runs the garbage collector first when gcFirst is set, so the figures hold less garbage.
     */
    public static Memstat createMemstat(boolean gcFirst) {
        if (gcFirst) {
            // System.gc only requests a collection, so some garbage may remain in the figures.
            System.gc();
        }
        final Runtime rt = Runtime.getRuntime();
        return new Memstat(rt.totalMemory(), rt.freeMemory(), rt.maxMemory());
    }
}
