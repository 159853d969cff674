/*
 * An inert statistics-stage spec: every step returns this same object without running anything, so
 * a chain that stopped after a parse failure or after help can still go on being written without
 * effect.
 */
package com.beldetia.overlap.cli.invocation;

import com.google.common.base.Supplier;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Same as NullCliInvocationSpecImpl for the statistics variant: no statistics, no profile, no
 * launch.
 */
final class NullCliInvocationSpec2Impl<PT, ST> implements CliInvocationSpec2<PT, ST> {

    /**
     * The handler is dropped and never stored, because nothing will run that could throw.
     */
    @Override
    public <ET extends Exception> CliInvocationSpec2<PT, ST> handle(Class<ET> exceptionClass, Consumer<ET> handler) {
        return this;
    }

    @Override
    public CliInvocationSpec2<PT, ST> usage(Supplier<String> usageHelp) {
        return this;
    }

    /**
     * Help text is never printed here, because the run already stopped.
     */
    @Override
    public CliInvocationSpec2<PT, ST> forAnyHelpParameter(Function<PT, String> usageHelp) {
        return this;
    }

    @Override
    public CliInvocationSpec2<PT, ST> validateParameters(Consumer<PT> paramsConsumer) {
        return this;
    }

    /**
     * The validation consumer is never called.
     */
    @Override
    public CliInvocationSpec2<PT, ST> validateParameters(BiConsumer<PT, MoreParams> paramsConsumer) {
        return this;
    }

    @Override
    public void launch(CliEntry2<PT, ST> launcher) {
        // nothing to launch
    }
}
