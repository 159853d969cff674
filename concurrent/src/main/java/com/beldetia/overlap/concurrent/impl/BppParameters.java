/*
 * Holds the settings for one batched paged run (initial page size, queue bound, progress observer
 * and executor) and passes them to BatchedPagedProcessor.process when launch is called. The
 * managed methods copy these settings into a subclass whose launch goes through the JMX-managed
 * entry point instead. Callers therefore pick plain or managed processing by which object they
 * hold.
 */
package com.beldetia.overlap.concurrent.impl;

import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.overlap.concurrent.BatchedPagedProcessor;
import com.beldetia.overlap.concurrent.ErrorHandler;
import com.beldetia.overlap.concurrent.ResultHandler;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class BppParameters {
	private final int initialPagesize;
	private final int maxQueueSize;
	private final SubProgressObserver po;
	private final ExecutorService ex;

	public BppParameters(int initialPagesize, int maxQueueSize,
			SubProgressObserver po, ExecutorService ex) {
		this.initialPagesize = initialPagesize;
		this.maxQueueSize = maxQueueSize;
		this.po = po;
		this.ex = ex;
	}

	/**
	 * Copy constructor used by the managed subclass; it copies the references, so the observer and
	 * executor objects are shared with the source.
	 */
	public BppParameters(BppParameters p) {
		this.initialPagesize = p.initialPagesize;
		this.maxQueueSize = p.maxQueueSize;
		this.po = p.po;
		this.ex = p.ex;
	}

	public BppParameters managed(MBeanServer mbs, ObjectName on) {
		return new ManagedBppParameters(this, mbs, on);
	}

	/**
	 * Uses the platform MBean server, so a malformed name fails here with IllegalArgumentException
	 * rather than at launch.
	 */
	public BppParameters managed(String objectName) {
		return new ManagedBppParameters(this, objectName);
	}

	SubProgressObserver getPo() {
		return po;
	}

	public int getInitialPagesize() {
		return initialPagesize;
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public ExecutorService getEx() {
		return ex;
	}

	/**
	 * Builds a new listening decorator on every call, and each decorator delegates to the same
	 * underlying executor.
	 */
	public ListeningExecutorService getLex() {
		return MoreExecutors.listeningDecorator(ex);
	}

	<S, T> long launch(
			Iterator<S> source,
			Function<S, T> process,
			ErrorHandler<S> error,
			ResultHandler<S, T> target) {
		return BatchedPagedProcessor.process(
				initialPagesize,
				maxQueueSize,
				po,
				ex,
				source,
				process,
				error,
				target);
	}
}
