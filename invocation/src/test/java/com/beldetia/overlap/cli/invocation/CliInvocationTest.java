/*
 * Checks the fluent CLI invocation from the outside. It covers parsing into a main class and extra
 * classes, and parse-failure handlers. It covers usage and help flags that cut the chain short,
 * and validation with or without exception handlers. It also covers the launch environment's
 * arguments, executor, progress and verbose output, the statistics JSON file, the profile
 * JSON-lines file, and how running time is formatted. Standard output and standard error are
 * captured for every test and restored afterwards.
 */
package com.beldetia.overlap.cli.invocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.calculations.common.TimerStatistics;
import com.beldetia.overlap.cli.prof.Memstat;
import com.beldetia.overlap.cli.prof.ProfSnapshot;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CliInvocationTest {

    /**
     * The invocation reads the fields threads, stat, prof and profres by name. -h and --formats
     * are the help flags.
     */
    static class Params {
        @Parameter(names = "-h", help = true)
        boolean h;
        @Parameter(names = "--formats", help = true)
        boolean formats;
        @Parameter(names = "--threads")
        int threads;
        @Parameter(names = "--name")
        String name;
        @Parameter(names = "--stat")
        String stat;
        @Parameter(names = "--prof")
        String prof;
        /**
         * Profile samples every 10 ms unless --profres is given.
         */
        @Parameter(names = "--profres")
        int profres = 10;
        @Parameter
        List<String> words = new ArrayList<>();
    }

    /**
     * Holds an option that exists only in this extra class, to show options spread across
     * parameter classes.
     */
    static class Extra {
        @Parameter(names = "--extra")
        String extra;
    }

    /**
     * Mirrors the fields that the invocation fills by name. note is set only through whenStat.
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
        String note;
    }

    /**
     * The real streams are kept so that restoreConsole can put them back after each test.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final List<Object> seen = new ArrayList<>();

    @BeforeEach
    void captureConsole() {
        // Autoflush lets the tests read everything that was printed as soon as the launch returns.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restoreConsole() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    /**
     * Varargs helper that gives a String[] in a compact form.
     */
    private static String[] args(String... args) {
        return args;
    }

    @Test
    void parsesAndLaunches() {
        // Unnamed arguments go to words. getOriginalCliArguments gives the raw arguments, option
        // names included.
        CliInvocation.parseParameters(args("--name", "n", "a", "b"), Params.class).launch((p, env) -> {
            seen.add(p.name);
            seen.add(p.words);
            seen.add(env.getOriginalCliArguments());
            seen.add(env.getRunningTimeInMillis() >= 0);
            // A run this short formats as "0" or as whole milliseconds.
            seen.add(env.getRunningTimeInHumanReadable().matches("0|\\d+ ms"));
        });
        assertEquals(ImmutableList.of("n", ImmutableList.of("a", "b"), ImmutableList.of("--name", "n", "a", "b"), true, true), seen);
    }

    @Test
    void optionsSpreadAcrossExtraParameterClasses() {
        // Options for Params and for Extra may be mixed on one command line.
        CliInvocation.parseParameters(args("--extra", "e", "--name", "n", "w"), Params.class, Extra.class)
                .validateParameters((p, more) -> seen.add(more.getMoreParams(Extra.class)))
                .launch((p, env) -> {
                    seen.add(env.getMoreParams(Extra.class));
                    seen.add(p.name + p.words);
                    // Asking for a class that was not parsed throws an IllegalArgumentException.
                    assertThrows(IllegalArgumentException.class, () -> env.getMoreParams(Stat.class));
                });
        assertEquals("e", ((Extra) seen.get(0)).extra);
        // Validation and launch see the same Extra instance.
        assertSame(seen.get(0), seen.get(1));
        assertEquals("n[w]", seen.get(2));
    }

    @Test
    void parseFailureGoesToTheHandlerAndNothingElseRuns() {
        // "many" is not an int, so parsing fails and the exception goes only to the handler.
        // Neither validation runs, even the one after statProf, and no usage is printed.
        CliInvocation.withParameterParseExceptionHandler(seen::add)
                .parseParameters(args("--threads", "many"), Params.class)
                .usage(() -> "usage")
                .validateParameters(p -> seen.add("validated"))
                .statProf(Stat.class)
                .validateParameters(p -> seen.add("validated"))
                .launch((p, env) -> seen.add("launched"));
        assertEquals(1, seen.size());
        assertInstanceOf(ParameterException.class, seen.get(0));
        assertEquals("", out.toString());
    }

    @Test
    void usagePrintedWithHSkipsValidationAndLaunch() {
        // With -h the usage text is printed and the rest of the chain is skipped.
        CliInvocation.parseParameters(args("-h"), Params.class)
                .usage(() -> "usage text")
                .validateParameters(p -> seen.add("validated"))
                .launch((p, env) -> seen.add("launched"));
        assertEquals("usage text", out.toString().trim());
        assertEquals(ImmutableList.of(), seen);
        // Without -h the usage supplier is not printed and the launch runs.
        CliInvocation.parseParameters(args("w"), Params.class).usage(() -> "usage text").launch((p, env) -> seen.add("launched"));
        assertEquals(ImmutableList.of("launched"), seen);
    }

    @Test
    void anyHelpParameterPrintsItsTextAndSkipsTheRest() {
        // --formats is a help-type flag. Its text is built from the parsed parameters, here
        // "formats of n", and it works after statProf too.
        CliInvocation.parseParameters(args("--formats", "--name", "n"), Params.class)
                .statProf(Stat.class)
                .forAnyHelpParameter(p -> "formats of " + p.name)
                .validateParameters(p -> seen.add("validated"))
                .launch((p, env) -> seen.add("launched"));
        assertEquals("formats of n", out.toString().trim());
        assertEquals(ImmutableList.of(), seen);
    }

    @Test
    void validationFailureStopsUnlessHandled() {
        // With no handler, a validation exception comes out wrapped in an IllegalStateException,
        // with the original exception as its cause.
        final IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> CliInvocation.parseParameters(args(), Params.class).validateParameters(p -> {
                    throw new IllegalArgumentException("no words");
                }));
        assertEquals("no words", e.getCause().getMessage());
        // A matching handler takes the validation exception, and the launch still runs afterwards.
        CliInvocation.parseParameters(args(), Params.class)
                .handle(IllegalArgumentException.class, ex -> seen.add(ex.getMessage()))
                .validateParameters(p -> {
                    throw new IllegalArgumentException("no words");
                })
                .launch((p, env) -> seen.add("launched"));
        assertEquals(ImmutableList.of("no words", "launched"), seen);
    }

    @Test
    void handlerOfTheNearestSuperclassTakesTheException() {
        // A FileNotFoundException goes to the IOException handler, its nearest registered
        // superclass, and not to the Exception handler.
        CliInvocation.parseParameters(args(), Params.class)
                .handle(Exception.class, e -> seen.add("exception"))
                .handle(IOException.class, e -> seen.add("io " + e.getMessage()))
                .launch((p, env) -> {
                    throw new FileNotFoundException("f");
                });
        assertEquals(ImmutableList.of("io f"), seen);
        // An exception with no matching handler comes out wrapped in an IllegalStateException.
        final IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> CliInvocation.parseParameters(args(), Params.class)
                        .handle(IOException.class, ex -> seen.add("io"))
                        .launch((p, env) -> {
                            throw new IllegalArgumentException("unhandled");
                        }));
        assertEquals("unhandled", e.getCause().getMessage());
    }

    @Test
    void executorIsOnePoolSizedByThreadsAndShutDownAfterLaunch() {
        final List<ExecutorService> pools = new ArrayList<>();
        // Both calls return one pool with 3 core threads from --threads 3, and the pool is shut
        // down once the launch ends.
        CliInvocation.parseParameters(args("--threads", "3"), Params.class).launch((p, env) -> {
            pools.add(env.executorService());
            pools.add(env.executorService());
        });
        assertSame(pools.get(0), pools.get(1));
        assertEquals(3, ((ThreadPoolExecutor) pools.get(0)).getCorePoolSize());
        assertTrue(pools.get(0).isShutdown());
    }

    @Test
    void progressObserverReportsOnStandardError() {
        CliInvocation.parseParameters(args(), Params.class).launch((p, env) -> {
            // Progress goes to standard error in the form "name: done of total"; here that is
            // "words: 1 of 2".
            final SubProgressObserver po = env.progressObserver("words");
            po.switchToDeterminate(2);
            po.worked(1);
            po.done();
        });
        assertTrue(err.toString().contains("words: 1 of 2"), err.toString());
    }

    @Test
    void verboseWritesOnStandardError() {
        CliInvocation.parseParameters(args(), Params.class).launch((p, env) -> {
            env.verbose("plain");
            env.verboseSection("section");
        });
        // The split limit of -1 keeps the trailing empty lines, so the blank lines after the
        // section banner can be checked.
        final List<String> lines = ImmutableList.copyOf(err.toString().split("\\R", -1));
        assertEquals("plain", lines.get(0));
        // A section is three blank lines, a banner of asterisks around "* section", then two blank
        // lines. Runs of five or more asterisks are normalized so the check does not depend on the
        // banner width.
        assertEquals(ImmutableList.of("", "", "", "*****", "*", "* section", "*", "*****", "", ""),
                lines.subList(1, 11).stream().map(l -> l.replaceAll("\\*{5,}", "*****")).collect(ImmutableList.toImmutableList()));
    }

    @Test
    void statisticsFileHoldsTheRun(@TempDir Path dir) throws IOException {
        // --stat writes the statistics object as one JSON document once the launch ends.
        final String file = dir.resolve("stat.json").toString();
        CliInvocation.parseParameters(args("--stat", file, "w"), Params.class).statProf(Stat.class).launch((p, env) -> {
            final SubProgressObserver po = env.progressObserver("words", (stat, t) -> stat.progress = t);
            po.worked(1);
            po.done();
            env.whenStat(stat -> stat.note = "noted");
        });
        final JsonObject stat = JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject();
        assertEquals(ImmutableList.of("--stat", file, "w"), strings(stat.getAsJsonArray("cliArguments")));
        assertEquals(file, stat.getAsJsonObject("cliParameters").get("stat").getAsString());
        // All environment variables are recorded.
        assertEquals(System.getenv().size(), stat.getAsJsonObject("env").size());
        assertEquals(System.getProperty("java.version"), stat.getAsJsonObject("props").get("java.version").getAsString());
        // elapsedTime is stopTime minus startTime.
        assertEquals(stat.get("stopTime").getAsLong() - stat.get("startTime").getAsLong(), stat.get("elapsedTime").getAsLong());
        for (final String snapshot : ImmutableList.of("memstatInitial", "memstatFinal")) {
            // Memory snapshots are taken both before and after the run.
            assertTrue(stat.getAsJsonObject(snapshot).get("used").getAsLong() > 0);
        }
        for (final String snapshot : ImmutableList.of("profSnapshotInitial", "profSnapshotFinal")) {
            assertTrue(stat.getAsJsonObject(snapshot).get("loadedClasses").getAsInt() > 0);
        }
        // The observer's callback copied its final progress into Stat.progress, and that progress
        // counts one unit of work.
        assertEquals(1, stat.getAsJsonObject("progress").get("workDone").getAsLong());
        assertEquals("noted", stat.get("note").getAsString());

        // Without --stat, whenStat never calls its consumer.
        CliInvocation.parseParameters(args(), Params.class).statProf(Stat.class).launch((p, env) -> env.whenStat(seen::add));
        assertEquals(ImmutableList.of(), seen);
    }

    private static List<String> strings(JsonArray array) {
        final List<String> ret = new ArrayList<>();
        array.forEach(e -> ret.add(e.getAsString()));
        return ret;
    }

    @Test
    void profileSamplesTheRunAndEndsWithTheStatistics(@TempDir Path dir) throws IOException {
        // --prof writes one JSON line per sample, here every 10 ms.
        final String file = dir.resolve("prof.jsonl").toString();
        CliInvocation.parseParameters(args("--prof", file, "--profres", "10"), Params.class).statProf(Stat.class).launch((p, env) -> {
            final SubProgressObserver po = env.progressObserver("words", (stat, t) -> stat.progress = t);
            po.worked(1);
            // The 100 ms pause lets the sampler take samples while the observer is still active.
            Thread.sleep(100);
            po.done();
        });
        final List<JsonObject> lines = new ArrayList<>();
        Files.readAllLines(Path.of(file)).forEach(l -> lines.add(JsonParser.parseString(l).getAsJsonObject()));
        // The last line is the additional data, and it holds the statistics under "stat".
        final JsonObject stat = lines.remove(lines.size() - 1).getAsJsonObject("stat");
        assertEquals(1, stat.getAsJsonObject("progress").get("workDone").getAsLong());
        assertTrue(lines.stream().allMatch(l -> l.has("snapshot")));
        // the samples at the observer's start and done, and at least one taken while it ran
        assertTrue(lines.stream().filter(l -> l.has("progress")).count() >= 3, lines.toString());
        // The final sample, taken after done, no longer carries the observer's progress.
        assertFalse(lines.get(lines.size() - 1).has("progress"));
    }

    /**
     * An environment whose only real value is the running time, used to call the default
     * getRunningTimeInHumanReadable; every other method is a stub.
     */
    private static String humanReadable(long millis) {
        return new CliInvocationEnv() {
            @Override
            public <T> T getMoreParams(Class<T> paramClass) {
                return null;
            }

            @Override
            public ExecutorService executorService() {
                return null;
            }

            @Override
            public void verbose(String... messages) {
            }

            @Override
            public SubProgressObserver progressObserver(String name) {
                return null;
            }

            @Override
            public List<String> getOriginalCliArguments() {
                return null;
            }

            @Override
            public long getRunningTimeInMillis() {
                return millis;
            }
        }.getRunningTimeInHumanReadable();
    }

    @Test
    void runningTimeFormats() {
        // 0 gives "0", and values under a second stay in ms. 12345 ms rounds to "12.35 s". 125000
        // ms is 2 minutes and 5 seconds. 3725000 ms is 1 hour, 2 minutes and 5 seconds.
        assertEquals("0", humanReadable(0));
        assertEquals("750 ms", humanReadable(750));
        assertEquals("12.35 s", humanReadable(12345));
        assertEquals("2 m 5 s", humanReadable(125000));
        assertEquals("1 h 2 m 5 s", humanReadable(3725000));
    }
}
