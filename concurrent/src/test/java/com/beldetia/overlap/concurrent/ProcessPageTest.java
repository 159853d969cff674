/*
 * Checks ProcessPage, a page of source items that is built with a starting global index and a
 * function. A page runs once through call(), and only then can it report. reportResults passes
 * every item in source order to either the error callback or the result callback, with its global
 * index. It returns the sum of the values the callbacks return. createFailedPage gives a page
 * whose items are all reported as cancelled.
 */
package com.beldetia.overlap.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProcessPageTest {

    /**
     * "boom" makes the function throw, and an empty string makes it return null, so the tests can
     * cover both kinds of failed item.
     */
    private static Integer length(String s) {
        if (s.equals("boom")) {
            throw new IllegalArgumentException("bad");
        }
        return s.isEmpty() ? null : s.length();
    }

    /**
     * Records every callback as a line and adds the total work at the end. Error callbacks return
     * 0 and result callbacks return 1, so the total counts the results.
     */
    private static List<String> report(ProcessPage<String, Integer> page) {
        final List<String> seen = new ArrayList<>();
        final long work = page.reportResults(
                (i, s, t) -> {
                    seen.add(i + ":" + s + "!" + t.getClass().getSimpleName());
                    return 0;
                },
                (i, s, r) -> {
                    seen.add(i + ":" + s + "=" + r);
                    return 1;
                });
        seen.add("work " + work);
        return seen;
    }

    @Test
    void resultsAndErrorsInSourceOrderWithGlobalIndexes() throws Exception {
        // The start is 8, so the four items get indexes 8 to 11. "" yields null, which is reported
        // as an IllegalStateException. "boom" reports its own exception. The two results give work
        // 2.
        final ProcessPage<String, Integer> page = new ProcessPage<>(8, ImmutableList.of("a", "", "boom", "ccc"), ProcessPageTest::length);
        assertEquals(ImmutableList.of("8:a=1", "9:!IllegalStateException", "10:boom!IllegalArgumentException", "11:ccc=3", "work 2"),
                report(page.call()));
    }

    @Test
    void errorPropagatingHandlerStopsAtTheFirstFailedItem() throws Exception {
        // The start is 3, so "boom" is source 4, and the message reads "At source 4 (boom): bad".
        final ProcessPage<String, Integer> page = new ProcessPage<>(3, ImmutableList.of("ok", "boom", "later"), ProcessPageTest::length).call();
        final List<String> results = new ArrayList<>();
        final IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> page.reportResults(ErrorHandlers.errorPropagatingHandler(), (i, s, r) -> results.add(s) ? 1 : 0));
        assertEquals("At source 4 (boom): bad", e.getMessage());
        // Reporting stops at the thrown error, so "later" never reaches the result callback.
        assertEquals(ImmutableList.of("ok"), results);
    }

    @Test
    void killedPageReportsEveryItemAsAborted() {
        // This page never ran, yet both items are reported, each with a CancellationException, and
        // the work is 0.
        final ProcessPage<String, Integer> page = new ProcessPage<>(0, ImmutableList.of("a", "b"), ProcessPageTest::length);
        assertEquals(ImmutableList.of("0:a!CancellationException", "1:b!CancellationException", "work 0"),
                report(page.createFailedPage()));
    }

    @Test
    void pageRunsOnceAndReportsOnlyAfterRunning() throws Exception {
        final ProcessPage<String, Integer> page = new ProcessPage<>(0, ImmutableList.of("a"), ProcessPageTest::length);
        // Reporting before call() fails. A second call() fails too. A page with no items is
        // refused when it is built.
        assertThrows(IllegalStateException.class, () -> report(page));
        page.call();
        assertThrows(IllegalStateException.class, page::call);
        assertThrows(IllegalArgumentException.class, () -> new ProcessPage<>(0, ImmutableList.of(), ProcessPageTest::length));
    }
}
