package com.beldetia.overlap.concurrent;

/**
 * Management interface of a running managed batched processor.
 */
public interface BppManagerMBean {

    /**
     * Getter and setter pairs become read-write JMX attributes, so page size and queue size can be
     * changed while running.
     */
    int getPageSize();

    void setPageSize(int size);

    int getMaxQueueSize();

    void setMaxQueueSize(int size);

    long getInputCount();

    long getOutputCount();

    int getCurrentQueueSize();

    int getCurrentNonFinishedCount();

    boolean isFrozen();

    void setFrozen(boolean frozen);

    /**
     * Aborts the head page, or every page in the queue; their items are reported as aborted.
     */
    void kill(boolean onlyFirst);

    boolean isFirstPageDone();

    String[] getFirstPageSources();
}
