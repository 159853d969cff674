/*
 * Supplies an ErrorHandler that rethrows each failure as IllegalStateException naming the source
 * index and item, with the cause attached.
 */
package com.beldetia.overlap.concurrent;

public final class ErrorHandlers {
    

    private ErrorHandlers() {

    }

    public static <S> ErrorHandler<S> errorPropagatingHandler() {
        return new ErrorHandler<S>() {

            @Override
            public long error(long sourceIndex, S s, Throwable t) {
                throw new IllegalStateException("At source " + sourceIndex + " (" + s.toString() + "): " + t.getMessage(), t);
            }
        };
    }
}
