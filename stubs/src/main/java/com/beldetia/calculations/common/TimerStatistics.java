package com.beldetia.calculations.common;

/**
 * Stand-in for outside code that can't be had: the timing and work of one progress observer, in
 * plain fields for JSON. A total work of -1 means the work was never determinate.
 */
public final class TimerStatistics {
    private final String name;
    private final long startTime;
    private final long elapsedMs;
    private final long workDone;
    private final long totalWork;

    TimerStatistics(String name, long startTime, long elapsedMs, long workDone, long totalWork) {
        this.name = name;
        this.startTime = startTime;
        this.elapsedMs = elapsedMs;
        this.workDone = workDone;
        this.totalWork = totalWork;
    }
}
