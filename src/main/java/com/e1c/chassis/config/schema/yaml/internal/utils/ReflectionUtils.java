package com.e1c.chassis.config.schema.yaml.internal.utils;

import com.e1c.chassis.config.schema.Validate;
import com.e1c.chassis.config.schema.ValidationResult;
import com.e1c.chassis.config.schema.yaml.internal.config.wrap.WrapperInternals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reflection helpers. Fields and validation methods are looked up in a class and all its
 * superclasses, since config beans are generated subclasses of the user's classes.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * @return the instance fields of the class and its superclasses, the topmost superclass first;
     *         the fields the bean wrapper generates are left out
     */
    public static Field[] getFields(final Class<?> clazz) {
        final List<Field> result = new ArrayList<>();
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            final List<Field> declared = new ArrayList<>();
            for (final Field field : current.getDeclaredFields()) {
                if (isInstanceField(field) && !WrapperInternals.isGeneratedProperty(field.getName())) {
                    declared.add(field);
                }
            }
            result.addAll(0, declared);
        }
        return result.toArray(new Field[0]);
    }

    /**
     * @return the instance field of that name in the class or its nearest superclass that has
     *         one, or {@code null}
     */
    public static Field getField(final String name, final Class<?> clazz) {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            for (final Field field : current.getDeclaredFields()) {
                if (isInstanceField(field) && field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * @return the public static {@code fromString(String)} method of the class, or {@code null}
     */
    public static Method getPublicStaticFromStringMethod(final Class<?> clazz) {
        try {
            final Method method = clazz.getMethod("fromString", String.class);
            return Modifier.isStatic(method.getModifiers()) ? method : null;
        } catch (final NoSuchMethodException e) {
            return null;
        }
    }

    public static boolean isPublic(final Class<?> clazz) {
        return Modifier.isPublic(clazz.getModifiers());
    }

    public static boolean isStatic(final Class<?> clazz) {
        return Modifier.isStatic(clazz.getModifiers());
    }

    public static boolean isFinal(final Class<?> clazz) {
        return Modifier.isFinal(clazz.getModifiers());
    }

    public static boolean isLocal(final Class<?> clazz) {
        return clazz.isLocalClass();
    }

    public static boolean hasPublicNoArgConstructor(final Class<?> clazz) {
        try {
            clazz.getConstructor();
            return true;
        } catch (final NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * @return the methods marked {@link Validate} in the class and its superclasses, whatever their
     *         modifiers, the topmost superclass first
     */
    public static List<Method> getValidateAnnotationMethods(final Class<?> clazz) {
        final List<Method> result = new ArrayList<>();
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            final List<Method> declared = new ArrayList<>();
            for (final Method method : current.getDeclaredMethods()) {
                if (!method.isSynthetic() && method.isAnnotationPresent(Validate.class)) {
                    declared.add(method);
                }
            }
            result.addAll(0, declared);
        }
        return result;
    }

    /**
     * @return whether a class from the given one up to the method's own class, that one excluded,
     *         declares a method with the same name and parameters
     */
    public static boolean isOverriddenMethod(final Method method, final Class<?> clazz) {
        for (Class<?> current = clazz; current != null && current != method.getDeclaringClass();
                current = current.getSuperclass()) {
            for (final Method declared : current.getDeclaredMethods()) {
                if (!declared.isSynthetic() && declared.getName().equals(method.getName())
                        && Arrays.equals(declared.getParameterTypes(), method.getParameterTypes())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPublicNonStaticNoArgValidationResultReturnValue(final Method method) {
        final int modifiers = method.getModifiers();
        return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && method.getParameterCount() == 0
                && ValidationResult.class.isAssignableFrom(method.getReturnType());
    }

    private static boolean isInstanceField(final Field field) {
        return !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic();
    }
}
