/*
 * Runs the program like CliInvocationSpecImpl, but adds statistics collection and VM profiling. It
 * is built by statProf from already parsed parameters. The constructor reads the "stat", "prof",
 * "statGcFinal", "statGcInitial" and "profres" values from the parameter object. When a stat or
 * prof location is set, it creates and pre-fills an ST instance. When a prof location is set, it
 * starts a Prof writer immediately. launch runs the entry and then, in its finally block, shuts
 * down the executor, fills in the final stat fields, writes the stat object as JSON, attaches it
 * to the profiler and closes the profiler. The help paths and unhandled validation failures also
 * close the profiler, because launch will not run after them.
 */
package com.beldetia.overlap.cli.invocation;

import com.beldetia.calculations.common.ConsolePO;
import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.calculations.common.TimerStatistics;
import com.beldetia.calculations.util.CmdlineUtils;
import com.beldetia.overlap.cli.prof.Memstat;
import com.beldetia.overlap.cli.prof.Prof;
import com.beldetia.overlap.cli.prof.ProfSnapshot;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

final class CliInvocationSpec2Impl<PT, ST> implements CliInvocationSpec2<PT, ST> {

    private final String[] args;
    private final PT param;
    /**
     * Parsed parameter objects, with the main parameter object at index 0. getMoreParams looks up
     * entries in it by class.
     */
    private List<?> moreParams;
    /**
     * Non-null only when a stat or prof location was given.
     */
    private final ST statOrNull;
    private final Prof profOrNull;
    private final String statFileOrNull;
    private final String profFileOrNull;
    private final boolean statGcFinal;
    private final boolean statGcInitial;
    private final long startTime;
    private final PrintStream err = CmdlineUtils.getErr();
    /**
     * Created lazily by the env's executorService(), and both read and written under this
     * instance's monitor.
     */
    private ExecutorService executorService = null;
    /**
     * Null until the first handle call; while it is null, every exception from validation or
     * launch is rethrown wrapped.
     */
    private EHandler exceptionHandler = null;


    /**
     * startTime is taken here, so running and elapsed times are measured from statProf, not from
     * the earlier parse step.
     */
    CliInvocationSpec2Impl(String[] args, PT param, List<?> moreParams, Class<ST> statClass) {
        this.param = param;
        this.args = args;
        this.moreParams = moreParams;
        startTime = System.currentTimeMillis();
        statFileOrNull = CliInvocationUtil.stringParameterValueOf(param, "stat");
        profFileOrNull = CliInvocationUtil.stringParameterValueOf(param, "prof");
        statGcFinal = CliInvocationUtil.booleanParameterValueOf(param, "statGcFinal");
        statGcInitial = CliInvocationUtil.booleanParameterValueOf(param, "statGcInitial");
        final int profres = CliInvocationUtil.intParameterValueOf(param, "profres");

        // A prof location alone also needs the stat object, because it is attached to the profiler
        // as "stat" when launch finishes.
        boolean statNeeded = statFileOrNull != null || profFileOrNull != null;
        if (statNeeded) {
            statOrNull = CliInvocationUtil.newInstance(statClass);
            CliInvocationUtil.setStringArray(statOrNull, "cliArguments", args);
            CliInvocationUtil.setObject(statOrNull, "cliParameters", param);
            CliInvocationUtil.setObject(statOrNull, "env", System.getenv());

            // System properties have Object keys and values; converting each with toString yields
            // a Map<String, String> for the stat object.
            final Map<String, String> props = new HashMap<>();
            for (final Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
                props.put(e.getKey().toString(), e.getValue().toString());
            }
            CliInvocationUtil.setObject(statOrNull, "props", props);
            CliInvocationUtil.setLong(statOrNull, "startTime", startTime);
            CliInvocationUtil.setObject(statOrNull, "memstatInitial", Memstat.createMemstat(statGcInitial));
            CliInvocationUtil.setObject(statOrNull, "profSnapshotInitial", new ProfSnapshot());
        } else {
            statOrNull = null;
        }
        if (profFileOrNull != null) {
            err.println("Write VM profiling data to " + profFileOrNull + " with resolution " + profres + " ms.");
            try {
                // The profiler starts sampling now, before launch, with profres as its resolution
                // in milliseconds.
                profOrNull = Prof.launchProf(CmdlineUtils.printStreamFromLocation(profFileOrNull), profres);
            } catch (FileNotFoundException e) {
                // A location that cannot be opened makes the constructor, and therefore statProf,
                // throw.
                throw new IllegalArgumentException(e);
            }
        } else {
            profOrNull = null;
        }
    }

