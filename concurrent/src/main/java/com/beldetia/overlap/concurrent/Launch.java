/*
 * Declares launch, with and without a timeout, each returning a long.
 */
package com.beldetia.overlap.concurrent;

public interface Launch {

    long launch();

    long launch(long timeout);

}
