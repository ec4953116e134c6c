/*
 * Loads and initializes a class by name through the class loader of this SDK.
 */
package cn.taldelix.sdk.core;

/**
 * 按名称查找SDK内部类.
 */
public final class ClassLookup {
    private ClassLookup() {
    }

    public static Class<?> forName(String className) throws ClassNotFoundException {
        return Class.forName(className, true, ClassLookup.class.getClassLoader());
    }
}
