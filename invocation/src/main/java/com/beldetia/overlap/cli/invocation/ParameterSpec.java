package com.beldetia.overlap.cli.invocation;

/**
 * First step of the fluent model when parse failures go to a handler.
 */
public interface ParameterSpec {

    <T> CliInvocationSpec<T> parseParameters(String[] args, Class<T> paramClass);

    <T> CliInvocationSpec<T> parseParameters(String[] args, Class<T> paramClass, Class<?>... moreParamClasses);
}
