/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class CommonUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    @SafeVarargs
    public static <T> T[] array(T... elements) {
        return elements;
    }

    public static boolean equalObjects(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }

    /**
     * Null gives an empty string.
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text that is not a whole number throws here, unlike the host's CommonUtils, which gives
        // 0.
        return isEmpty(toString(value)) ? 0 : Long.parseLong(value.toString().trim());
    }

    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Text that is not a number throws here, unlike the host's CommonUtils, which gives 0.
        return isEmpty(toString(value)) ? 0 : (int) Double.parseDouble(value.toString().trim());
    }

    public static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : getBoolean(toString(value));
    }

    public static boolean getBoolean(String value) {
        return Boolean.parseBoolean(value == null ? null : value.trim());
    }

    /**
     * The constant of that name, or the default when the name is empty or unknown.
     */
    public static <T extends Enum<T>> T valueOf(Class<T> type, String name, T defaultValue) {
        if (isEmpty(name)) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Every character other than ASCII letters, digits and the underscore becomes an underscore.
     */
    public static String escapeIdentifier(String name) {
        StringBuilder result = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            result.append((c < 128 && Character.isLetterOrDigit(c)) || c == '_' ? c : '_');
        }
        return result.toString();
    }

    public static Throwable getRootCause(Throwable ex) {
        Throwable root = ex;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
