/*
 * Joins a list of items into one delimited string, optionally mapping each item through a getter
 * and appending a suffix to each.
 */
package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

public final class ColumnUtils {

    protected interface ValueGetter<T> {
        String value(T from);
    }

    private ColumnUtils() {
    }

    /**
     * With items [a, b], suffix " ASC" and separator ", " the result is "a ASC, b ASC"; a null
     * getter falls back to toString(), and an empty list gives an empty string.
     */
    protected static <T> String merge(List<T> items, String suffix, String separator, ValueGetter<T> getter) {
        List<String> elements = new LinkedList<String>();
        for (T item : items) {
            String value = getter != null ? getter.value(item) : item.toString();
            elements.add(suffix != null ? value + suffix : value);
        }
        return TextUtils.join(separator, elements);
    }
}