    @Override
    public <ET extends Exception> CliInvocationSpec2<PT, ST> handle(Class<ET> exceptionClass, Consumer<ET> handler) {
        // Handlers from repeated calls accumulate in one EHandler; the same instance is returned
        // so calls can be chained.
        if (exceptionHandler == null) {
            exceptionHandler = new EHandler();
        }
        exceptionHandler.addHandler(exceptionClass, handler);
        return this;
    }

    private CliInvocationSpec2<PT, ST> printAndReturnDummy(String s) {
        CmdlineUtils.getOut().println(s);
        // Launch won't run, so the profiler started in the constructor is closed here.
        if (profOrNull != null) {
            profOrNull.close();
        }
        // Later chained calls go to the returned object, so this instance's launch is never
        // reached.
        return new NullCliInvocationSpec2Impl<>();
    }

    @Override
    public CliInvocationSpec2<PT, ST> usage(Supplier<String> usageHelp) {
        if (CliInvocationUtil.isHelp(param)) {
            return printAndReturnDummy(usageHelp.get());
        } else {
            return this;
        }
    }

    @Override
    public CliInvocationSpec2<PT, ST> forAnyHelpParameter(Function<PT, String> usageHelp) {
        if (CliInvocationUtil.isAnyHelpTypeParameterSet(param)) {
            return printAndReturnDummy(usageHelp.apply(param));
        } else {
            return this;
        }
    }

    @Override
    public CliInvocationSpec2<PT, ST> validateParameters(Consumer<PT> paramsConsumer) {
        // Adapts the one-argument form by ignoring the MoreParams argument.
        return validateParameters((t, u) -> paramsConsumer.accept(t));
    }

