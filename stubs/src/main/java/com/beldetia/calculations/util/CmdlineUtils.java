package com.beldetia.calculations.util;

import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Stand-in for outside code that can't be had: the console streams and output files of a command
 * line program.
 */
public final class CmdlineUtils {

    private CmdlineUtils() {
    }

    public static PrintStream getOut() {
        return System.out;
    }

    public static PrintStream getErr() {
        return System.err;
    }

    public static PrintStream printStreamFromLocation(String location) throws FileNotFoundException {
        return new PrintStream(location);
    }
}
