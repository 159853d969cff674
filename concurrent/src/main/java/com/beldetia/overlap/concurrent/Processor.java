package com.beldetia.overlap.concurrent;

import java.util.Iterator;
import java.util.function.Function;

/**
 * Processes source items in batches and reports each result to the target.
 */
public interface Processor {

    /**
     * Submits batches for processing.
     *
     * @param <S> source type
     * @param <T> target type
     * @param source source objects
     * @param process the processing function
     * @param target listener for processing result objects
     * @return an OptErrorH handle
     */
    public <S, T> OptErrorH<S> process(Iterator<S> source, Function<S,T> process, ResultHandler<S,T> target);

}
