/*
 * Once the chain has stopped, every step returns this spec and calls none of its arguments. The
 * launcher, the validators, the handlers and the usage suppliers are all ignored, so nothing
 * further is printed or run.
 */
package com.beldetia.overlap.cli.invocation;

import com.google.common.base.Supplier;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The spec left after a parse failure or after help was printed: every step does nothing.
 */
final class NullCliInvocationSpecImpl<PT> implements CliInvocationSpec<PT> {

    /**
     * The handler is dropped, because no later step will throw.
     */
    @Override
    public <ET extends Exception> CliInvocationSpec<PT> handle(Class<ET> exceptionClass, Consumer<ET> handler) {
        return this;
    }

    /**
     * The usage supplier is never called, so no usage is printed.
     */
    @Override
    public CliInvocationSpec<PT> usage(Supplier<String> usageHelp) {
        return this;
    }

    @Override
    public CliInvocationSpec<PT> forAnyHelpParameter(Function<PT, String> usageHelp) {
        return this;
    }

    @Override
    public CliInvocationSpec<PT> validateParameters(Consumer<PT> paramsConsumer) {
        return this;
    }

    @Override
    public CliInvocationSpec<PT> validateParameters(BiConsumer<PT, MoreParams> paramsConsumer) {
        return this;
    }

    /**
     * Moving to the statistics stage gives the inert variant, so a stopped chain stays stopped.
     * The statistics class is ignored.
     */
    @Override
    public <ST> CliInvocationSpec2<PT, ST> statProf(Class<ST> statClass) {
        return new NullCliInvocationSpec2Impl<>();
    }

    @Override
    public void launch(CliEntry<PT> launcher) {
        // nothing to launch
    }
}
