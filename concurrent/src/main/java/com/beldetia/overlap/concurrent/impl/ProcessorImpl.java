/*
 * Gives a one-shot fluent entry into batched processing. Process checks its arguments for null and
 * returns a builder, which can take an error handler and then launches once through the shared
 * parameters. Each processor accepts a single process call. Each builder accepts at most one error
 * handler, which must be set before launch, and one launch.
 */
package com.beldetia.overlap.concurrent.impl;

import com.beldetia.overlap.concurrent.ErrorHandler;
import com.beldetia.overlap.concurrent.ErrorHandlers;
import com.beldetia.overlap.concurrent.Launch;
import com.beldetia.overlap.concurrent.OptErrorH;
import com.beldetia.overlap.concurrent.Processor;
import com.beldetia.overlap.concurrent.ResultHandler;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.function.Function;

public class ProcessorImpl implements Processor {
	private final BppParameters params;
	private boolean processed = false;

	public ProcessorImpl(BppParameters params) {
		this.params = params;
	}

	@Override
	public <S, T> OptErrorH<S> process(Iterator<S> source,
			Function<S, T> process,
			ResultHandler<S, T> target) {
		Preconditions.checkNotNull(source);
		Preconditions.checkNotNull(process);
		Preconditions.checkNotNull(target);

		// A second process call on the same instance throws, even if the first builder was never
		// launched.
		if (processed) {
			throw new IllegalStateException();
		} else {
			processed = true;
		}
		return new OptErrorH<S>() {
			private ErrorHandler<S> error = null;
			private boolean launched = false;

			@Override
			public Launch withErrorHandler(ErrorHandler<S> error) {
				Preconditions.checkNotNull(error);
				if (this.error != null) {
					throw new IllegalStateException();
				}
				if (launched) {
					throw new IllegalStateException();
				}
				this.error = error;
				return this;
			}

			@Override
			public long launch() {
				if (launched) {
					throw new IllegalStateException();
				}
				launched = true;
				// When no handler was supplied, launch falls back to
				// ErrorHandlers.errorPropagatingHandler.
				if (error == null) {
					error = ErrorHandlers.errorPropagatingHandler();
				}
				return params.launch(source, process, error, target);
			}

			@Override
			public long launch(long totalWork) {
				// Progress switches to determinate before the launched check inside launch(), so a
				// repeated launch(totalWork) still calls switchToDeterminate before it throws.
				params.getPo().switchToDeterminate(totalWork);
				return launch();
			}
		};
	}

}
