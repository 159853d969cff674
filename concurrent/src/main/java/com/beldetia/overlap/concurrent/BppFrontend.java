/*
 * Cuts the source iterator into pages of consecutive items, each tagged with the running index of
 * its first item. When a page is finished, it hands the page's results to the error and result
 * handlers and feeds the returned work units to the progress observer. Both processors drive it
 * from one thread, and nextIndex is its only changing state.
 */
package com.beldetia.overlap.concurrent;

import beldetia.license.LicenseHandler;

import com.beldetia.calculations.common.SubProgressObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;
import java.util.function.Function;

class BppFrontend<S, T> {
    private final Iterator<S> source;
    private long nextIndex = 0L;

    private final Function<S, T> process;
    private final ErrorHandler<S> error;
    private final ResultHandler<S, T> target;
    private final SubProgressObserver po;

    BppFrontend(final SubProgressObserver po,
                final Iterator<S> source,
                final Function<S, T> process,
                final ErrorHandler<S> error,
                final ResultHandler<S, T> target) {
        LicenseHandler.getInstance().checkLicense("MadFast");
        this.source = source;
        this.process = process;
        this.error = error;
        this.target = target;
        this.po = po;
    }

    ProcessPage<S, T> nextPage(final int pagesize) {
        // Callers must check hasNext() first. Example: nextIndex 10, pagesize 4 and two items left
        // give a page starting at 10 with two items, leaving nextIndex at 12. A pagesize of 0
        // gives an empty list, which ProcessPage rejects.
        if (!source.hasNext()) {
            throw new NoSuchElementException();
        }
        final long firstIndex = nextIndex;
        final List<S> nextBatch = new ArrayList<>(pagesize);
        for (int i = 0; i < pagesize; i++) {
            if (source.hasNext()) {
                nextBatch.add(source.next());
                nextIndex++;
            } else {
                break;
            }
        }
        return new ProcessPage<>(firstIndex, nextBatch, process);
    }

    long processResult(final ProcessPage<S,T> result) {
        final long w = result.reportResults(error, target);
        // Work is recorded before the cancellation check, so a page whose handlers already ran is
        // counted even when cancellation follows.
        po.worked(w);
        if (po.isCancelled()) {
            throw new CancellationException();
        }
        return w;
    }

    boolean hasNext() {
        return source.hasNext();
    }

}
