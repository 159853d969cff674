package com.beldetia.overlap.cli.invocation;

/**
 * Gives the parsed objects of the extra parameter classes.
 */
public interface MoreParams {

    /**
     * Throws an IllegalArgumentException if no object of that class was parsed.
     */
    <T> T getMoreParams(Class<T> paramClass) throws IllegalArgumentException;
}
