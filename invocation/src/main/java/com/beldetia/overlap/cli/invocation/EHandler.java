package com.beldetia.overlap.cli.invocation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Exception handlers by exception class; an exception goes to the handler of its own class, else
 * of its nearest superclass that has one.
 */
final class EHandler {
    private final Map<Class<?>, Consumer<?>> handlers = new HashMap<>();

    <ET extends Exception> void addHandler(Class<ET> exceptionClass, Consumer<ET> handler) {
        // A second handler for the same class replaces the first.
        handlers.put(exceptionClass, handler);
    }

    /**
     * Returns false when no handler fits.
     */
    @SuppressWarnings("unchecked")
    boolean handle(Exception e) {
        // Only the class chain up to Object is searched; a handler registered for an interface
        // never matches.
        for (Class<?> c = e.getClass(); c != null; c = c.getSuperclass()) {
            final Consumer<Exception> handler = (Consumer<Exception>) handlers.get(c);
            if (handler != null) {
                handler.accept(e);
                return true;
            }
        }
        return false;
    }
}
