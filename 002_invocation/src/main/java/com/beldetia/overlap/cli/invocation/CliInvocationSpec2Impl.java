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

import static com.beldetia.calculations.util.CmdlineUtils.printStreamFromLocation;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.booleanParameterValueOf;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.createExecutorService;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.intParameterValueOf;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.isAnyHelpTypeParameterSet;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.isHelp;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.newInstance;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.setLong;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.setObject;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.setStringArray;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.stringParameterValueOf;

/**
 * Invocation spec that also records statistics of type ST and, when requested, VM profiling data.
 * It collects them during construction and launch, then writes them out when launch finishes.
 */
final class CliInvocationSpec2Impl<PT, ST> implements CliInvocationSpec2<PT, ST> {
    private final String[] args;
    private final PT param;

    private List<?> moreParams;

    private final ST statOrNull;
    private final Prof profOrNull;
    private final String statFileOrNull;
    private final String profFileOrNull;

    private final boolean statGcFinal;
    private final boolean statGcInitial;

    private final long startTime;
    private final PrintStream err = CmdlineUtils.getErr();

    private ExecutorService executorService = null;
    private EHandler exceptionHandler = null;

    CliInvocationSpec2Impl(String[] args, PT param, List<?> moreParams, Class<ST> statClass) {
        this.param = param;
        this.args = args;
        this.moreParams = moreParams;

        startTime = System.currentTimeMillis();

        statFileOrNull = stringParameterValueOf(param, "stat");
        profFileOrNull = stringParameterValueOf(param, "prof");

        statGcFinal = booleanParameterValueOf(param, "statGcFinal");
        statGcInitial = booleanParameterValueOf(param, "statGcInitial");
        int profres = intParameterValueOf(param, "profres");

        // A stat object is created when either "stat" or "prof" is given. With only "prof" set,
        // the stat object is still filled, never written to its own file, and handed to the
        // profiler in launch.
        final boolean statNeeded = statFileOrNull != null || profFileOrNull != null;
        if (statNeeded) {
            statOrNull = newInstance(statClass);
            setStringArray(statOrNull, "cliArguments", args);
            setObject(statOrNull, "cliParameters", param);
            setObject(statOrNull, "env", System.getenv());

            final Map<String, String> props = new HashMap<>();
            // System properties may hold non-String keys or values, so each entry is converted
            // with toString() into a plain String map for serialization.
            for (final Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
                props.put(e.getKey().toString(), e.getValue().toString());
            }
            setObject(statOrNull, "props", props);
            setLong(statOrNull, "startTime", startTime);
            // The initial memory snapshot is taken before the profiler is launched, so profiler
            // setup is not counted against the start state.
            setObject(statOrNull, "memstatInitial", Memstat.createMemstat(statGcInitial));
            setObject(statOrNull, "profSnapshotInitial", new ProfSnapshot());
        } else {
            statOrNull = null;
        }

        if (profFileOrNull != null) {
            err.println("Write VM profiling data to " + profFileOrNull + " with resolution " + profres + " ms.");
            try {
                final PrintStream profPs = printStreamFromLocation(profFileOrNull);
                profOrNull = Prof.launchProf(profPs, profres);
            } catch (FileNotFoundException e) {
                // An unopenable profiling file is rejected at construction time, before any work
                // starts.
                throw new IllegalArgumentException(e);
            }
        } else {
            profOrNull = null;
        }
    }

    @Override
    public <ET extends Exception> CliInvocationSpec2<PT, ST> handle(Class<ET> exceptionClass, Consumer<ET> handler) {
        // The handler registry is created on first use; when no handler is ever registered,
        // exceptions fall through to the IllegalStateException rethrow.
        if (exceptionHandler == null) {
            exceptionHandler = new EHandler();
        }

        exceptionHandler.addHandler(exceptionClass, handler);

        return this;
    }

    private CliInvocationSpec2<PT, ST> printAndReturnDummy(String s) {
        CmdlineUtils.getOut().println(s);
        // Returning a no-op spec makes the rest of the fluent chain, including launch, do nothing
        // after help has been printed.
        return new NullCliInvocationSpec2Impl<>();
    }

