/*
 * Holds the vocabulary of the YAML config schema: the keys a property definition may carry, the
 * names of built-in value types, and grouped lists of both. The static predicates test membership
 * in those lists. The two lookup methods map a type name to the Java classes a property of that
 * type may be bound to. Each restriction list names which definition keys one type allows. Every
 * field is a constant, and the only constructor is private.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema;

import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.time.Timescale;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class YamlSchemaConstants {

    public static boolean isEmbeddedType(String type) {
        // TYPES is an unmodifiable Arrays.asList view, so a null type gives false.
        return TYPES.contains(type);
    }

    public static boolean isEmbeddedTypeWoListSetMap(String type) {
        // Covers reference and all scalar types: "string" gives true, "list" gives false.
        return TYPES_WO_LIST_SET_MAP.contains(type);
    }

    public static boolean isEmbeddedFactoryType(String type) {
        // Lists built with List.of throw NullPointerException from contains(null), so this check,
        // isEmbeddedSimpleType and isCustomTypeField need a non-null argument.
        return FACTORY_TYPES.contains(type);
    }

    public static boolean isEmbeddedSimpleType(String type) {
        // SIMPLE_TYPES and FACTORY_TYPES share no entry, and together they cover every name in
        // TYPES except reference, list, set and map.
        return SIMPLE_TYPES.contains(type);
    }

    /**
     * Returns every Java class a property of the given type may be declared as, in a new mutable
     * HashSet owned by the caller. Scalar types also accept String, while list, set and map accept
     * only their interface. A null name throws NullPointerException from the string switch.
     */
    public static Set<Class<?>> getClassesForSchemaType(String schemaType) {
        Set<Class<?>> result = new HashSet<>();
        // Case labels require compile-time constants, so these names must stay static final String
        // fields with literal values.
        switch (schemaType) {
        case STRING:
            result.add(String.class);
            break;
        case INTEGER:
        case POSITIVE_INTEGER:
        case NON_NEGATIVE_INTEGER:
        case PORT:
            // integer, positiveInteger, nonNegativeInteger and port share one set: boxed and
            // primitive byte, short, int and long, plus BigInteger and String. Sign and port
            // ranges are not reflected in the classes.
            result.add(Byte.class);
            result.add(Byte.TYPE);
            result.add(Short.class);
            result.add(Short.TYPE);
            result.add(Integer.class);
            result.add(Integer.TYPE);
            result.add(Long.class);
            result.add(Long.TYPE);
            result.add(BigInteger.class);
            result.add(String.class);
            break;
        case BOOLEAN:
            result.add(Boolean.class);
            result.add(Boolean.TYPE);
            result.add(String.class);
            break;
        case ENUM:
            // Enum.class itself is added, not any concrete enum, so a concrete enum class is not a
            // member of the set.
            result.add(Enum.class);
            result.add(String.class);
            break;
        case DOUBLE:
            result.add(Float.TYPE);
            result.add(Float.class);
            result.add(Double.TYPE);
            result.add(Double.class);
            result.add(BigDecimal.class);
            result.add(String.class);
            break;
        case DATE:
        case DATE_TIME:
            // date and dateTime accept the same classes.
            result.add(Date.class);
            result.add(Calendar.class);
            result.add(String.class);
            break;
        case TIME:
            result.add(LocalTime.class);
            result.add(String.class);
            break;
        case IP:
            result.add(InetAddress.class);
            result.add(String.class);
            break;
        case IP_PORT:
            result.add(InetSocketAddress.class);
            result.add(String.class);
            break;
        case UUID:
            result.add(UUID.class);
            result.add(String.class);
            break;
        case DURATION:
            result.add(Timescale.class);
            result.add(String.class);
            break;
        case LIST:
            result.add(List.class);
            break;
        case SET:
            result.add(Set.class);
            break;
        case MAP:
            result.add(Map.class);
            break;
        case BYTE_SIZE:
            // byteSize accepts ByteSize plus exactly the classes that integer accepts.
            result.add(ByteSize.class);
            result.add(Byte.class);
            result.add(Byte.TYPE);
            result.add(Short.class);
            result.add(Short.TYPE);
            result.add(Integer.class);
            result.add(Integer.TYPE);
            result.add(Long.class);
            result.add(Long.TYPE);
            result.add(BigInteger.class);
            result.add(String.class);
            break;
        default:
            // Unknown names, and reference, which has no case, give an empty set.
            return result;
        }

        return result;
    }

    // TODO: check. unify with getClassesForSchemaType.
    public static Class<?> getClassForSchemaType(String schemaType) {
        // Picks one class per type, and each is a member of the set getClassesForSchemaType gives
        // for the same name: BigInteger for all integer-like types, BigDecimal for double,
        // Calendar for both date types. Unlike that method, it returns null, not an empty result,
        // for reference or an unknown name.
        switch (schemaType) {
        case STRING:
            return String.class;
        case INTEGER:
        case POSITIVE_INTEGER:
        case NON_NEGATIVE_INTEGER:
        case PORT:
            return BigInteger.class;
        case BOOLEAN:
            return Boolean.class;
        case ENUM:
            return Enum.class;
        case DOUBLE:
            return BigDecimal.class;
        case DATE:
        case DATE_TIME:
            return Calendar.class;
        case TIME:
            return LocalTime.class;
        case IP:
            return InetAddress.class;
        case IP_PORT:
            return InetSocketAddress.class;
        case UUID:
            return UUID.class;
        case DURATION:
            return Timescale.class;
        case LIST:
            return List.class;
        case SET:
            return Set.class;
        case MAP:
            return Map.class;
        case BYTE_SIZE:
            return ByteSize.class;
        default:
            return null;
        }
    }

    public static boolean isCustomTypeChild(String name) {
        // True only for attributes, language, description, discriminatorProperty and base.
        return CUSTOM_TYPE_CHILDREN.contains(name);
    }

    public static boolean isCustomTypeField(String field) {
        // True for any key in RESERVED_CUSTOM_TYPE_FIELD_NAMES, such as "min" or "elementType";
        // "base" is not in that list, although isCustomTypeChild accepts it.
        return RESERVED_CUSTOM_TYPE_FIELD_NAMES.contains(field);
    }

    public static boolean isNumericType(String type) {
        // The constant is the receiver of equals, so null gives false. byteSize counts as
        // non-numeric even though it accepts integer classes.
        return INTEGER.equals(type) || DOUBLE.equals(type) || PORT.equals(type) || NON_NEGATIVE_INTEGER.equals(type)
                || POSITIVE_INTEGER.equals(type);
    }

    // fields(properties)

    public static final String REQUIRED = "required";

    public static final String MIN_LENGTH = "minLength";

    public static final String MAX_LENGTH = "maxLength";

    public static final String REGEXP = "regexp";

    public static final String DEFAULT = "default";

    /**
     * The key is "values"; ENUM is the type name, not this key.
     */
    public static final String ENUM_VALUES = "values";

    public static final String MIN = "min";

    public static final String MAX = "max";

    public static final String MIN_SIZE = "minSize";

    public static final String MAX_SIZE = "maxSize";

    public static final String DESCRIPTION = "description";

    public static final String TYPE = "type";

    public static final String BASE = "base";

    public static final String ELEMENT_TYPE = "elementType";

    public static final String KEY_TYPE = "keyType";

    public static final String VALUE_TYPE = "valueType";

    public static final String LANGUAGE = "language";

    public static final String JAVA = "java";

    public static final String JAVA_FACTORY = "factory";

    public static final String JAVA_CLASS = "class";

    /**
     * Paired with its hyphenated form in DEFAULT_PACKAGE_NAMES.
     */
    public static final String DEFAULT_PACKAGE_CAMEL = "defaultPackage";

    public static final String DEFAULT_PACKAGE_NON_CAMEL = "default-package";

    public static final String DISCRIMINATOR_PROPERTY = "discriminatorProperty";

    public static final String POLYMORPHIC = "polymorphic";

    public static final String ATTRIBUTES = "attributes";

    public static final String ALLOW_WILDCARD = "allow-wildcard";

    // values

    public static final String STRING = "string";

    public static final String INTEGER = "integer";

    public static final String ENUM = "enum";

    public static final String POSITIVE_INTEGER = "positiveInteger";

    public static final String NON_NEGATIVE_INTEGER = "nonNegativeInteger";

    public static final String DOUBLE = "double";

    public static final String BOOLEAN = "boolean";

    public static final String BYTE_SIZE = "byteSize";

    public static final String DATE = "date";

    public static final String DATE_TIME = "dateTime";

    public static final String TIME = "time";

    /**
     * reference is listed in TYPES but has no case in either class lookup.
     */
    public static final String REFERENCE = "reference";

    public static final String IP = "ip";

    public static final String PORT = "port";

    public static final String IP_PORT = "ipPort";

    public static final String UUID = "uuid";

    public static final String DURATION = "duration";

    public static final String LIST = "list";

    public static final String SET = "set";

    public static final String MAP = "map";

    /**
     * path and alias are not type names in TYPES. path appears as a restriction key for reference,
     * list, set and map; alias is in none of the lists here.
     */
    public static final String PATH = "path";

    public static final String ALIAS = "alias";

    // collections

    public static final List<String> TYPES =
            Collections.unmodifiableList(Arrays.asList(STRING, INTEGER, ENUM, POSITIVE_INTEGER, NON_NEGATIVE_INTEGER, DOUBLE,
                    BOOLEAN, DATE, DATE_TIME, TIME, REFERENCE, IP, PORT, IP_PORT, UUID, DURATION, LIST, SET, MAP, BYTE_SIZE));

    /**
     * Holds only list and set; map is not included.
     */
    public static final List<String> COLLECTION_TYPES = List.of(LIST, SET);

    /**
     * Static fields initialise in textual order, so TYPES must stay above this line, or difference
     * receives null and class initialisation fails. Result: the 20 names of TYPES minus list, set
     * and map, which leaves 17 in their original order.
     */
    public static final List<String> TYPES_WO_LIST_SET_MAP =
            Collections.unmodifiableList(difference(TYPES, List.of(LIST, SET, MAP)));

    public static final List<String> FACTORY_TYPES = List.of(DATE, DATE_TIME, TIME, UUID, DURATION, BYTE_SIZE, IP, IP_PORT);

    public static final List<String> SIMPLE_TYPES =
            List.of(STRING, INTEGER, ENUM, POSITIVE_INTEGER, NON_NEGATIVE_INTEGER, DOUBLE, BOOLEAN, PORT);

    /**
     * Keys that sit directly under a custom type definition rather than under one of its
     * properties.
     */
    public static final List<String> CUSTOM_TYPE_CHILDREN =
            List.of(ATTRIBUTES, LANGUAGE, DESCRIPTION, DISCRIMINATOR_PROPERTY, BASE);

    public static final List<String> RESERVED_CUSTOM_TYPE_FIELD_NAMES = List.of(REQUIRED, MIN_LENGTH, MAX_LENGTH, REGEXP,
            DEFAULT, MIN, MAX, MIN_SIZE, MAX_SIZE, MIN, MAX, TYPE, DISCRIMINATOR_PROPERTY, DESCRIPTION, ELEMENT_TYPE,
            KEY_TYPE, VALUE_TYPE, LANGUAGE, ATTRIBUTES, ENUM_VALUES, ALLOW_WILDCARD, PATH);

    /**
     * Each restriction list names the definition keys allowed for one type. required, language and
     * description appear in every list, and default in all of them except reference.
     */
    public static final List<String> STRING_RESTRICTIONS =
            List.of(REQUIRED, MIN_LENGTH, MAX_LENGTH, REGEXP, DEFAULT, LANGUAGE, DESCRIPTION);

    /**
     * Integer-like types bound values with min and max; strings use minLength and maxLength
     * instead.
     */
    public static final List<String> INTEGER_RESTRICTIONS = List.of(REQUIRED, MIN, MAX, DEFAULT, LANGUAGE, DESCRIPTION);

    public static final List<String> BOOLEAN_RESTRICTIONS = List.of(REQUIRED, DEFAULT, LANGUAGE, DESCRIPTION);

    public static final List<String> BYTE_SIZE_RESTRICTIONS =
            List.of(REQUIRED, DEFAULT, LANGUAGE, DESCRIPTION, MIN, MAX);

    public static final List<String> DURATION_RESTRICTIONS =
            List.of(REQUIRED, DEFAULT, LANGUAGE, DESCRIPTION, MIN, MAX);

    public static final List<String> ENUM_RESTRICTIONS =
            List.of(REQUIRED, DEFAULT, ENUM_VALUES, LANGUAGE, DESCRIPTION);

    public static final List<String> DATE_RESTRICTIONS = List.of(REQUIRED, DEFAULT, LANGUAGE, DESCRIPTION);

    public static final List<String> DATE_TIME_RESTRICTIONS = List.of(REQUIRED, DEFAULT, LANGUAGE, DESCRIPTION);

    public static final List<String> TIME_RESTRICTIONS = List.of(REQUIRED, DEFAULT, LANGUAGE, DESCRIPTION);

    /**
     * reference takes no default. It is the only non-collection type that allows path and
     * discriminatorProperty.
     */
    public static final List<String> REFERENCE_RESTRICTIONS =
            List.of(REQUIRED, DISCRIMINATOR_PROPERTY, PATH, LANGUAGE, DESCRIPTION);

    /**
     * list and set have identical keys, including allow-wildcard. map swaps elementType for
     * keyType and valueType and lacks allow-wildcard.
     */
    public static final List<String> LIST_RESTRICTIONS = List.of(REQUIRED, MIN_SIZE, MAX_SIZE, DEFAULT, ELEMENT_TYPE,
            LANGUAGE, PATH, DISCRIMINATOR_PROPERTY, DESCRIPTION, ALLOW_WILDCARD);

    public static final List<String> SET_RESTRICTIONS = List.of(REQUIRED, MIN_SIZE, MAX_SIZE, DEFAULT, ELEMENT_TYPE,
            LANGUAGE, PATH, DISCRIMINATOR_PROPERTY, DESCRIPTION, ALLOW_WILDCARD);

    public static final List<String> MAP_RESTRICTIONS = List.of(REQUIRED, MIN_SIZE, MAX_SIZE, DEFAULT, KEY_TYPE,
            VALUE_TYPE, LANGUAGE, PATH, DISCRIMINATOR_PROPERTY, DESCRIPTION);

    /**
     * Besides list and set, only ip and ipPort allow allow-wildcard.
     */
    public static final List<String> IP_PORT_RESTRICTIONS = List.of(REQUIRED,DEFAULT,LANGUAGE, DESCRIPTION, ALLOW_WILDCARD);

    public static final List<String> IP_RESTRICTIONS = List.of(REQUIRED,DEFAULT,LANGUAGE, DESCRIPTION, ALLOW_WILDCARD);

    /**
     * Same four keys as the date, dateTime and time lists.
     */
    public static final List<String> OTHER_TYPE_RESTRICTIONS = List.of(REQUIRED, DEFAULT, LANGUAGE, DESCRIPTION);

    public static final String ORIGINAL_TYPE = "originalType";

    public static final String CUSTOM_TYPES_CAMEL = "customTypes";

    public static final String CUSTOM_TYPES_NON_CAMEL = "custom-types";

    public static final String SETTINGS = "settings";

    // a list of custom-types field names
    public static final List<String> CUSTOM_TYPES_NAMES = List.of(CUSTOM_TYPES_NON_CAMEL, CUSTOM_TYPES_CAMEL);

    // a list of default-package field names
    public static final List<String> DEFAULT_PACKAGE_NAMES = List.of(DEFAULT_PACKAGE_NON_CAMEL, DEFAULT_PACKAGE_CAMEL);

    // items

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Regular-expression counterpart of DATE_FORMAT: four digits, a dash, two digits, a dash, two
     * digits. It checks only the shape, so a month of 13 still matches.
     */
    public static final String DATE_PATTERN = "\\d{4}\\-\\d{2}\\-\\d{2}";

    /**
     * Adds milliseconds after the seconds and an XXX offset, which is written as Z for zero and
     * otherwise as hours and minutes with a colon.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    /**
     * Together with the abstract modifier, this blocks instantiation; the class is used only
     * through its static members.
     */
    private YamlSchemaConstants() {
    }

    /**
     * Works on a copy and removes every occurrence of each element of excluded. Order is kept and
     * neither input is changed.
     */
    private static List<String> difference(List<String> source, List<String> excluded) {
        // The copy is required, because removeAll on the unmodifiable source would throw
        // UnsupportedOperationException.
        List<String> result = new ArrayList<>(source);
        result.removeAll(excluded);
        return result;
    }

}
