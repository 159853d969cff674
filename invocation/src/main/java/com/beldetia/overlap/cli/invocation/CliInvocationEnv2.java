package com.beldetia.overlap.cli.invocation;

import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.calculations.common.TimerStatistics;
import com.google.common.annotations.Beta;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Available methods in a runnable app after validation of program arguments
 * (see @link {@link CliInvocation}).
 */
@Beta
public interface CliInvocationEnv2<ST> extends MoreParams {

    /**
     * Multithreaded execution service if requested type parameters are set.
     */
    ExecutorService executorService();

    /**
     * Writes text to standard error.
     */
    void verbose(String... messages);

    /**
     * Same framed layout as CliInvocationEnv.verboseSection.
     */
    default void verboseSection(String... messages) {
        verbose("", "", "");
        verbose("*********************************************************************************");
        verbose("*");
        for (String s : messages) {
            verbose("* " + s);
        }
        verbose("*");
        verbose("*********************************************************************************");
        verbose("", "");
    }

    /**
     * Returns a SubProgressObserver based on multiple command line options.
     */
    SubProgressObserver progressObserver(final String name, BiConsumer<ST, TimerStatistics> storeStat);

    /**
     * Returns original arguments which were passed to main().
     */
    List<String> getOriginalCliArguments();

    /**
     * The consumer runs only when a statistics object exists, which happens only when a stat or
     * prof file was requested; otherwise it is silently skipped.
     */
    void whenStat(Consumer<ST> stat);

    /**
     * Returns known running time in millisec.
     */
    long getRunningTimeInMillis();

    /**
     * Same formatting as CliInvocationEnv, for example 90000 ms gives "1 m 30 s".
     */
    default String getRunningTimeInHumanReadable() {
        final long t = getRunningTimeInMillis();
        if (t == 0) {
            return "0";
        }
        if (t < 1000) {
            return t + " ms";
        }
        if (t < 60e3) {
            return String.format(Locale.US, "%.2f s", t / 1e3);
        }
        long s = t / 1000;
        final long h = s / 3600;
        s -= h * 3600;
        final long m = s / 60;
        s -= m * 60;
        if (h > 0) {
            return h + " h " + m + " m " + s + " s";
        }
        return m + " m " + s + " s";
    }
}
