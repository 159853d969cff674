/*
 * Parses the command line eagerly in its constructor with JCommander into fresh instances of the
 * main parameter class and any extra parameter classes. The fluent steps then test or validate the
 * parsed main object: help steps print to standard output and return a NullCliInvocationSpecImpl.
 * launch hands the entry a CliInvocationEnv backed by this instance's fields, and afterwards shuts
 * down any executor it created. statProf switches to CliInvocationSpec2Impl and reuses the parsed
 * objects.
 */
package com.beldetia.overlap.cli.invocation;

import com.beust.jcommander.JCommander;
import com.beldetia.calculations.common.ConsolePO;
import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.calculations.util.CmdlineUtils;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

final class CliInvocationSpecImpl<PT> implements CliInvocationSpec<PT> {

    private final PT param;
    private List<?> moreParams;
    private final String[] args;
    private final PrintStream err = CmdlineUtils.getErr();
    /**
     * Created on the first executorService() call and guarded by this instance's monitor.
     */
    private ExecutorService executorService = null;
    /**
     * Null until handle is first called; while it is null, every validation or launch exception is
     * rethrown as an IllegalStateException.
     */
    private EHandler exceptionHandler = null;
    private final long startTime;

    CliInvocationSpecImpl(String[] args, Class<PT> paramClass) {
        // An empty array of extra classes means only the main parameter class is parsed.
        this(args, paramClass, new Class<?>[0]);
    }

    /**
     * First step is to parse parameters.
     */
    CliInvocationSpecImpl(String[] args, Class<PT> paramClass, Class<?>... moreParamClasses) {
        // The arguments are parsed once into the main class together with the extras, so options
        // may be spread across them; param is the main-class object in moreParams.
        moreParams = parseParams(args, paramClass, moreParamClasses);
        // The cast holds because parseParams instantiates paramClass first.
        param = paramClass.cast(moreParams.get(0));
        this.args = args;
        // Taken after parsing, so getRunningTimeInMillis excludes parse time.
        startTime = System.currentTimeMillis();
    }

    /**
     * Lists.asList places paramClass before the extras; for example, (A, [B, C]) gives classes [A,
     * B, C] and parsed instances [a, b, c].
     */
    private static List<?> parseParams(String[] args, Class<?> paramClass, Class<?>... moreParamClasses) {
        // copied so the parsed instances are kept instead of being recreated on each access
        final List<?> emptyParamObjects = Lists.newArrayList(Lists.transform(Lists.asList(paramClass, moreParamClasses), CliInvocationUtil::newInstance));
        return parse(emptyParamObjects, args);
    }

    private static <T> T parse(T paramsObject, String[] args) {
        // The JCommander constructor parses immediately and fills the annotated fields. It treats
        // an Iterable argument as several objects, and throws a ParameterException on a bad
        // option, which is why parse errors escape the constructor.
        new JCommander(paramsObject, args);
        return paramsObject;
    }

    @Override
    public <ET extends Exception> CliInvocationSpec<PT> handle(Class<ET> exceptionClass, Consumer<ET> handler) {
        if (exceptionHandler == null) {
            exceptionHandler = new EHandler();
        }
        exceptionHandler.addHandler(exceptionClass, handler);
        return this;
    }

    private CliInvocationSpec<PT> printAndReturnDummy(String s) {
        // Help text goes to standard output, while verbose messages go to the error stream.
        CmdlineUtils.getOut().println(s);
        return new NullCliInvocationSpecImpl<>();
    }

    @Override
    public CliInvocationSpec<PT> usage(Supplier<String> usageHelp) {
        if (CliInvocationUtil.isHelp(param)) {
            return printAndReturnDummy(usageHelp.get());
        } else {
            return this;
        }
    }

    @Override
    public CliInvocationSpec<PT> forAnyHelpParameter(Function<PT, String> usageHelp) {
        if (CliInvocationUtil.isAnyHelpTypeParameterSet(param)) {
            return printAndReturnDummy(usageHelp.apply(param));
        } else {
            return this;
        }
    }

    @Override
    public CliInvocationSpec<PT> validateParameters(Consumer<PT> paramsConsumer) {
        // Adapts the one-argument form by ignoring the MoreParams argument.
        return validateParameters((t, u) -> paramsConsumer.accept(t));
    }

    @Override
    public CliInvocationSpec<PT> validateParameters(BiConsumer<PT, MoreParams> paramsConsumer) {
        try {
            paramsConsumer.accept(param, new MoreParams() {

                @Override
                public <T> T getMoreParams(Class<T> paramClass) throws IllegalArgumentException {
                    return CliInvocationUtil.getMoreParams(moreParams, paramClass);
                }
            });
        } catch (Exception e) {
            // A handled exception lets the chain continue to launch.
            if (exceptionHandler == null || !exceptionHandler.handle(e)) {
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    @Override
    public void launch(CliEntry<PT> launcher) {
        try {
            launcher.invoke(param, new CliInvocationEnv() {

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
                    // Uses the same monitor as the shutdown in launch's finally block.
                    synchronized (CliInvocationSpecImpl.this) {
                        if (executorService == null) {
                            executorService = CliInvocationUtil.createExecutorService(param);
                        }
                        return executorService;
                    }
                }

                @Override
                public SubProgressObserver progressObserver(String name) {
                    // A plain ConsolePO, with none of the stat or profiler hooks that
                    // CliInvocationSpec2Impl adds.
                    return new ConsolePO(name);
                }

                @Override
                public long getRunningTimeInMillis() {
                    return System.currentTimeMillis() - startTime;
                }

                @Override
                public List<String> getOriginalCliArguments() {
                    return ImmutableList.copyOf(args);
                }
            });
        } catch (Exception e) {
            // A handled exception is swallowed, and launch returns normally.
            if (exceptionHandler != null && exceptionHandler.handle(e)) {
                // handled
            } else {
                throw new IllegalStateException(e);
            }
        } finally {
            synchronized (this) {
                if (executorService != null) {
                    // Runs even when the entry throws, but does not wait for submitted tasks to
                    // finish.
                    executorService.shutdown();
                }
            }
        }
    }

    @Override
    public <ST> CliInvocationSpec2<PT, ST> statProf(Class<ST> statClass) {
        // Exception handlers registered here are not passed on, so they must be registered again
        // on the returned spec. Its timing also restarts from this call.
        return new CliInvocationSpec2Impl<>(args, param, moreParams, statClass);
    }
}
