/*
 * Exposes one managed batched run through the MBean interface by passing each management read or
 * write straight on to the ManagedBpp it wraps. The object keeps no state of its own: every figure
 * is read from the run at the moment of the call, and every change takes effect on the run itself.
 * The first page's sources come from the run's firstPageToStrings.
 */
package com.beldetia.overlap.concurrent;

/**
 * The MBean registered for one managed run; each call goes to its ManagedBpp.
 */
public final class BppManager implements BppManagerMBean {
    /**
     * The run this MBean reports on and controls; it is set once and never replaced.
     */
    private final ManagedBpp<?, ?> mbpp;

    /**
     * Package-private, so only code in this package can create the MBean for a run.
     */
    BppManager(ManagedBpp<?, ?> mbpp) {
        this.mbpp = mbpp;
    }

    @Override
    public int getPageSize() {
        return mbpp.getPagesize();
    }

    @Override
    public void setPageSize(int size) {
        mbpp.setPageSize(size);
    }

    @Override
    public int getMaxQueueSize() {
        return mbpp.getMaxQueueSize();
    }

    @Override
    public void setMaxQueueSize(int size) {
        mbpp.setMaxQueueSize(size);
    }

    @Override
    public long getInputCount() {
        return mbpp.getInputCount();
    }

    @Override
    public long getOutputCount() {
        return mbpp.getOutputCount();
    }

    @Override
    public int getCurrentQueueSize() {
        return mbpp.getCurrentQueueSize();
    }

    @Override
    public int getCurrentNonFinishedCount() {
        return mbpp.getCurrentNonFinishedCount();
    }

    @Override
    public boolean isFrozen() {
        return mbpp.isFrozen();
    }

    @Override
    public void setFrozen(boolean frozen) {
        mbpp.setFrozen(frozen);
    }

    @Override
    public void kill(boolean onlyFirst) {
        mbpp.kill(onlyFirst);
    }

    @Override
    public boolean isFirstPageDone() {
        return mbpp.isFirstPageDone();
    }

    /**
     * The first page's items are handed out as strings, not as the source objects.
     */
    @Override
    public String[] getFirstPageSources() {
        return mbpp.firstPageToStrings();
    }
}
