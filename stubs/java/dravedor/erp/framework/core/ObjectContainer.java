/*
 * Stand-in for the ERP framework's object container, which no registry serves: hands out one
 * shared instance of each class asked for, created on first request.
 */
package dravedor.erp.framework.core;

import java.util.HashMap;
import java.util.Map;

public class ObjectContainer {

    private static final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

    public static synchronized Object getInstance(Class<?> type) {
        Object instance = instances.get(type);
        if (instance == null) {
            try {
                instance = type.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
            instances.put(type, instance);
        }
        return instance;
    }
}
