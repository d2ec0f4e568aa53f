// Stand-in for the maker's module com.e1c.g5i18n.
package com.e1c.g5.i18n;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates implementations of {@link Localizable} interfaces. Each method answers with its
 * {@link DefaultString} text, each {n} replaced by the n-th argument; a placeholder with no
 * argument stays as it is.
 */
public final class LocalizableFactory
{
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    /**
     * Creates the message list.
     *
     * @param <T> the interface type
     * @param iface the localizable interface, not {@code null}
     * @return the implementation
     */
    public static <T> T create(final Class<T> iface)
    {
        final Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
            (self, method, args) -> invoke(iface, self, method, args));
        return iface.cast(proxy);
    }

    private static Object invoke(final Class<?> iface, final Object self, final Method method, final Object[] args)
    {
        final DefaultString text = method.getAnnotation(DefaultString.class);
        if (text != null)
        {
            return format(text.value(), args);
        }
        switch (method.getName())
        {
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        case "toString":
            return iface.getName();
        default:
            throw new UnsupportedOperationException(method.toString());
        }
    }

    private static String format(final String text, final Object[] args)
    {
        final int count = args == null ? 0 : args.length;
        final Matcher matcher = PLACEHOLDER.matcher(text);
        final StringBuilder result = new StringBuilder();
        while (matcher.find())
        {
            final int index = Integer.parseInt(matcher.group(1));
            final String value = index < count ? String.valueOf(args[index]) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private LocalizableFactory()
    {
    }
}
