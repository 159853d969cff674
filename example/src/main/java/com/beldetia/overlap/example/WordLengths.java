/*
 * Command-line example that reads a list of words and options and refuses an empty list. It
 * collects run statistics and a profile when the --stat or --prof options ask for them. The words
 * go through ProcessorImpl in pages on the invocation's executor. The result callback prints each
 * word's length and returns 1, so the launch's total is the number of words measured. That total
 * is printed and also stored in the statistics.
 */
package com.beldetia.overlap.example;

import com.beldetia.calculations.common.TimerStatistics;
import com.beldetia.overlap.cli.invocation.CliInvocation;
import com.beldetia.overlap.cli.prof.Memstat;
import com.beldetia.overlap.cli.prof.ProfSnapshot;
import com.beldetia.overlap.concurrent.impl.BppParameters;
import com.beldetia.overlap.concurrent.impl.ProcessorImpl;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Example program: measures the length of each word given, in pages on the launch's executor.
 */
public final class WordLengths {

    /**
     * The invocation code reads these fields by name: "-h" for help, "threads" for the pool size,
     * and "stat", "prof" and "profres" for the statistics and the profile.
     */
    static class Params {
        @Parameter(names = "-h", help = true, description = "Prints this help")
        boolean h;
        @Parameter(names = "--threads", description = "Threads of the pool; 0 for one per processor")
        int threads;
        @Parameter(names = "--stat", description = "JSON file for the statistics of the run")
        String stat;
        @Parameter(names = "--prof", description = "File for the VM profile, a JSON line a sample")
        String prof;
        @Parameter(names = "--profres", description = "Milliseconds between two profile samples")
        int profres = 100;
        @Parameter(names = "--pagesize", description = "Words in one page")
        int pagesize = 2;
        @Parameter(description = "words")
        List<String> words = new ArrayList<>();
    }

    /**
     * The invocation fills these fields by name when statistics are collected; wordsMeasured is
     * the only field set by this program.
     */
    static class Stat {
        String[] cliArguments;
        Params cliParameters;
        Map<String, String> env;
        Map<String, String> props;
        long startTime;
        long stopTime;
        long elapsedTime;
        Memstat memstatInitial;
        Memstat memstatFinal;
        ProfSnapshot profSnapshotInitial;
        ProfSnapshot profSnapshotFinal;
        TimerStatistics progress;
        long wordsMeasured;
    }

    /**
     * Only static methods are used, so no instance is needed.
     */
    private WordLengths() {
    }

    /**
     * The chain runs in order: parse, usage on -h, the non-empty check, statistics and profile,
     * the handler for IllegalStateException, then the launch. A parse failure only prints its
     * message and stops the chain.
     */
    public static void main(String[] args) {
        CliInvocation.withParameterParseExceptionHandler(e -> System.err.println(e.getMessage()))
                .parseParameters(args, Params.class)
                .usage(WordLengths::usage)
                .validateParameters(p -> Preconditions.checkArgument(!p.words.isEmpty(), "Give at least one word."))
                .statProf(Stat.class)
                .handle(IllegalStateException.class, e -> System.err.println("Processing stopped: " + e.getMessage()))
                .launch((p, env) -> {
                    env.verboseSection("Measures the length of " + p.words.size() + " words, " + p.pagesize + " words a page.");
                    // The observer copies its progress into Stat.progress, and the pool is the
                    // shared executor, which is sized by --threads.
                    final BppParameters params = new BppParameters(p.pagesize, 4,
                            env.progressObserver("words", (stat, progress) -> stat.progress = progress),
                            env.executorService());
                    // Each word's callback returns 1, so the sum, for example 3 for "a bb ccc", is
                    // the word count.
                    final long total = new ProcessorImpl(params)
                            .process(p.words.iterator(), String::length, (i, word, length) -> {
                                env.verbose(word + ": " + length);
                                return 1;
                            })
                            .launch(p.words.size());
                    env.verbose("Words measured: " + total + " in " + env.getRunningTimeInHumanReadable());
                    // Runs only when statistics are collected, that is when --stat was given.
                    env.whenStat(stat -> stat.wordsMeasured = total);
                });
    }

    /**
     * The usage text is built from a fresh Params, so it shows the defaults, such as profres 100
     * and pagesize 2.
     */
    private static String usage() {
        final StringBuilder sb = new StringBuilder();
        JCommander.newBuilder().addObject(new Params()).programName("WordLengths").build().usage(sb);
        return sb.toString();
    }
}
