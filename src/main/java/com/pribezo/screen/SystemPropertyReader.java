/*
 * Reads Android system properties by calling android.os.SystemProperties.get(String) through
 * reflection, using one lazily created instance. The constructor looks up the class and method
 * once and keeps the Method in a static field. getProperty then invokes it and turns every failure
 * into an empty string.
 */
package com.pribezo.screen;

import java.lang.reflect.Method;

/**
 * 读取更多系统相关信息，因为系统提供方式是非公开方式
 * 使用单例模式
 */
public class SystemPropertyReader {

    private static Method method;
    private static SystemPropertyReader instance;

    private SystemPropertyReader() {
        Class clazz = loadClassByName("android.os.SystemProperties");
        // method stays null when either the class or its get method cannot be found, and
        // getProperty then treats every key as missing.
        method = findGetMethod(clazz);
    }

    public static SystemPropertyReader getInstance() {
        if (instance == null) {
            synchronized (SystemPropertyReader.class) {
                instance = new SystemPropertyReader();
            }
        }
        return instance;
    }

    /**
     * 获取 get(String) 方法，找不到时返回 null
     */
    private Method findGetMethod(Class clazz) {
        Method ret = null;
        if (clazz != null) {
            try {
                ret = clazz.getMethod("get", new Class[]{String.class});
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * 按名称加载类，加载失败时返回 null
     */
    private Class loadClassByName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
        }
        //由系统classloader加载，加载不进来返回null
        try {
            return ClassLoader.getSystemClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Never returns null. It gives the trimmed value, or "" for a null key, an unresolved method,
     * a null result or any exception during the call.
     */
    public final String getProperty(String key) {
        if (key == null) {
            return "";
        }
        try {
            //反射执行静态方法，所以第一个参数传null，第二个参数是字符串类型的属性名
            String ret = (String)((method != null) ? method.invoke(null, key) : null);
            return ret != null ? ret.trim() : "";
        } catch (Exception ignored) {
        }
        return "";
    }
}
