/*
 * Functional program body that CliInvocationSpec.launch calls with the parsed main parameter
 * object and its environment.
 */
package com.beldetia.overlap.cli.invocation;

@FunctionalInterface
public interface CliEntry<PT> {

    void invoke(PT param, CliInvocationEnv env) throws Exception;
}
