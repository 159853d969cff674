/*
 * Holds a page of consecutive source items together with the global index of the first item. As a
 * Callable, it applies the function to each item on a worker thread and stores either the result
 * or the exception for that item. reportResults then passes the items in order to the result or
 * error handler and sums the work units they return. The second constructor builds a page that has
 * already failed, with every item carrying a "Page aborted" cancellation.
 */
package com.beldetia.overlap.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.function.Function;

class ProcessPage<S, T> implements Callable<ProcessPage<S, T>> {

    private final long firstSourceIndex;
    private final List<S> sources;
    private final List<T> results;
    /**
     * results has one entry per source, with null marking a failure. problems holds only the
     * failures, in order. Example: results [a, null, c, null] pairs item 1 with problems[0] and
     * item 3 with problems[1].
     */
    private final List<Throwable> problems;
    private final Function<S, T> process;

    ProcessPage(long firstSourceIndex, List<S> sources, Function<S, T> process) {
        if (sources.isEmpty()) {
            throw new IllegalArgumentException("Empty sources not allowed");
        }
        this.firstSourceIndex = firstSourceIndex;
        this.sources = sources;
        this.process = process;
        this.results = new ArrayList<>(sources.size());
        this.problems = new ArrayList<>();
    }

    ProcessPage(long firstSourceIndex, List<S> sources) {
        if (sources.isEmpty()) {
            throw new IllegalArgumentException("Empty sources not allowed");
        }
        this.firstSourceIndex = firstSourceIndex;
        this.sources = sources;
        // This page is never meant to run: call() would throw first, because results is already
        // filled.
        this.process = input -> {
            throw new UnsupportedOperationException();
        };
        this.results = new ArrayList<>(sources.size());
        this.problems = new ArrayList<>(sources.size());
        final Exception e = new CancellationException("Page aborted");
        for (int i = 0; i < sources.size(); i++) {
            results.add(null);
            problems.add(e);
        }
    }

    @Override
    public ProcessPage<S, T> call() throws Exception {
        // call() runs once, from an empty results list.
        if (!results.isEmpty()) throw new IllegalStateException();
        for (S s : sources) {
            try {
                T r = process.apply(s);
                // A null result counts as a failure, because ResultHandler receives only non-null
                // results.
                if (r == null) {
                    throw new IllegalStateException();
                }
                results.add(r);
            } catch (RuntimeException e) {
                results.add(null);
                problems.add(e);
            }

        }
        return this;
    }

    ProcessPage<S, T> createFailedPage() {
        return new ProcessPage<>(firstSourceIndex, sources);
    }

    int getSourcesCount() {
        return sources.size();
    }

    String[] getSourcesAsStrings() {
        final String[] ret = new String[sources.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = sources.get(i).toString();
        }
        return ret;
    }

    long reportResults(ErrorHandler<S> processError, ResultHandler<S, T> target) {
        // Results can be reported only after call() has finished, or for a failed page.
        if (results.size() != sources.size()) {
            throw new IllegalStateException();
        }
        long totalWorkUnits = 0L;
        int nextErrorIndex = 0;
        for (int i = 0; i < results.size(); i++) {
            final T r = results.get(i);
            final S s = sources.get(i);
            if (r == null) {
                // Example: with firstSourceIndex 10, i = 2 reports source index 12.
                totalWorkUnits += processError.error(firstSourceIndex + i, s, problems.get(nextErrorIndex++));
            } else {
                totalWorkUnits += target.result(firstSourceIndex + i, s, r);
            }
        }
        return totalWorkUnits;
    }
}
