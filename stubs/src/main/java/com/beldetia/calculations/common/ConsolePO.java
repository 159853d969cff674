package com.beldetia.calculations.common;

import com.beldetia.calculations.util.CmdlineUtils;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Stand-in for outside code that can't be had: a progress observer that reports its progress on
 * standard error. It can't be cancelled.
 */
public class ConsolePO implements SubProgressObserver {
    private final String name;
    private final long startTime = System.currentTimeMillis();
    private final List<Consumer<ConsolePO>> doneActions = new ArrayList<>();
    private long totalWork = -1L;
    private long workDone = 0L;
    private long stopTime = 0L;

    public ConsolePO(String name) {
        this.name = name;
    }

    @Override
    public synchronized void switchToDeterminate(long totalWork) {
        this.totalWork = totalWork;
    }

    @Override
    public void worked(long units) {
        final String line;
        synchronized (this) {
            workDone += units;
            line = progressLine();
        }
        CmdlineUtils.getErr().println(line);
    }

    /**
     * Runs the done actions once, outside this observer's lock, so an action may take another
     * thread's lock that waits for this observer's statistics.
     */
    @Override
    public void done() {
        final List<Consumer<ConsolePO>> actions;
        final String line;
        synchronized (this) {
            if (stopTime != 0L) {
                return;
            }
            stopTime = System.currentTimeMillis();
            actions = ImmutableList.copyOf(doneActions);
            line = progressLine() + ", done";
        }
        CmdlineUtils.getErr().println(line);
        for (final Consumer<ConsolePO> action : actions) {
            action.accept(this);
        }
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    public synchronized void onDone(Consumer<ConsolePO> action) {
        doneActions.add(action);
    }

    public synchronized TimerStatistics getStatistics() {
        return new TimerStatistics(name, startTime, elapsedMs(), workDone, totalWork);
    }

    public Supplier<TimerStatistics> getAsyncStatSnapshotSupplier() {
        return this::getStatistics;
    }

    private long elapsedMs() {
        return (stopTime == 0L ? System.currentTimeMillis() : stopTime) - startTime;
    }

    private String progressLine() {
        final String total = totalWork < 0 ? "" : " of " + totalWork;
        return String.format(Locale.US, "%s: %d%s in %.2f s", name, workDone, total, elapsedMs() / 1e3);
    }
}
