/*
 * Static entry points that start the fluent invocation chain. Arguments are parsed at once, when
 * the CliInvocationSpecImpl is constructed, so parse errors come out of parseParameters itself
 * rather than out of a later step. withParameterParseExceptionHandler wraps both parse variants.
 * It passes any such exception to a caller-supplied consumer and returns a
 * NullCliInvocationSpecImpl instead of throwing.
 */
package com.beldetia.overlap.cli.invocation;

import com.google.common.annotations.Beta;

import java.util.function.Consumer;

/**
 * Util for commandline utilitites.
 *
 */
@Beta
public final class CliInvocation {

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private CliInvocation() {
    }

    public static ParameterSpec withParameterParseExceptionHandler(Consumer<Exception> handler) {
        return new ParameterSpec() {

            @Override
            public <T> CliInvocationSpec<T> parseParameters(String[] args, Class<T> paramClass) {
                try {
                    return CliInvocation.parseParameters(args, paramClass);
                } catch (Exception e) {
                    // Receives the parse failure, for example a JCommander exception for an
                    // unknown option, before the fallback spec is returned.
                    handler.accept(e);
                    return new NullCliInvocationSpecImpl<>();
                }
            }

            @Override
            public <T> CliInvocationSpec<T> parseParameters(String[] args, Class<T> paramClass, Class<?>... moreParamClasses) {
                try {
                    return CliInvocation.parseParameters(args, paramClass, moreParamClasses);
                } catch (Exception e) {
                    handler.accept(e);
                    return new NullCliInvocationSpecImpl<>();
                }
            }
        };
    }

    /**
     * First step is to parse parameters.
     */
    public static <T> CliInvocationSpec<T> parseParameters(String[] args, Class<T> paramClass) {
        // Parsing runs inside this constructor, so a malformed argument throws here.
        return new CliInvocationSpecImpl<>(args, paramClass);
    }

    /**
     * First step is to parse parameters.
     */
    public static <T> CliInvocationSpec<T> parseParameters(String[] args, Class<T> paramClass, Class<?>... moreParamClasses) {
        // The extra classes are parsed from the same args array, and their instances are reachable
        // later through getMoreParams.
        return new CliInvocationSpecImpl<>(args, paramClass, moreParamClasses);
    }
}
