/*
 * Functional program body that CliInvocationSpec2.launch calls with the parsed parameters and an
 * environment typed by the statistics class.
 */
package com.beldetia.overlap.cli.invocation;

import com.google.common.annotations.Beta;

@FunctionalInterface
@Beta
public interface CliEntry2<PT, ST> {

    void invoke(PT param, CliInvocationEnv2<ST> env) throws Exception;
}
