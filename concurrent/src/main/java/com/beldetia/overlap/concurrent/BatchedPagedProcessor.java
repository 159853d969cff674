/*
 * Runs a function over every item of an iterator on an executor, one page of items per task, and
 * reports each page's results in source order on the calling thread. process() keeps a FIFO of
 * page futures. On each pass it submits at most one new page, then takes the oldest future once
 * the queue is full, the head has finished or the source is exhausted. processManaged() hands the
 * same work to ManagedBpp after registering a BppManager built on it as an MBean. Both return the
 * summed work units the handlers report.
 */
package com.beldetia.overlap.concurrent;

import beldetia.license.LicenseHandler;

import com.beldetia.calculations.common.SubProgressObserver;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public final class BatchedPagedProcessor {

    private BatchedPagedProcessor() {
    }
    
    /**
     * Processes sequentially without ever freezing.
     *
     * @return total work reported
     */
    public static <S,T> long process(final int pagesize,
            final int maxQueueSize,
            final SubProgressObserver po,
            final ExecutorService ex,
            final Iterator<S> source,
            final Function<S, T> process,
            final ErrorHandler<S> error,
            final ResultHandler<S, T> target) {
        LicenseHandler.getInstance().checkLicense("MadFast");
        final BppFrontend<S,T> frontend = new BppFrontend<>(po, source, process, error, target);
        // Futures are taken only from the head, so pages are reported in the order they were cut
        // even when later pages finish first.
        final Queue<Future<ProcessPage<S, T>>> resultsQueue = new LinkedList<>();
        long totalWorkReported = 0;
        try {
            while (true) {
                if (frontend.hasNext()) {
                    final ProcessPage<S, T> page = frontend.nextPage(pagesize);
                    resultsQueue.add(ex.submit(page));
                }
                if (resultsQueue.isEmpty()) {
                    break;
                }
                // Example: with maxQueueSize 3 and a slow head page, three pages are submitted
                // before get() blocks. Once the source is exhausted, one remaining page is drained
                // per pass until the queue empties and the check above breaks the loop.
                if (resultsQueue.size() >= maxQueueSize || resultsQueue.element().isDone() || !source.hasNext()) {
                    try {
                        final ProcessPage<S, T> page = resultsQueue.remove().get();
                        totalWorkReported += frontend.processResult(page);
                    } catch (ExecutionException e) {
                        throw new IllegalStateException(e);
                    } catch (InterruptedException e) {
                        throw new CancellationException();
                    }
                }
            }
        } finally {
            // Reached on normal completion, on cancellation and on any exception alike.
            po.done();
        }
        return totalWorkReported;
    }

    public static <S,T> long processManaged(final MBeanServer mbs,
            final ObjectName on,
            final int pagesize,
            final int maxQueueSize,
            final SubProgressObserver po,
            final ListeningExecutorService ex,
            final Iterator<S> source,
            final Function<S, T> process,
            final ErrorHandler<S> error,
            final ResultHandler<S, T> target) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
        LicenseHandler.getInstance().checkLicense("MadFast");
        final BppFrontend<S,T> frontend = new BppFrontend<>(po, source, process, error, target);
        final ManagedBpp<S,T> mbpp = new ManagedBpp<>(pagesize, maxQueueSize, ex);
        final BppManager mb = new BppManager(mbpp);
        // Registration happens before the try, so if it throws, po.done() is not called.
        mbs.registerMBean(mb, on);
        try {
            return mbpp.process(frontend);
        } finally {
            po.done();
        }
    }
}
