package com.beldetia.overlap.concurrent;

/**
 * A launch whose error handler may be set first; without one, the first failed item stops the run.
 */
public interface OptErrorH<S> extends Launch {

    /**
     * Allowed once per launch; a second call throws IllegalStateException.
     */
    Launch withErrorHandler(ErrorHandler<S> error);
}
