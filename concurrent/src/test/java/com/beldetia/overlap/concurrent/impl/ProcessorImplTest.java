/*
 * Checks ProcessorImpl against a small pool. Every launch shown, plain or managed, is refused with
 * a "No licence for " message. A processor accepts one process call, and the run it returns
 * accepts one error handler and one launch attempt.
 */
package com.beldetia.overlap.concurrent.impl;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.calculations.common.ConsolePO;
import com.beldetia.overlap.concurrent.ErrorHandlers;
import com.beldetia.overlap.concurrent.OptErrorH;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProcessorImplTest {
    /**
     * Two threads; the pool is shut down after each test so that no threads are left over.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * The first argument is the page size, as it is in the example program.
     */
    private final BppParameters params = new BppParameters(2, 4, new ConsolePO("words"), executor);

    @AfterEach
    void shutdown() {
        executor.shutdownNow();
    }

    private static Iterator<String> words() {
        return ImmutableList.of("alpha", "beta", "gamma").iterator();
    }

    private static void assertRefusedByLicence(IllegalStateException e) {
        // Only the prefix is checked, because the rest of the message names what was refused.
        assertTrue(e.getMessage().startsWith("No licence for "));
    }

    @Test
    void launchIsRefusedByTheLicenceCheck() {
        final OptErrorH<String> run = new ProcessorImpl(params).process(words(), String::length, (i, s, r) -> 1);
        assertRefusedByLicence(assertThrows(IllegalStateException.class, () -> run.withErrorHandler(ErrorHandlers.errorPropagatingHandler()).launch(3)));
    }

    @Test
    void managedLaunchIsRefusedByTheLicenceCheck() {
        // A managed run is given an MBean object name; the launch is still refused.
        final ProcessorImpl processor = new ProcessorImpl(params.managed("com.beldetia.overlap:type=Words"));
        assertRefusedByLicence(assertThrows(IllegalStateException.class, () -> processor.process(words(), String::length, (i, s, r) -> 1).launch()));
        // A string that is not a valid object name is rejected at once with an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> params.managed("no object name"));
    }

    @Test
    void processorAndLaunchAreSingleUse() {
        final ProcessorImpl processor = new ProcessorImpl(params);
        final OptErrorH<String> run = processor.process(words(), String::length, (i, s, r) -> 1);
        // The processor was already used once, so a second process call throws.
        assertThrows(IllegalStateException.class, () -> processor.process(words(), String::length, (i, s, r) -> 1));
        run.withErrorHandler(ErrorHandlers.errorPropagatingHandler());
        // The error handler can be set only once per run.
        assertThrows(IllegalStateException.class, () -> run.withErrorHandler(ErrorHandlers.errorPropagatingHandler()));
        assertRefusedByLicence(assertThrows(IllegalStateException.class, run::launch));
        // A second launch fails with an IllegalStateException that has no message, so it is a
        // different failure from the licence refusal.
        assertNull(assertThrows(IllegalStateException.class, run::launch).getMessage());
    }
}
