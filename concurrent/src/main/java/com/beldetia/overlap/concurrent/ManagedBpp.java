/*
 * Runs the paged pipeline whose page size, queue limit, freeze flag and queued pages other threads
 * can change while it runs. The driving thread in process() submits pages and fetches finished
 * heads. All state is guarded by this object's monitor, and fetch() waits on that monitor.
 * Wake-ups come from the setters, from kill(), and from a Poker callback on the head future that
 * calls notifyAll when the future completes. resultsQueue and sourcesAssociated stay aligned, one
 * page per future, in the same order.
 */
package com.beldetia.overlap.concurrent;

import beldetia.license.LicenseHandler;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Deque;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

class ManagedBpp<S, T> {
    private int pagesize;
    private int maxQueueSize;
    /**
     * Both counters count items, not pages: items submitted and items handed back by fetch().
     */
    private long inputCount = 0L;
    private long outputCount = 0L;
    private boolean frozen = false;
    private ListeningExecutorService ex;
    private Deque<ListenableFuture<ProcessPage<S, T>>> resultsQueue = new LinkedList<>();
    /**
     * Keeps the submitted pages so that kill() can build failed replacements from their sources
     * even after their futures are cancelled.
     */
    private Queue<ProcessPage<S, T>> sourcesAssociated = new LinkedList<>();

    private final Poker<ProcessPage<S, T>> poker = new Poker<>();

    ManagedBpp(int pagesize, int maxQueueSize, ListeningExecutorService ex) {
        LicenseHandler.getInstance().checkLicense("MadFast");
        this.pagesize = pagesize;
        this.maxQueueSize = maxQueueSize;
        this.ex = ex;
    }

    synchronized boolean isEmpty() {
        return this.resultsQueue.isEmpty();
    }

    synchronized int getPagesize() {
        return pagesize;
    }

