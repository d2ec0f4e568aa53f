/*
 * Builds a runtime subclass of a requested config bean class with Byte Buddy, adds four private
 * fields that hold schema-related data, and creates an instance through its public no-argument
 * constructor. It then fills three of those fields through JavaBeanAddon. The field names must
 * match the ones JavaBeanAddon reads and writes, and the __e1c_ prefix that WrapperInternals tests
 * for. Failures come out as JavaBeanCreationException, except SecurityException, which passes
 * through unchanged.
 */
package com.e1c.chassis.config.schema.yaml.internal.config;

import com.e1c.chassis.config.schema.IConfigJavaBeanFactory;
import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.JavaBeanCreationException;
import com.e1c.chassis.config.schema.yaml.YamlSchema;
import com.e1c.chassis.config.schema.yaml.internal.config.wrap.JavaBeanAddon;
import com.e1c.chassis.config.schema.yaml.internal.utils.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;

@SuppressWarnings({"PMD.UseUtilityClass", "PMD.ExtendsObject"})
public class YamlWrappedJavaBeanFactory implements IConfigJavaBeanFactory {

    // Cast to YamlSchema in createJavaBean, so any other ISchema implementation ends in a
    // JavaBeanCreationException wrapping the ClassCastException.
    private ISchema schema;

    public YamlWrappedJavaBeanFactory(ISchema schema) {
        this.schema = schema;
    }

    @Override
    public <C> C createJavaBean(Class<C> clazz) throws JavaBeanCreationException {
        try {
            // Makes this factory's module read the bean's module. A null clazz fails here with
            // NullPointerException, which the last catch wraps.
            this.getClass().getModule().addReads(clazz.getModule());

            // Each call generates and loads a new subclass. IMITATE_SUPER_CLASS copies the
            // superclass constructors, and WRAPPER loads the class in a new class loader whose
            // parent is the bean's loader, so the bean's types stay visible to it.
            Class<? extends C> dynamicClass =
                    new ByteBuddy()
                            .subclass(clazz, ConstructorStrategy.Default.IMITATE_SUPER_CLASS)
                            .defineField(
                                    "__e1c_schema", YamlSchema.class, Visibility.PRIVATE)
                            .defineField(
                                    "__e1c_clazz", Class.class, Visibility.PRIVATE)
                            .defineField(
                                    "__e1c_configName", String.class, Visibility.PRIVATE)
                            .defineField(
                                    "__e1c_configAsString", String.class, Visibility.PRIVATE)
                            .make()
                            .load(clazz.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                            .getLoaded();

            // Requires a public no-argument constructor; without one, NoSuchMethodException
            // reaches the generic catch. The __e1c_configAsString field is not set here and stays
            // null.
            C object = dynamicClass.getConstructor().newInstance();

            JavaBeanAddon addon = new JavaBeanAddon(object);
            addon.setSchema((YamlSchema) this.schema);
            addon.setClazz(clazz);
            addon.setConfigName(schema.getRootName());

            return object;
        } catch (InvocationTargetException e) {
            // The constructor itself threw, so its cause is kept instead of the reflective
            // wrapper.
            throw new JavaBeanCreationException(ExceptionUtils.extractMessage(e), e.getCause());
        } catch (SecurityException e) {
            // Must come before the Exception catch, since SecurityException is unchecked and would
            // otherwise be wrapped.
            throw e;
        }
        catch (Exception e) {
            throw new JavaBeanCreationException(ExceptionUtils.extractMessage(e), e);
        }
    }
}
