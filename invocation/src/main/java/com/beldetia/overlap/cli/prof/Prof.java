package com.beldetia.overlap.cli.prof;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Samples the VM on a daemon thread and writes each sample as one JSON line: a ProfSnapshot under
 * "snapshot" and the current value of each external probe under its name. At close the additional
 * data follow as one more line.
 */
public final class Prof {
    private final Gson gson = new Gson();
    private final PrintStream out;
    private final Map<String, Supplier<?>> extProbes = new LinkedHashMap<>();
    private final Map<String, Object> additionalData = new LinkedHashMap<>();
    /**
     * A daemon thread, so a Prof that is never closed does not keep the VM alive.
     */
    private final ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("prof-%d").setDaemon(true).build());

    private Prof(PrintStream out) {
        this.out = out;
    }

    public static Prof launchProf(PrintStream out, int resolutionMs) {
        final Prof prof = new Prof(out);
        // The first sample is taken after one period, not at once. A resolutionMs of 0 or below
        // makes scheduleAtFixedRate throw IllegalArgumentException.
        prof.sampler.scheduleAtFixedRate(prof::invokeSnapshot, resolutionMs, resolutionMs, TimeUnit.MILLISECONDS);
        return prof;
    }

    public synchronized void addExtProbe(String name, Supplier<?> probe) {
        extProbes.put(name, probe);
    }

    public synchronized void removeExtProbe(Supplier<?> probe) {
        // Removes one entry whose value equals the probe, even if several names share it.
        extProbes.values().remove(probe);
    }

    /**
     * Kept until close, then written after the last sample.
     */
    public synchronized void addAdditionalData(String key, Object data) {
        additionalData.put(key, data);
    }

    /**
     * Shares the lock with the probe methods, so the map cannot change during the loop. An
     * exception from a probe stops the periodic sampling.
     */
    public synchronized void invokeSnapshot() {
        final Map<String, Object> sample = new LinkedHashMap<>();
        sample.put("snapshot", new ProfSnapshot());
        for (final Map.Entry<String, Supplier<?>> probe : extProbes.entrySet()) {
            sample.put(probe.getKey(), probe.getValue().get());
        }
        out.println(gson.toJson(sample));
    }

    public synchronized void close() {
        // Stops sampling first, then takes one last sample. The additional data come after it as
        // the final line.
        sampler.shutdownNow();
        invokeSnapshot();
        out.println(gson.toJson(additionalData));
        // Closes the stream that was passed to launchProf.
        out.close();
    }
}
