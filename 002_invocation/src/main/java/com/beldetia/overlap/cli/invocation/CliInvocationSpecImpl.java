package com.beldetia.overlap.cli.invocation;

import com.beust.jcommander.JCommander;
import com.beldetia.calculations.common.ConsolePO;
import com.beldetia.calculations.common.SubProgressObserver;
import com.beldetia.calculations.util.CmdlineUtils;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.createExecutorService;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.isAnyHelpTypeParameterSet;
import static com.beldetia.overlap.cli.invocation.CliInvocationUtil.isHelp;
import static com.google.common.collect.Lists.asList;
import static com.google.common.collect.Lists.transform;

/**
 * Basic invocation spec: parses the command line with JCommander and runs the entry point, with
 * optional exception handlers and a lazily created executor.
 */
final class CliInvocationSpecImpl<PT> implements CliInvocationSpec<PT> {
    private final PT param;
    private List<?> moreParams;
    private final String[] args;

    private final PrintStream err = CmdlineUtils.getErr();

    private ExecutorService executorService = null;
    private EHandler exceptionHandler = null;

    private final long startTime;

    CliInvocationSpecImpl(String[] args, Class<PT> paramClass) {
        // Delegates with no extra parameter classes, so moreParams holds only a second parse into
        // a fresh instance of paramClass.
        this(args, paramClass, new Class<?>[0]);
    }

    CliInvocationSpecImpl(String[] args, Class<PT> paramClass, Class<?>... moreParamClasses) {
        // The arguments are parsed twice. The main object here is a separate instance from the
        // matching element of moreParams.
        param = parseParams(args, paramClass);
        moreParams = parseParams(args, paramClass, moreParamClasses);
        this.args = args;

        startTime = System.currentTimeMillis();
    }

    private static <C> C parseParams(String[] args, Class<C> paramClass) {
        return parse(CliInvocationUtil.newInstance(paramClass), args);
    }

    private static List<?> parseParams(String[] args, Class<?> paramClass, Class<?>... moreParamClasses) {
        // The main class comes first, followed by the extra classes. Every object is parsed in a
        // single JCommander call, so options can be spread across them.
        final List<?> emptyParamObjects = transform(asList(paramClass, moreParamClasses), CliInvocationUtil::newInstance);
        return parse(emptyParamObjects, args);
    }

    private static <T> T parse(T paramsObject, String[] args) {
        // JCommander fills the given object or list of objects from args in its constructor; the
        // instance itself is discarded.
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
        CmdlineUtils.getOut().println(s);
        return new NullCliInvocationSpecImpl<>();
    }

    @Override
    public CliInvocationSpec<PT> usage(Supplier<String> usageHelp) {
        if (isHelp(param)) {
            return printAndReturnDummy(usageHelp.get());
        }
        return this;
    }

    @Override
    public CliInvocationSpec<PT> forAnyHelpParameter(Function<PT, String> usageHelp) {
        if (isAnyHelpTypeParameterSet(param)) {
            return printAndReturnDummy(usageHelp.apply(param));
        }
        return this;
    }

    @Override
    public CliInvocationSpec<PT> validateParameters(Consumer<PT> paramsConsumer) {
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
                    for (String s : messages) {
                        err.println(s);
                    }
                }

                @Override
                public ExecutorService executorService() {
                    // Synchronizes on the outer instance, the same lock used by the shutdown in
                    // launch.
                    synchronized (CliInvocationSpecImpl.this) {
                        if (executorService == null) {
                            executorService = createExecutorService(param);
                        }
                        return executorService;
                    }
                }

                @Override
                public SubProgressObserver progressObserver(String name) {
                    // This variant keeps no statistics, so each call just returns a fresh console
                    // observer.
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
            if (exceptionHandler == null || !exceptionHandler.handle(e)) {
                throw new IllegalStateException(e);
            }
        } finally {
            // Shutdown runs even when the launcher throws, so pool threads do not keep the JVM
            // alive.
            synchronized (this) {
                if (executorService != null) {
                    executorService.shutdown();
                }
            }
        }
    }

    @Override
    public <ST> CliInvocationSpec2<PT, ST> statProf(Class<ST> statClass) {
        // The stat and profiling setup in the new spec runs now, so a profiling file is opened at
        // this call rather than at launch.
        return new CliInvocationSpec2Impl<>(args, param, moreParams, statClass);
    }
}