    @Override
    public CliInvocationSpec2<PT, ST> usage(Supplier<String> usageHelp) {
        if (isHelp(param)) {
            return printAndReturnDummy(usageHelp.get());
        }
        return this;
    }

    @Override
    public CliInvocationSpec2<PT, ST> forAnyHelpParameter(Function<PT, String> usageHelp) {
        if (isAnyHelpTypeParameterSet(param)) {
            return printAndReturnDummy(usageHelp.apply(param));
        }
        return this;
    }

    @Override
    public CliInvocationSpec2<PT, ST> validateParameters(Consumer<PT> paramsConsumer) {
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
            // An exception no registered handler accepts is wrapped, so the chain stops instead of
            // going on to launch.
            if (exceptionHandler == null || !exceptionHandler.handle(e)) {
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
                    return ImmutableList.copyOf(args);
                }

                @Override
                public <T> T getMoreParams(Class<T> paramClass) throws IllegalArgumentException {
                    return CliInvocationUtil.getMoreParams(moreParams, paramClass);
                }

                @Override
                public void verbose(String... messages) {
                    for (String s : messages) {
                        err.println(s);
                    }
                }

                @Override
                public ExecutorService executorService() {
                    // The lock on the outer instance pairs with the shutdown block in launch. The
                    // pool is created at most once, lazily, only if the launched code asks for it.
                    synchronized (CliInvocationSpec2Impl.this) {
                        if (executorService == null) {
                            executorService = createExecutorService(param);
                        }
                        return executorService;
                    }
                }

                @Override
                public SubProgressObserver progressObserver(String name, BiConsumer<ST, TimerStatistics> storeStat) {
                    final ConsolePO ret = new ConsolePO(name);
                    if (profOrNull != null) {
                        // The progress statistics are exposed as an external probe only while this
                        // observer runs. Snapshots are forced at start and finish so both ends
                        // appear in the profiling output.
                        final Supplier<TimerStatistics> progressStatSupplier = ret.getAsyncStatSnapshotSupplier();
                        profOrNull.addExtProbe("progress", progressStatSupplier);
                        profOrNull.invokeSnapshot();
                        ret.onDone(srcpo -> {
                            profOrNull.invokeSnapshot();
                            profOrNull.removeExtProbe(progressStatSupplier);
                        });
                    }
                    if (statOrNull != null) {
                        // storeStat runs only when statistics are collected; otherwise the
                        // callback is ignored.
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
                    if (statOrNull != null) {
                        stat.accept(statOrNull);
                    }
                }
            });
        } catch (Exception e) {
            if (exceptionHandler == null || !exceptionHandler.handle(e)) {
                throw new IllegalStateException(e);
            }
        } finally {
            // Only the shutdown is issued here; running tasks are not awaited.
            synchronized (this) {
                if (executorService != null) {
                    executorService.shutdown();
                }
            }

            // Statistics are finalized in finally, so a failed or handled run still records stop
            // time and memory.
            if (statOrNull != null) {

                final long stopTime = System.currentTimeMillis();

                setLong(statOrNull, "stopTime", stopTime);
                // For example, a start at 1000 and a stop at 4500 give elapsedTime 3500 ms.
                setLong(statOrNull, "elapsedTime", stopTime - startTime);
                setObject(statOrNull, "memstatFinal", Memstat.createMemstat(statGcFinal));
                setObject(statOrNull, "profSnapshotFinal", new ProfSnapshot());
                if (statFileOrNull != null) {
                    err.println("Write statistics to " + statFileOrNull);
                    final Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
                    final String stats = gson.toJson(statOrNull);
                    try (PrintStream pss = printStreamFromLocation(statFileOrNull);) {
                        pss.print(stats);
                    } catch (FileNotFoundException ex) {
                        // Thrown from finally, this replaces any exception raised by the launched
                        // code.
                        throw new IllegalStateException(ex);
                    }
                }
            }
            if (profOrNull != null) {
                // The profiler is closed last, after the stat object is complete, so it can embed
                // that object, which may be null.
                profOrNull.addAdditionalData("stat", statOrNull);
                profOrNull.close();
            }
        }
    }
}
