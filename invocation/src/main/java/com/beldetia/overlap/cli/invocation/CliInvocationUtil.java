/*
 * Reflection helpers for the invocation code. They create parameter and statistics objects, and
 * they read or write their fields by name across the class and its superclasses. A missing field
 * gives the default value on reads and is skipped on writes. They also find the help flags through
 * their JCommander annotations, pick out the extra parsed parameter objects, and size the executor
 * from the "threads" field.
 */
package com.beldetia.overlap.cli.invocation;

import com.beust.jcommander.Parameter;
import com.google.common.collect.Iterables;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Parameter and statistics objects are read and filled by field name, in their class or its
 * superclasses; a field that is missing reads as null, false or 0 and is not set.
 */
final class CliInvocationUtil {

    /**
     * Only static helpers, so no instance is needed.
     */
    private CliInvocationUtil() {
    }

    /**
     * setAccessible allows private and nested no-argument constructors. Any reflection failure
     * becomes an IllegalArgumentException that names the class.
     */
    static <T> T newInstance(Class<T> clazz) {
        try {
            final Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an instance of " + clazz.getName(), e);
        }
    }

    /**
     * A missing or null field gives null; a field that is not a String fails on the cast.
     */
    static String stringParameterValueOf(Object param, String fieldName) {
        return (String) valueOf(param, fieldName);
    }

    /**
     * Only a boolean that is set to true counts, so a missing field or null gives false.
     */
    static boolean booleanParameterValueOf(Object param, String fieldName) {
        return Boolean.TRUE.equals(valueOf(param, fieldName));
    }

    static int intParameterValueOf(Object param, String fieldName) {
        final Object value = valueOf(param, fieldName);
        // A missing field gives 0. A non-Integer value fails on the cast.
        return value == null ? 0 : (Integer) value;
    }

    static void setStringArray(Object stat, String fieldName, String[] value) {
        setObject(stat, fieldName, value);
    }

    static void setLong(Object stat, String fieldName, long value) {
        setObject(stat, fieldName, value);
    }

    /**
     * A missing field is skipped without error, so statistics classes may leave out any field they
     * don't want.
     */
    static void setObject(Object stat, String fieldName, Object value) {
        final Field field = fieldOf(stat, fieldName);
        if (field != null) {
            try {
                field.set(stat, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The parameter named "-h" is set.
     */
    static boolean isHelp(Object param) {
        // Only the first field whose names include "-h" decides the answer; other help flags are
        // not looked at here.
        for (final Field field : fieldsOf(param)) {
            final Parameter p = field.getAnnotation(Parameter.class);
            if (p != null && Arrays.asList(p.names()).contains("-h")) {
                return Boolean.TRUE.equals(get(field, param));
            }
        }
        return false;
    }

    /**
     * Any boolean parameter declared with help = true is set.
     */
    static boolean isAnyHelpTypeParameterSet(Object param) {
        for (final Field field : fieldsOf(param)) {
            final Parameter p = field.getAnnotation(Parameter.class);
            // A help field counts only when its value is true, so a help flag that was not given
            // does not stop the run.
            if (p != null && p.help() && Boolean.TRUE.equals(get(field, param))) {
                return true;
            }
        }
        return false;
    }

    static <T> T getMoreParams(List<?> moreParams, Class<T> paramClass) {
        // Takes the first parsed object that is an instance of the class, so an object of a
        // subclass also matches.
        final T ret = Iterables.getFirst(Iterables.filter(moreParams, paramClass), null);
        if (ret == null) {
            throw new IllegalArgumentException("No parameters of " + paramClass.getName() + " were parsed");
        }
        return ret;
    }

    /**
     * A fixed pool of "threads" threads, or one thread per available processor when it is not above
     * 0.
     */
    static ExecutorService createExecutorService(Object param) {
        // A missing or non-positive value falls back to the processor count; for example --threads
        // 3 gives a pool of 3.
        final int threads = intParameterValueOf(param, "threads");
        return Executors.newFixedThreadPool(threads > 0 ? threads : Runtime.getRuntime().availableProcessors());
    }

    private static Object valueOf(Object o, String fieldName) {
        final Field field = fieldOf(o, fieldName);
        return field == null ? null : get(field, o);
    }

    private static Object get(Field field, Object o) {
        try {
            return field.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Because fieldsOf lists the object's own class first, a field in a subclass hides a
     * superclass field with the same name.
     */
    private static Field fieldOf(Object o, String fieldName) {
        for (final Field field : fieldsOf(o)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The fields of the object's class first, then those of its superclasses.
     */
    private static List<Field> fieldsOf(Object o) {
        final List<Field> fields = new ArrayList<>();
        // Walks the class chain up to Object, and the loop ends when getSuperclass returns null.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                // Lets the helpers read and write private fields.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
