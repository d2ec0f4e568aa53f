/*
 * Recognises generated bean subclasses by a declared __e1c_schema field, maps them back to the
 * user's class, and hands out JavaBeanAddon views over their instances.
 */
package com.e1c.chassis.config.schema.yaml.internal.config.wrap;

public final class WrapperInternals {

    public static IJavaBeanAddon getJavaBeanAddon(Object obj) {
        if (!isWrappedClass(obj.getClass())) {
            throw new IllegalStateException(
                    "class " + obj.getClass() + " is not dynamic");
        }

        return new JavaBeanAddon(obj);
    }

    public static boolean isWrappedClass(Class<?> clazz) {

        try {
            // A found field marks the class as generated; a missing field is reported as false
            // instead of being thrown.
            return clazz.getDeclaredField("__e1c_schema") != null;
        } catch (NoSuchFieldException ex) {
            return false;
        }
    }

    public static boolean isGeneratedProperty(String property) {
        return property.startsWith("__e1c_");
    }

    public static Class<?> getRefinedClass(Class<?> clazz) {
        // A generated class extends the requested bean class directly, so its superclass is that
        // class.
        return isWrappedClass(clazz) ? clazz.getSuperclass() : clazz;
    }

    private WrapperInternals() {
    }
}
