package com.beldetia.overlap.cli.invocation;

import com.google.common.annotations.Beta;
import com.google.common.base.Supplier;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/** Specification for the CliInvocation steps fluent model. */
@Beta
public interface CliInvocationSpec<PT> {

    /**
     * An exception can be handler up to its superclass. If exception instances
     * are not handled an IllegalStateException is thrown.
     */
    <ET extends Exception> CliInvocationSpec<PT> handle(Class<ET> exceptionClass, Consumer<ET> handler);

    /**
     * If "-h" is set true an informative text is printed and no parameter check
     * be performed.
     */
    CliInvocationSpec<PT> usage(Supplier<String> usageHelp);

    /**
     * If any "Help" set to <code>true</code> in the parament object an
     * informative text is printed and no parameter check be performed.
     */
    CliInvocationSpec<PT> forAnyHelpParameter(Function<PT, String> usageHelp);

    /**
     * Throws an IllegalStateException if requested parameters are not in the
     * right state.
     */
    CliInvocationSpec<PT> validateParameters(Consumer<PT> paramsConsumer);

    /**
     * Throws an IllegalStateException if requested parameters are not in the
     * right state.
     *
     * @param paramsConsumer first parameter is the main parameter, others are
     *                       additional parameters
     */
    CliInvocationSpec<PT> validateParameters(BiConsumer<PT, MoreParams> paramsConsumer);

    <ST> CliInvocationSpec2<PT, ST> statProf(Class<ST> statClass);

    /**
     * Runs the program entry. By default main parameters are available through
     * CliInvocationEnv interface methods.
     */
    void launch(CliEntry<PT> launcher);

}
