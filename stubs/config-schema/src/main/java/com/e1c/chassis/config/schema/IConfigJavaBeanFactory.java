// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * Creates config beans.
 */
public interface IConfigJavaBeanFactory
{
    /**
     * @param <T> the bean type
     * @param clazz the bean class
     * @return the bean
     * @throws JavaBeanCreationException if the bean cannot be created
     */
    <T> T createJavaBean(Class<T> clazz) throws JavaBeanCreationException;
}
