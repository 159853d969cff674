package com.beldetia.overlap.concurrent;

/**
 * Called for each source item whose processing threw or returned null.
 */
public interface ErrorHandler<S> {

    /**
     * This method can change the input parameter.
     * @return work units
     */
    long error(long sourceIndex, S s, Throwable problem);
}