    synchronized void setPageSize(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("Illegal pagesize: " + size);
        }
        pagesize = size;
    }

    synchronized long getInputCount() {
        return inputCount;
    }

    synchronized long getOutputCount() {
        return outputCount;
    }

    synchronized int getMaxQueueSize() {
        return maxQueueSize;
    }

    synchronized void setMaxQueueSize(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("Illegal max queue size: " + size);
        }
        maxQueueSize = size;
        // A fetch() blocked on the old limit rechecks it. For example, raising the limit from 2 to
        // 4 lets it return null so that more pages get submitted.
        notifyAll();
    }

    synchronized int getCurrentQueueSize() {
        return resultsQueue.size();
    }

    synchronized int getCurrentNonFinishedCount() {
        int ret = 0;
        for (ListenableFuture<?> f : resultsQueue) {
            if (!f.isDone()) ret++;
        }
        return ret;
    }

    synchronized String[] firstPageToStrings() {
        if (resultsQueue.isEmpty()) return new String[] {"*** QUEUE IS EMPTY ***"};
        return sourcesAssociated.element().getSourcesAsStrings();
    }

    synchronized void setFrozen(boolean frozen) {
        this.frozen = frozen;
        // Only unfreezing notifies, because freezing only makes waiters keep waiting.
        if (!this.frozen) notifyAll();
    }

    synchronized boolean isFrozen() {
        return frozen;
    }

    synchronized void kill(boolean onlyFirst) {
        // onlyFirst cancels the head with interruption and puts an already completed failed page
        // in its place. The next fetch() then returns at once, and the error handler sees a "Page
        // aborted" cancellation for each of that page's items.
        if (resultsQueue.isEmpty()) throw new NoSuchElementException();
        if (onlyFirst) {
            resultsQueue.removeFirst().cancel(true);
            resultsQueue.addFirst(Futures.immediateFuture(sourcesAssociated.element().createFailedPage()));
        } else {
            for (ListenableFuture<?> f : resultsQueue) {
                f.cancel(true);
            }
            resultsQueue.clear();
            for (ProcessPage<S,T> p : sourcesAssociated) {
                resultsQueue.add(Futures.immediateFuture(p.createFailedPage()));
            }
        }
        notifyAll();
    }

    synchronized boolean isFirstPageDone() {
        // Throws NoSuchElementException when the queue is empty.
        return this.resultsQueue.element().isDone();
    }
    
    synchronized void submit(final ProcessPage<S,T> page) {
        inputCount += page.getSourcesCount();
        this.resultsQueue.add(ex.submit(page));
        this.sourcesAssociated.add(page);
    }
    
    /**
     * Returns the head page if it is done. Otherwise it returns null, meaning the caller should
     * submit more or that the queue is empty. It blocks only while frozen, when nothing more will
     * be submitted, or when the queue has reached maxQueueSize. wait() releases the monitor fully
     * even though process() also holds it, so setters and kill() can run meanwhile.
     */
    synchronized ProcessPage<S,T> fetch(boolean moreToSubmit) {
        try {
            if (resultsQueue.isEmpty()) {
				while (frozen) wait();
				return null;
            }
            ListenableFuture<ProcessPage<S,T>> next = resultsQueue.element();
            if (next.isDone()) { // just return what we have
                resultsQueue.remove();
                sourcesAssociated.remove();
                ProcessPage<S,T> ret = next.get();
                outputCount += ret.getSourcesCount();
                return ret;
            } else {
                if (frozen || !moreToSubmit || resultsQueue.size()>=maxQueueSize) {
                    // The callback wakes the wait below when the head completes, whether it
                    // succeeds or fails.
                    Futures.addCallback(next, poker, MoreExecutors.directExecutor());
                    for (;;) { // we must block
                        if (next.isDone()) {
                            resultsQueue.remove();
                            sourcesAssociated.remove();
                            ProcessPage<S,T> ret = next.get();
                            outputCount += ret.getSourcesCount();
                            return ret;
                        } else {
                            if (frozen || !moreToSubmit || resultsQueue.size()>=maxQueueSize) {
                                wait();
                                // kill() may have replaced the head with a failed page, so the new
                                // head gets its own callback.
                                if (next != resultsQueue.element()) {
                                    next = resultsQueue.element();
                                    Futures.addCallback(next, poker, MoreExecutors.directExecutor());
                                } // else spurious wakeup or this thread's poker had fired
                            } else {
                                return null;
                            }
                        }
                    }
                } else {
                    return null;
                }
            }
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            throw new CancellationException();
        }
    }

    long process(final BppFrontend<S,T> frontend) {
        // Page size is reread under the lock after each fetch, so a change applies to the next
        // page cut.
        int lastPagesize = getPagesize();
        long totalWorkReported = 0;
        for (;;) {
            if (frontend.hasNext()) {
                ProcessPage<S, T> page = frontend.nextPage(lastPagesize);
                submit(page);
            } else {
                if (this.isEmpty()) break;
            }
            // Read once per outer pass. When it is false, fetch() blocks for the head instead of
            // returning null, so the remaining pages drain in order.
            boolean frontendHasNext = frontend.hasNext();
            for (;;) {
                final ProcessPage<S, T> nextResult;
                synchronized (this) {
                    nextResult = fetch(frontendHasNext);
                    lastPagesize = getPagesize();
                }
                if (nextResult == null) break;
                // Handlers run outside the monitor, so setters and kill() are not held up while
                // results are reported.
                totalWorkReported += frontend.processResult(nextResult);
            }
        }
        return totalWorkReported;
    }

    /**
     * Runs on the completing thread through directExecutor and only wakes waiters. fetch() itself
     * inspects isDone() to decide what to do.
     */
    class Poker<V> implements FutureCallback<V> {

        void poke() {
            synchronized (ManagedBpp.this) {
                ManagedBpp.this.notifyAll();
            }
        }

        @Override
        public void onSuccess(V result) {
            poke();
        }

        @Override
        public void onFailure(Throwable t) {
            poke();
        }
    }
}
