/*
 * Parameters variant whose launch calls BatchedPagedProcessor.processManaged, passing an MBean
 * server and object name along with the copied settings. The checked JMX registration failures
 * from that call are rethrown as IllegalStateException, so launch keeps the parent's signature.
 */
package com.beldetia.overlap.concurrent.impl;

import com.beldetia.overlap.concurrent.BatchedPagedProcessor;
import com.beldetia.overlap.concurrent.ErrorHandler;
import com.beldetia.overlap.concurrent.ResultHandler;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.function.Function;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

final class ManagedBppParameters extends BppParameters {
	private final MBeanServer mbs;
	private final ObjectName on;

	ManagedBppParameters(BppParameters p, MBeanServer mbs, ObjectName on) {
		super(p);
		this.mbs = mbs;
		this.on = on;
	}

	/**
	 * Binds to the platform MBean server and rethrows a syntactically bad name as
	 * IllegalArgumentException, so construction fails before any work can be launched.
	 */
	public ManagedBppParameters(BppParameters p, String objectName) {
		super(p);
		try {
			this.mbs = ManagementFactory.getPlatformMBeanServer();
			this.on = new ObjectName(objectName);
		} catch (MalformedObjectNameException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	@Override
	<S, T> long launch(
			Iterator<S> source,
			Function<S, T> process,
			ErrorHandler<S> error,
			ResultHandler<S, T> target) {
		try {
			// Passes the listening-decorated executor from getLex, whereas the parent's launch
			// hands over the raw executor.
			return BatchedPagedProcessor.processManaged(
					mbs,
					on,
					getInitialPagesize(),
					getMaxQueueSize(),
					getPo(),
					getLex(),
					source,
					process,
					error,
					target);
		} catch (InstanceAlreadyExistsException iae) {
			throw new IllegalStateException(iae);
		} catch (MBeanRegistrationException mb) {
			throw new IllegalStateException(mb);
		} catch (NotCompliantMBeanException nc) {
			throw new IllegalStateException(nc);
		}
	}

}
