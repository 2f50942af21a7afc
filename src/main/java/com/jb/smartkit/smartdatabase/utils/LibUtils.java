/*
 * Creates an object of a class through its no-argument constructor.
 */
package com.jb.smartkit.smartdatabase.utils;

import java.lang.reflect.Constructor;

public final class LibUtils {

    private LibUtils() {
    }

    public static <T> T createInstanceOf(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Making the constructor accessible lets private constructors be used; a missing
            // constructor or an abstract class ends up wrapped in a RuntimeException.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Can not create instance of " + clazz.getName(), e);
        }
    }
}
