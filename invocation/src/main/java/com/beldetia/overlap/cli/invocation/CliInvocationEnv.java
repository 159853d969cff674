package com.beldetia.overlap.cli.invocation;

import com.beldetia.calculations.common.SubProgressObserver;
import com.google.common.annotations.Beta;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Available methods in a runnable app after validation of program arguments
 * (see @link {@link CliInvocation}).
 */
@Beta
public interface CliInvocationEnv extends MoreParams {

    /**
     * Multithreaded execution service if requested type parameters are set.
     */
    ExecutorService executorService();

    /**
     * Writes text to standard error.
     */
    void verbose(String... messages);

    /**
     * Frames the messages in a star box, preceded by three blank lines and followed by two, to
     * stand out in stderr output.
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
    SubProgressObserver progressObserver(final String name);

    /**
     * Returns original arguments which were passed to main().
     */
    List<String> getOriginalCliArguments();

    /**
     * Returns known running time in millisec.
     */
    long getRunningTimeInMillis();

    /**
     * Under one second gives milliseconds, under a minute gives seconds with two decimals,
     * otherwise whole units. For example 750 gives "750 ms", 12345 gives "12.35 s", 3725000 gives
     * "1 h 2 m 5 s", and 125000 gives "2 m 5 s".
     */
    default String getRunningTimeInHumanReadable() {
        final long t = getRunningTimeInMillis();
        if (t == 0) {
            return "0";
        }
        if (t < 1000) {
            return t + " ms";
        }
        // 60e3 is a double, so t is widened for the comparison; the result is still exact for any
        // realistic duration.
        if (t < 60e3) {
            return String.format(Locale.US, "%.2f s", t / 1e3);
        }
        // Truncating to whole seconds drops the sub-second part in the longer formats.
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
