package com.chonwhite.util;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance per class, created on first use with its public no-arg constructor.
 */
public class SingletonFactory {

    private static final Map<Class<?>, Object> INSTANCES = new HashMap<Class<?>, Object>();

    public static synchronized <T> T getInstance(Class<T> type) {
        Object instance = INSTANCES.get(type);
        if (instance == null) {
            try {
                instance = type.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            INSTANCES.put(type, instance);
        }
        return type.cast(instance);
    }
}
