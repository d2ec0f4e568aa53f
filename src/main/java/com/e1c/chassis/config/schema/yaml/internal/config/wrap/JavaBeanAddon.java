/*
 * Reads and writes the generated __e1c_ fields of a bean object by reflection and exposes them
 * through the IJavaBeanAddon accessors. The addon keeps only a reference to the object, so every
 * value lives in the bean itself, and several addons over one bean see the same data. Each
 * accessor looks the field up on the object's runtime class. It therefore works only on instances
 * of a generated subclass, and any other object fails with IllegalStateException on first use
 * rather than at construction.
 */
package com.e1c.chassis.config.schema.yaml.internal.config.wrap;

import com.e1c.chassis.config.schema.yaml.YamlSchema;

import java.lang.reflect.Field;

public final class JavaBeanAddon implements IJavaBeanAddon {

    /**
     * Bean whose generated fields are read and written; null is rejected in the constructor.
     */
    private final Object object;

    public JavaBeanAddon(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("object must not be null");
        }
        this.object = object;
    }

    @Override
    public YamlSchema getSchema() {
       return getFieldValue("__e1c_schema", YamlSchema.class);
    }

    @Override
    public void setSchema(YamlSchema schema) {
        setFieldValue("__e1c_schema", schema);
    }

    @Override
    public Class<?> getClazz() {
        return getFieldValue("__e1c_clazz", Class.class);
    }


    @Override
    public void setClazz(Class<?> clazz) {
        setFieldValue("__e1c_clazz", clazz);
    }

    @Override
    public String getConfigName() {
        return getFieldValue("__e1c_configName", String.class);
    }

    @Override
    public void setConfigName(String configName) {
        setFieldValue("__e1c_configName", configName);
    }

    @Override
    public String getConfigAsString() {
        return  getFieldValue("__e1c_configAsString", String.class);
    }

    @Override
    public void setConfigAsString(String configAsString) {
        setFieldValue("__e1c_configAsString", configAsString);
    }


    private void setFieldValue(String fieldName, Object value) {
        try {
            // getDeclaredField searches only the runtime class, not its superclasses, and the
            // runtime class is where the generated fields are declared.
            Field f = object.getClass().getDeclaredField(fieldName);
            // The fields are private, so access must be forced; this can fail with
            // InaccessibleObjectException when the package is not open to this module.
            f.setAccessible(true);
            f.set(object, value);

        } catch (IllegalAccessException e) {
            throw new IllegalStateException("config classes must be in open modules", e);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("JavaBeanAddon created with incorrect delegate. JavaBeanAddon must  be create"
                    + " for dynamically generated classes.", e);
        }
    }


    private <T> T getFieldValue(String fieldName, Class<T> returnType) {
        try {
            Field f = object.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            // Class.cast turns a stored value of the wrong type into ClassCastException; a field
            // still holding null comes back as null.
            return returnType.cast(f.get(object));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("config classes must be in open modules", e);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("JavaBeanAddon created with incorrect delegate. JavaBeanAddon must  be "
                    + "created for dynamically generated classes.", e);
        }
    }

}
