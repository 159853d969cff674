package com.beldetia.overlap.concurrent;

/**
 * Receives each result that was processed successfully, in source order.
 */
public interface ResultHandler<S,T> {

    /**
     * Result is not null!
     * This method can change the input parameter.
     * @return work units
     */
    long result(long sourceIndex, S s, T result);
    
}
