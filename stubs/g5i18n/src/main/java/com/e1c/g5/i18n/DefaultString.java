// Stand-in for the maker's module com.e1c.g5i18n.
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text of a localizable message, with placeholders {0}..{n} for the method's arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString
{
    /**
     * @return the message text
     */
    String value();
}
