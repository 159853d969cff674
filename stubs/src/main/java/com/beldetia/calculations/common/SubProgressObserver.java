package com.beldetia.calculations.common;

/**
 * Stand-in for outside code that can't be had: what a long run reports its progress to.
 */
public interface SubProgressObserver {

    /**
     * From now on the work done is counted against this total.
     */
    void switchToDeterminate(long totalWork);

    void worked(long units);

    void done();

    boolean isCancelled();
}
