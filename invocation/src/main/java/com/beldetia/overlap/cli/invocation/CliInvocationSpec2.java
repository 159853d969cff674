/*
 * The same fluent steps as CliInvocationSpec, but carrying a statistics type ST. launch takes a
 * CliEntry2, whose environment exposes whenStat and a progressObserver that can store timer
 * results into the ST object.
 */
package com.beldetia.overlap.cli.invocation;

import com.google.common.base.Supplier;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public interface CliInvocationSpec2<PT, ST> {

    <ET extends Exception> CliInvocationSpec2<PT, ST> handle(Class<ET> exceptionClass, Consumer<ET> handler);

    CliInvocationSpec2<PT, ST> usage(Supplier<String> usageHelp);

    CliInvocationSpec2<PT, ST> forAnyHelpParameter(Function<PT, String> usageHelp);

    CliInvocationSpec2<PT, ST> validateParameters(Consumer<PT> paramsConsumer);

    CliInvocationSpec2<PT, ST> validateParameters(BiConsumer<PT, MoreParams> paramsConsumer);

    void launch(CliEntry2<PT, ST> launcher);
}