    @Override
    public CliInvocationSpec2<PT, ST> validateParameters(BiConsumer<PT, MoreParams> paramsConsumer) {
        try {
            paramsConsumer.accept(param, new MoreParams() {

                @Override
                public <T> T getMoreParams(Class<T> paramClass) throws IllegalArgumentException {
                    return CliInvocationUtil.getMoreParams(moreParams, paramClass);
                }
            });
        } catch (Exception e) {
            // A handled exception falls through to return this, so the chain continues to launch
            // and the profiler stays open.
            if (exceptionHandler == null || !exceptionHandler.handle(e)) {
                if (profOrNull != null) {
                    profOrNull.close();
                }
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    @Override
    public void launch(CliEntry2<PT, ST> launcher) {
        try {
            launcher.invoke(param, new CliInvocationEnv2<ST>() {

                @Override
                public List<String> getOriginalCliArguments() {
                    // An immutable copy, so the entry cannot alter args through the returned list.
                    return ImmutableList.copyOf(args);
                }

                @Override
                public <T> T getMoreParams(Class<T> paramClass) throws IllegalArgumentException {
                    return CliInvocationUtil.getMoreParams(moreParams, paramClass);
                }

                @Override
                public void verbose(String... messages) {
                    for (final String s : messages) {
                        err.println(s);
                    }
                }

                @Override
                public ExecutorService executorService() {
                    // Uses the same monitor as the shutdown in launch's finally block, so creation
                    // and shutdown cannot interleave.
                    synchronized (CliInvocationSpec2Impl.this) {
                        if (executorService == null) {
                            executorService = CliInvocationUtil.createExecutorService(param);
                        }
                        return executorService;
                    }
                }

                @Override
                public SubProgressObserver progressObserver(String name, BiConsumer<ST, TimerStatistics> storeStat) {
                    final ConsolePO ret = new ConsolePO(name);
                    if (profOrNull != null) {
                        // While profiling, the observer's statistics are registered as the
                        // "progress" probe. A snapshot is taken at start and again at completion,
                        // and then the probe is removed.
                        final Supplier<TimerStatistics> progressStatSupplier = ret.getAsyncStatSnapshotSupplier();
                        profOrNull.addExtProbe("progress", progressStatSupplier);
                        profOrNull.invokeSnapshot();
                        ret.onDone(srcpo -> {
                            profOrNull.invokeSnapshot();
                            profOrNull.removeExtProbe(progressStatSupplier);
                        });
                    }
                    if (statOrNull != null) {
                        // When the observer completes, its final TimerStatistics are passed with
                        // the stat object to the caller's storeStat, which decides which ST field
                        // receives them.
                        ret.onDone(po -> storeStat.accept(statOrNull, po.getStatistics()));
                    }
                    return ret;
                }

                @Override
                public long getRunningTimeInMillis() {
                    return System.currentTimeMillis() - startTime;
                }

                @Override
                public void whenStat(Consumer<ST> stat) {
                    // The consumer runs only when the stat object exists, that is, when a stat or
                    // prof location was set; otherwise it is silently skipped.
                    if (statOrNull != null) {
                        stat.accept(statOrNull);
                    }
                }
            });
        } catch (Exception e) {
            // A handled exception is swallowed, and launch returns normally after the finally
            // block.
            if (exceptionHandler != null && exceptionHandler.handle(e)) {
                // handled
            } else {
                throw new IllegalStateException(e);
            }
        } finally {
            synchronized (this) {
                if (executorService != null) {
                    // shutdown stops new submissions but does not wait for running tasks.
                    executorService.shutdown();
                }
            }
            IllegalStateException statFailureOrNull = null;
            if (statOrNull != null) {
                // elapsedTime counts from the constructor's startTime; for example, a startTime of
                // 1000 and a stopTime of 4500 give 3500.
                final long stopTime = System.currentTimeMillis();
                CliInvocationUtil.setLong(statOrNull, "stopTime", stopTime);
                CliInvocationUtil.setLong(statOrNull, "elapsedTime", stopTime - startTime);
                CliInvocationUtil.setObject(statOrNull, "memstatFinal", Memstat.createMemstat(statGcFinal));
                CliInvocationUtil.setObject(statOrNull, "profSnapshotFinal", new ProfSnapshot());
                if (statFileOrNull != null) {
                    err.println("Write statistics to " + statFileOrNull);
                    // serializeNulls keeps fields that are still null in the JSON output instead
                    // of dropping them.
                    final Gson gson = new GsonBuilder() //
                            .serializeNulls() //
                            .setPrettyPrinting() //
                            .create();
                    final String stats = gson.toJson(statOrNull);
                    try (PrintStream pss = CmdlineUtils.printStreamFromLocation(statFileOrNull)) {
                        pss.print(stats);
                    } catch (FileNotFoundException ex) {
                        // Thrown from finally once the profiler is closed, this replaces any
                        // exception already propagating from the launcher.
                        statFailureOrNull = new IllegalStateException(ex);
                    }
                }

            }
            if (profOrNull != null) {
                // Whenever profOrNull is set, statOrNull was also created, so the profile always
                // receives a filled stat object.
                profOrNull.addAdditionalData("stat", statOrNull);
                profOrNull.close();
            }
            if (statFailureOrNull != null) {
                // Thrown only after the profiler has been closed, so the profile output is
                // completed first.
                throw statFailureOrNull;
            }
        }
    }
}
