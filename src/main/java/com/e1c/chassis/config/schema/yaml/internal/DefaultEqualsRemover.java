/*
 * Strips from a configuration tree every element whose value matches the schema default, so that
 * only values that differ from the default are kept. removeUnchangedConfigurables first walks the
 * tree with DefaultComparisonPropertyProcessor, which sorts each element into one of two lists:
 * elements whose schema entry declares a default, and elements whose entry declares none. Each
 * list is then processed against the default tree, looked up by the element's XPath. Elements that
 * already existed in the previous config are left untouched. Equality is decided by the schema
 * type of each element: simple, factory, list, set or map comparisons, or a recursive group
 * comparison.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.TypedConfigException;
import com.e1c.chassis.config.schema.UpdatedElementInfo;
import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.ReflectionUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.chassis.gears.base.GearsStrings;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.bytesize.ByteSizeUnit;
import com.e1c.chassis.gears.time.Timescale;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes nodes and attributes with values equal to default.
 */
public class DefaultEqualsRemover {
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultEqualsRemover.class);

  /**
   * Removes nodes and attributes with values equal to default.
   *
   * @param config        Config to compare.
   * @param prevConfig    Previous config, null if it is first flush.
   * @param defaultConfig Default config.
   * @param schema        Used schema.
   */
  public void removeUnchangedConfigurables(PropertyGroup config, @Nullable PropertyGroup prevConfig,
                                           PropertyGroup defaultConfig, YamlSchemaImpl schema) {

    // The walk only collects elements; removal happens afterwards, once the walk has finished
    // going through the children lists.
    DefaultComparisonPropertyProcessor processor = new DefaultComparisonPropertyProcessor();
    PropertyGroupWalker walker = new PropertyGroupWalker();
    walker.walk(config, schema, processor);

    List<IConfigurable> configurablesWithDefault = processor.getWithDefaultConfigurables();

    // Elements with a schema default are processed before those without one, and both passes
    // detach nodes from the same tree in place.
    for (IConfigurable configurableWithDefault : configurablesWithDefault) {
      processConfigurableWithDefault(prevConfig, defaultConfig, schema, configurableWithDefault);
    }

    List<IConfigurable> configurablesWithoutDefault = processor.getWithoutDefaultConfigurables();

    for (IConfigurable configurableWithoutDefault : configurablesWithoutDefault) {
      processConfigurableWithoutDefault(prevConfig, defaultConfig, schema, configurableWithoutDefault);
    }
  }

  /**
   * Handles an element whose schema entry has no default; the default tree may still contain a
   * value for it. Removes a property or group that is absent from the default tree and empty, or
   * that equals its counterpart there.
   */
  private void processConfigurableWithoutDefault(@Nullable PropertyGroup prevConfig, PropertyGroup defaultConfig,
                                                 YamlSchemaImpl schema, IConfigurable configurableWithoutDefault) {

    // If Previous config exists remove check.
    boolean existedInOldConfig = prevConfig != null && exist(configurableWithoutDefault.getPath(), prevConfig);
    // An element that was present in the previous flush is kept as written, even if it equals the
    // default.
    if (existedInOldConfig) {
      return;
    }

    // Property case.
    if (TypeUtils.isProperty(configurableWithoutDefault.getClass())) {
      Property property = configurableWithoutDefault.asProperty();
      IConfigurable defaultConfigurable = getValueByXPath(property.getPath(), defaultConfig);

      // A property counts as unset only when it is missing from the default tree and its own value
      // is null.
      boolean hasNoDefaultAndNoValue = defaultConfigurable == null && property.getValue() == null;
      boolean isPrimitiveAndDefaultValue = defaultConfigurable != null
          && isEqualsObjects(defaultConfigurable.asProperty(), property, schema);

      if (hasNoDefaultAndNoValue || isPrimitiveAndDefaultValue) {
        configurableWithoutDefault.getParent().asPropertyGroup().getChildren()
            .remove(configurableWithoutDefault);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Removed optional property as equal to default, path: {}.",
              configurableWithoutDefault.getPath());
        }
      }
    } else {
      // PropertyGroup case.
      PropertyGroup group = configurableWithoutDefault.asPropertyGroup();

      IConfigurable defaultConfigurable = getValueByXPath(group.getPath(), defaultConfig);

      // A group counts as unset when it is missing from the default tree and has no children.
      boolean hasNoDefaultAndNoValue = defaultConfigurable == null && group.getChildren().size() == 0;
      boolean isEqualsToDefault = defaultConfigurable != null
          && isEqualsObjects(defaultConfigurable, group, schema);

      // The parent is captured before the removal below, so the polymorphic check that follows can
      // still act on it.
      PropertyGroup parent = configurableWithoutDefault.getParent().asPropertyGroup();
      if (hasNoDefaultAndNoValue || isEqualsToDefault) {
        configurableWithoutDefault.getParent().asPropertyGroup().getChildren()
            .remove(configurableWithoutDefault);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Removed optional property group as equal to default, path: {}.",
              configurableWithoutDefault.getPath());
        }
      }

      // Looks at the parent's polymorphic marker. A non-polymorphic parent with an empty group, or
      // a polymorphic parent with a one-child group, leads to a lookup of the merged custom type.
      // The group is then removed when the schema marks that attribute as required. List.remove on
      // a group that is already detached simply returns false.
      String polymorphic = parent.getStringProperty("polymorphic");
      if ((polymorphic == null && group.getChildren().size() == 0)
          || (polymorphic != null && group.getChildren().size() == 1)) {
        PropertyGroup customType = schema.getMergedCustomType(polymorphic);
        if (customType != null) {
          IConfigurable attr = schema.getCustomTypeAttribute(customType, group.getName());
          if (schema.isRequired(attr)) {
            parent.getChildren().remove(group);
          }
        }
      }

    }
  }

  /**
   * Handles an element whose schema entry declares a default. A property is removed when it equals
   * the default. A group is replaced by the subset of its children that differ from the default
   * group.
   */
  private void processConfigurableWithDefault(@Nullable PropertyGroup prevConfig, PropertyGroup defaultConfig,
                                              YamlSchemaImpl schema, IConfigurable configurableWithDefault) {

    // If Previous config exists remove check.
    boolean existedInOldConfig = prevConfig != null && exist(configurableWithDefault.getPath(), prevConfig);
    if (existedInOldConfig) {
      return;
    }

    // Property case.
    if (TypeUtils.isProperty(configurableWithDefault.getClass())) {
      Property property = configurableWithDefault.asProperty();
      IConfigurable defaultConfigurable = getValueByXPath(property.getPath(), defaultConfig);

      // If the default tree has no node at this path, the comparison with null returns false and
      // the property is kept.
      if (isEqualsObjects(property, defaultConfigurable, schema)) {
        configurableWithDefault.getParent().asPropertyGroup().getChildren().remove(configurableWithDefault);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Removed optional property as equal to default, path: {}.", configurableWithDefault.getPath());
        }
      }
    } else { // PropertyGroup case.

      IConfigurable defaultConfigurable = getValueByXPath(configurableWithDefault.getPath(), defaultConfig);

      List<UpdatedElementInfo> infos = new ArrayList<>();

      PropertyGroup diff;
      // With no default group to compare against, the whole group counts as the difference; it is
      // detached and then re-appended below.
      if (defaultConfigurable == null) {
        diff = configurableWithDefault.asPropertyGroup();
      } else {
        diff = differences(configurableWithDefault.asPropertyGroup(), defaultConfigurable.asPropertyGroup(),
            schema, infos);
      }

      // Remove the group, to insert only the differing values.
      configurableWithDefault.getParent().asPropertyGroup().getChildren().remove(configurableWithDefault);

      if (diff.getChildren().size() != 0) {
        configurableWithDefault.getParent().asPropertyGroup().getChildren().add(diff);
        if (LOGGER.isDebugEnabled()) {
          // Logs each original child that has no same-named counterpart in the diff, because those
          // are the children dropped as equal to the default.
          for (IConfigurable child : configurableWithDefault.asPropertyGroup().getChildren()) {
            IConfigurable diffChild = diff.getConfigurable(child.getName());
            if (diffChild == null) {
              LOGGER.debug("Removed optional property/property group as equal to default, path: {}.",
                  child.getPath());
            }
          }
        }
      } else {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Removed optional property group as equal to default, path: {}.",
              configurableWithDefault.getPath());
        }
      }
    }
  }

  // Moves the polymorphic element to the end of the collection.
  private void makePolymorphicLast(Collection<IConfigurable> collection) {

    Iterator<IConfigurable> iter = collection.iterator();

    IConfigurable polymorphic = null;

    while (iter.hasNext()) {
      IConfigurable cfg = iter.next();
      if ("polymorphic".equals(cfg.getName())) {
        polymorphic = cfg;
      }
    }
    if (polymorphic != null) {
      collection.remove(polymorphic);
      collection.add(polymorphic);
    }
  }

  /**
   * Compares {@link IConfigurable}s with same names, if comparison gives difference, such nodes transfers to result
   * group. If group 1 has node which group2 hasn't, then such node also transfers.
   *
   * @param group1 First PropertyGroup to compare.
   * @param group2 Second PropertyGroup to compare.
   * @param schema Used schema.
   * @param infos  List where updated element infos are collected.
   * @return PropertyGroup with differences.
   */
  private PropertyGroup differences(PropertyGroup group1, PropertyGroup group2, YamlSchemaImpl schema,
                                    List<UpdatedElementInfo> infos) {

    // Both groups are reordered so that polymorphic is visited after every other child.
    makePolymorphicLast(group1.getChildren());
    makePolymorphicLast(group2.getChildren());

    // The result takes group1's name and parent, so it can stand in for group1 in the tree.
    // Example: group1 {port: 80, host: a} against group2 {port: 80, host: b} yields a group
    // holding only host, provided the schema comparison says 80 equals 80.
    PropertyGroup result = new PropertyGroup(group1.getName(), group1.getParent());

    for (IConfigurable group1Configurable : group1.getChildren()) {
      IConfigurable group2Configurable = group2.getConfigurable(group1Configurable.getName());

      // A child with no same-named counterpart in group2 is always kept.
      if (group2Configurable == null) {
        result.getChildren().add(group1Configurable);
        continue;
      }

      // A property facing a group, or a group facing a property, counts as different and is kept.
      if ((group1Configurable.isProperty() && !group2Configurable.isProperty())
          || (group1Configurable.isPropertyGroup() && !group2Configurable.isPropertyGroup())) {
        result.getChildren().add(group1Configurable);
        continue;
      }
      if (group1Configurable.isProperty() && group2Configurable.isProperty()) {
        if (!isEqualsObjects(group1Configurable, group2Configurable, schema)) {
          result.getChildren().add(group1Configurable);
        }
        continue;
      }
      // Nested groups are compared recursively, and only their differing children are carried into
      // the result.
      if (group1Configurable.isPropertyGroup() && group2Configurable.isPropertyGroup()) {
        PropertyGroup diff = differences(group1Configurable.asPropertyGroup(), group2Configurable.asPropertyGroup(),
            schema, infos);
        if (diff.getChildren().size() != 0) {
          result.getChildren().add(diff);
          continue;
        } else if (isEmptyPropertyGroupWithPolymorphic(diff)) {
          continue;
        }
      }
      // Reached when a nested group's difference came back empty, or when an element is neither
      // property nor group. The element is then recorded in infos under the parent's path.
      infos.add(new UpdatedElementInfo(new YamlDocumentElementIdentifier(group1.getPath()),
          group1Configurable.getName()));
    }

    // The polymorphic marker is added to a non-empty result, so the reduced group still identifies
    // its custom type.
    if (result.getChildren().size() > 0) {
      Property polymorphicProperty = group1.getProperty("polymorphic");
      if (polymorphicProperty != null) {
        result.getChildren().add(polymorphicProperty);
      }
    }
    return result;
  }

  /**
   * True only for a group with exactly one child, a property named polymorphic.
   */
  private boolean isEmptyPropertyGroupWithPolymorphic(PropertyGroup group) {
    if (group.getChildren().size() != 1) {
      return false;
    }
    IConfigurable configurable = group.getChildren().get(0);
    if (configurable.isPropertyGroup()) {
      return false;
    }
    Property property = configurable.asProperty();
    return "polymorphic".equals(property.getName());
  }

  /**
   * Compares two {@link IConfigurable}s with using of schema info.
   *
   * @param configurable1 First IConfigurable to compare.
   * @param configurable2 Second IConfigurable to compare.
   * @param schema        Used schema.
   * @return true of configurables is equal.
   */
  private boolean isEqualsObjects(IConfigurable configurable1, IConfigurable configurable2, YamlSchemaImpl schema) {
    if (configurable1 == null && configurable2 == null) {
      return true;
    }
    if (configurable1 != null && configurable2 != null) {

      // Two properties that are both null are equal. Exactly one null value makes them unequal.
      if (configurable1.isProperty() && configurable2.isProperty()
          && configurable1.asProperty().getValue() == null && configurable2.asProperty().getValue() == null) {
        return true;
      }
      if (configurable1.isProperty() && configurable2.isProperty() && configurable1.asProperty().getValue() == null) {
        return false;
      }
      if (configurable1.isProperty() && configurable2.isProperty() && configurable2.asProperty().getValue() == null) {
        return false;
      }
      if (configurable1.isProperty() && configurable2.isProperty()) {
        // Equal values returned by equals settle the case at once. Unequal values fall through to
        // the type-aware comparison, which may still judge them equal, for example by their string
        // forms.
        if (configurable1.asProperty().getValue().equals(configurable2.asProperty().getValue())) {
          return true;
        }
      }

      // polymorphic is compared by its string value
      if ("polymorphic".equals(configurable1.getName())
          && "polymorphic".equals(configurable2.getName())) {
        return configurable1.asProperty().getStringValue().equals(configurable2.asProperty().getStringValue());
      }

      // A named element gets its type from the attribute entry of its parent's custom type, via
      // getSchemaElement.
      if (configurable1.getName() != null) {
        YamlSchemaElement element = getSchemaElement(configurable1, schema);
        final String type = element.getType();
        return isEqualsObjects(configurable1, configurable2, schema, type);
      }

      // root

      String type = schema.getHierarchicalType(new YamlDocumentElementIdentifier(configurable1.getParent().getPath()),
          configurable1);
      return isEqualsObjects(configurable1, configurable2, schema, type);

    }
    return false;
  }

  /**
   * Walks up the parent chain and returns the nearest ancestor that is a PropertyGroup, skipping
   * any property ancestors such as a list. Returns null if no ancestor is a group.
   */
  @Nullable
  private PropertyGroup getParent(IConfigurable configurable) {
    IConfigurable parent = configurable.getParent();
    while (parent != null) {
      if (TypeUtils.isPropertyGroup(parent.getClass())) {
        return parent.asPropertyGroup();
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Compares two elements using an already known schema type. Mismatched kinds or names are
   * unequal. The type then selects simple string, factory, list/set, map, plain property or
   * recursive group comparison.
   */
  private boolean isEqualsObjects(IConfigurable configurable1, IConfigurable configurable2, YamlSchemaImpl schema, String type) {
    if (configurable1 == null && configurable2 == null) {
      return true;
    }
    if (configurable1 != null && configurable2 != null) {

    if ((configurable1.isProperty() && !configurable2.isProperty())
        || (configurable1.isPropertyGroup() && !configurable2.isPropertyGroup())) {
        return false;
      }

      if (!Objects.equals(configurable1.getName(), configurable2.getName())) {
        return false;
      }

      // Simple types are compared by their string values, case-sensitively.
      if (YamlSchemaConstants.isEmbeddedSimpleType(type)) {
        String value1 = configurable1.asProperty().getStringValue();
        String value2 = configurable2.asProperty().getStringValue();

        return isEqualsSimpleObjects(value1, value2);
      }

      // Factory types are parsed into the class the schema maps the type to, and compared after
      // parsing.
      if (YamlSchemaConstants.isEmbeddedFactoryType(type)) {
        Class<?> clazz = YamlSchemaConstants.getClassForSchemaType(type);

        String value1 = configurable1.asProperty().getStringValue();
        String value2 = configurable2.asProperty().getStringValue();

        return isEqualsFactoryObjects(value1, value2, clazz);
      }

      if ("list".equals(type)) {
        Property listProperty1 = configurable1.asProperty();
        Property listProperty2 = configurable2.asProperty();

        return isEqualsListSetProperties(listProperty1, listProperty2, schema);
      }

      if ("set".equals(type)) {
        Property setProperty1 = configurable1.asProperty();
        Property setProperty2 = configurable2.asProperty();

        return isEqualsListSetProperties(setProperty1, setProperty2, schema);
      }

      // Either side of a map may be stored as a Property holding a Map or as a PropertyGroup. Both
      // are normalized into a Property carrying a Map, with the original name and parent, so that
      // isEqualsMapProperties can resolve the schema element.
      if ("map".equals(type)) {
        final Property mapProperty1;
        Map<?, ?> map2;
        PropertyGroup mapPropertyGroup2;
        if (configurable2.isProperty()) {
          map2 = (Map<?, ?>) configurable2.asProperty().getValue();
          // This group is created only to carry the name and parent; its children are never used.
          mapPropertyGroup2 = new PropertyGroup(configurable2.getName(), configurable2.getParent());
        } else {
          mapPropertyGroup2 = configurable2.asPropertyGroup();
          map2 = convertPropertyGroupToMap(mapPropertyGroup2);
        }

        Map<?, ?> map1;
        PropertyGroup mapPropertyGroup1;
        if (configurable1.isProperty()) {
          map1 = (Map<?, ?>) configurable1.asProperty().getValue();
          mapPropertyGroup1 = new PropertyGroup(configurable1.getName(), configurable1.getParent());
        } else {
          mapPropertyGroup1 = configurable1.asPropertyGroup();
          map1 = convertPropertyGroupToMap(mapPropertyGroup1);
        }
        final Property mapProperty2 = new Property(mapPropertyGroup2.getName(), map2, mapPropertyGroup2.getParent());
        mapProperty1 = new Property(mapPropertyGroup1.getName(), map1, mapPropertyGroup1.getParent());

        return isEqualsMapProperties(mapProperty1, mapProperty2, schema);
      }

      // Any remaining property type is compared by the string forms of the values.
      if (configurable1.isProperty()) {
        return isEqualsSimpleObjects(configurable1.asProperty().getValue(), configurable2.asProperty().getValue());
      }

      // deep dive

      Map<?, ?> map1 = convertPropertyGroupToMap(configurable1.asPropertyGroup());
      Map<?, ?> map2 = convertPropertyGroupToMap(configurable2.asPropertyGroup());

      String valueType = (String) map1.get("polymorphic");

      return compareMaps(map1, map2, configurable1.getParent(), configurable2.getParent(), schema, valueType);
    }
    return false;
  }

  /**
   * Parses both strings as the given class and compares the results. Several classes have
   * dedicated handling. Other classes go through their public static fromString method found by
   * reflection, and their toString forms are compared. Reflection failures are rethrown as
   * TypedConfigException.
   */
  private boolean isEqualsFactoryObjects(String obj1Str, String obj2Str, Class<?> clazz) {
    // Process old and new factory values.
    try {
      // The reflective lookup runs inside AccessController.doPrivileged. It happens before the
      // class checks, so it runs even for the classes handled explicitly below.
      Method fromStringMethod = AccessController.doPrivileged(new PrivilegedAction<Method>() {
        @Override
        public Method run() {
          return ReflectionUtils.getPublicStaticFromStringMethod(clazz);
        }
      });

      if (Timescale.class.equals(clazz)) {
        Timescale duration1 = Timescale.fromString(obj1Str);
        Timescale duration2 = Timescale.fromString(obj2Str);
        return duration1.equals(duration2);
      } else if (InetSocketAddress.class.equals(clazz)) {
        InetSocketAddress address1 = getInetSocketAddress(obj1Str);
        InetSocketAddress address2 = getInetSocketAddress(obj2Str);
        // Addresses are compared by host string and port. Because the addresses are unresolved, no
        // name lookup takes place.
        return address1.getHostString().equals(address2.getHostString())
            && address1.getPort() == address2.getPort();
      } else if (InetAddress.class.equals(clazz)) {// strict equals
        // Plain addresses must match character for character, so two spellings of the same address
        // count as different.
        return obj1Str.equals(obj2Str);
      } else if (Calendar.class.equals(clazz)) {
        // The converter writes date and dateTime in one fixed format, so the text is the value.
        return obj1Str.equals(obj2Str);
      } else if (LocalTime.class.equals(clazz)) {
        // A parse failure is wrapped in TypedConfigException instead of being reported as
        // inequality.
        try {
          LocalTime time1 = LocalTime.parse(obj1Str);
          LocalTime time2 = LocalTime.parse(obj2Str);
          return time1.equals(time2);
        } catch (DateTimeParseException e) {
          throw new TypedConfigException(e);
        }
      } else if (ByteSize.class.equals(clazz)) {
        // If parsing fails, the value is retried with ByteSizeUnit.B appended, so a value written
        // without a unit can be read as bytes. The two parsed sizes are compared by their toString
        // forms.
        Object res1;
        try {
          res1 = ByteSize.fromString(obj1Str);
        } catch (IllegalArgumentException e) {
          res1 = ByteSize.fromString(obj1Str + ByteSizeUnit.B);
        }

        Object res2;
        try {
          res2 = ByteSize.fromString(obj2Str);
        } catch (IllegalArgumentException e) {
          res2 = ByteSize.fromString(obj2Str + ByteSizeUnit.B);
        }

        String strValue1 = res1.toString();
        String strValue2 = res2.toString();
        return strValue1.equals(strValue2);
      } else { // fromString
        Object res1 = fromStringMethod.invoke(null, obj1Str);
        Object res2 = fromStringMethod.invoke(null, obj2Str);
        String strValue1 = res1.toString();
        String strValue2 = res2.toString();
        return strValue1.equals(strValue2);
      }
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new TypedConfigException(e);
    }

  }

  /**
   * Splits at the last colon, so any colons inside the host part stay in the host. Example:
   * "host:8080" gives host "host" and port 8080. Input without a colon makes substring throw, and
   * a non-numeric port makes parseInt throw NumberFormatException. An unresolved address is
   * created, so no DNS lookup is made.
   */
  private InetSocketAddress getInetSocketAddress(String address) {
    final int index = address.lastIndexOf(":");
    final String ip = address.substring(0, index);
    final String portStr = address.substring(index + 1);
    final int port = Integer.parseInt(portStr);
    return InetSocketAddress.createUnresolved(ip, port);
  }

  /**
   * Compare two simple objects with using of its String representation.
   *
   * @param obj1 First simple object.
   * @param obj2 Second simple object.
   * @return true if Strings equals, else false.
   */
  private boolean isEqualsSimpleObjects(Object obj1, Object obj2) {
    // Both arguments are dereferenced, so neither may be null here. Only a null returned by
    // toString is turned into an empty string.
    String strValue1 = GearsStrings.nullToEmpty(obj1.toString());
    String strValue2 = GearsStrings.nullToEmpty(obj2.toString());

    // Case-sensitive comparison
    return strValue2.equals(strValue1);

  }

  /**
   * Properties become their string values and groups become nested maps, so the map mirrors the
   * tree. LinkedHashMap keeps child order. A later child with a duplicate name overwrites an
   * earlier one.
   */
  private Map<?, ?> convertPropertyGroupToMap(PropertyGroup group) {
    final Map<Object, Object> map = new LinkedHashMap<>();

    for (IConfigurable child : group.getChildren()) {
      String key = child.getName();
      if (TypeUtils.isProperty(child.getClass())) {
        String value = ((Property) child).getStringValue();
        map.put(key, value);
      } else {
        PropertyGroup childPropertyGroup = child.asPropertyGroup();
        final Map<?, ?> childMap = convertPropertyGroupToMap(childPropertyGroup);
        map.put(key, childMap);
      }
    }
    return map;
  }

  /**
   * The value type of the map is read from the schema entry of the first property and applies to
   * the values on both sides.
   */
  private boolean isEqualsMapProperties(Property property1, Property property2, YamlSchemaImpl schema) {
    YamlSchemaElement element = getSchemaElement(property1, schema);
    String type = element.getMapValueType();

    Map<String, ?> map1 = (Map<String, ?>) property1.getValue();
    Map<String, ?> map2 = (Map<String, ?>) property2.getValue();

    return compareMaps(map1, map2, property1, property2, schema, type);
  }

  /**
   * Maps of different sizes are unequal. Each key of map1 is looked up in map2; a missing key
   * yields null, which makes the maps unequal unless map1's value is also null. Example: {a: 1}
   * against {a: 2} returns false.
   */
  private boolean compareMaps(Map<?, ?> map1, Map<?, ?> map2, IConfigurable parent1, IConfigurable parent2, YamlSchemaImpl schema, String type) {
    if (map1.size() != map2.size()) {
      return false;
    }
    for (Map.Entry<?, ?> entry1 : map1.entrySet()) {
      Object map2Value = map2.get(entry1.getKey());
      if (entry1.getValue() == null && map2Value == null) {
        continue;
      }
      if (entry1.getValue() != null && map2Value != null) {
        // Values that are equal by equals need no further checks.
        if (!entry1.getValue().equals(map2Value)) {
          Object obj1 = entry1.getValue();
          Object obj2 = map2Value;
          // A differing value that is not an IConfigurable ends the whole comparison with that
          // equals result, which is false. Maps built by convertPropertyGroupToMap hold only
          // strings and maps, so they always stop here on a difference.
          if (!TypeUtils.isIConfigurable(entry1.getValue().getClass())) {
            return entry1.getValue().equals(map2Value);
          }
          // A property value is wrapped in a group named after its key, and a group value has its
          // children copied into one. Both sides are then compared as groups with the given type.
          if (!TypeUtils.isPropertyGroup(obj1.getClass())) {
            obj1 = new PropertyGroup(entry1.getKey().toString(), parent1);
            if (TypeUtils.isProperty(entry1.getValue().getClass())) {
              ((PropertyGroup) obj1).getChildren().add((Property) entry1.getValue());
            } else {
              List<IConfigurable> children = ((PropertyGroup) entry1.getValue()).getChildren();
              ((PropertyGroup) obj1).getChildren().addAll(children);
            }
          }
          if (!TypeUtils.isPropertyGroup(obj2.getClass())) {
            obj2 = new PropertyGroup(entry1.getKey().toString(), parent2);
            if (TypeUtils.isProperty(map2Value.getClass())) {
              ((PropertyGroup) obj2).getChildren().add((Property) map2Value);
            } else {
              List<IConfigurable> children = ((PropertyGroup) map2Value).getChildren();
              ((PropertyGroup) obj2).getChildren().addAll(children);
            }
          }
          if (!isEqualsObjects((PropertyGroup) obj1, (PropertyGroup) obj2, schema, type)) {
            return false;
          }
        }
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Resolves the schema entry of an element as an attribute of its parent group's custom type. The
   * type is chosen by the parent's polymorphic string, and the id takes the form of the custom
   * type path followed by /attributes/ and the element name. It throws IllegalStateException when
   * no group ancestor exists.
   */
  private YamlSchemaElement getSchemaElement(IConfigurable configurable, YamlSchemaImpl schema) {
    PropertyGroup parent = getParent(configurable);
    if (parent == null) {
      throw new IllegalStateException("IConfigurable " + configurable.getName() + " has no parent");
    }
    String polymorphic = parent.getStringProperty("polymorphic");
    PropertyGroup customType = schema.getCustomType(polymorphic);
    String idStr = customType.getPath() + "/attributes/" + configurable.getName();
    IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(idStr);
    return (YamlSchemaElement) schema.getSchemaElement(id);
  }

  /**
   * Compare two lists or sets with using of schema info.
   *
   * @param property1 First type Property.
   * @param property2 Second type Property.
   * @param schema    Used schema.
   * @return true if properties equal.
   */
  private boolean isEqualsListSetProperties(Property property1, Property property2, YamlSchemaImpl schema) {
    YamlSchemaElement element = getSchemaElement(property1, schema);
    String type = element.getListElementType();

    // Elements are compared by position in iteration order, so two sets with the same members in
    // different order count as unequal.
    Collection<?> list1 = (Collection<?>) property1.getValue();
    Collection<?> list2 = (Collection<?>) property2.getValue();

    if (list1.size() != list2.size()) {
      return false;
    }

    final Object[] arr1 = list1.toArray();
    final Object[] arr2 = list2.toArray();

    for (int i = 0; i < list1.size(); i++) {
      Object obj1 = arr1[i];
      Object obj2 = arr2[i];

      // Two null elements at the same position match. A single null makes the collections unequal.
      if (obj1 == null && obj2 == null) {
        continue;
      }

      if (obj1 == null || obj2 == null) {
        return false;
      }

      // Element types selected by isEmbeddedTypeWoListSetMap are compared as properties. A raw
      // value is wrapped in a nameless Property whose parent is the collection property, so the
      // name check in the typed comparison passes because both names are null.
      if (YamlSchemaConstants.isEmbeddedTypeWoListSetMap(type)) {
        if (!TypeUtils.isProperty(obj1.getClass())) {
          obj1 = new Property(null, obj1, property1);
        }
        if (!TypeUtils.isProperty(obj2.getClass())) {
          obj2 = new Property(null, obj2, property2);
        }
        if (!isEqualsObjects((Property) obj1, (Property) obj2, schema, type)) {
          return false;
        }
      } else {
        // Other elements are compared as groups; a non-group element is kept inside its nameless
        // group, so its value still takes part in the comparison.
        if (!TypeUtils.isPropertyGroup(obj1.getClass())) {
          // The nameless wrapper group takes the collection property as its parent, so nested
          // schema lookups start from the list.
          final PropertyGroup group1 = new PropertyGroup(null, property1);
          group1.getChildren().add(TypeUtils.isProperty(obj1.getClass()) ? (Property) obj1 : new Property(null, obj1, property1));
          obj1 = group1;
        }
        if (!TypeUtils.isPropertyGroup(obj2.getClass())) {
          final PropertyGroup group2 = new PropertyGroup(null, property2);
          group2.getChildren().add(TypeUtils.isProperty(obj2.getClass()) ? (Property) obj2 : new Property(null, obj2, property2));
          obj2 = group2;
        }
        if (!isEqualsObjects((PropertyGroup) obj1, (PropertyGroup) obj2, schema, type)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Check is XPath exist in document.
   *
   * @param path   XPath.
   * @param config Config.
   * @return true if node with given path exist in document.
   */
  private boolean exist(String path, PropertyGroup config) {
    Object resolved = new XPathResolver().resolve(path, config);
    return (resolved != null);
  }

  /**
   * Gets node or attribute value from given document by its' XPath.
   *
   * @param xpath  XPath to get node.
   * @param config Config to get from node.
   * @return node or attribute from config.
   */
  private IConfigurable getValueByXPath(String xpath, PropertyGroup config) {
    try {
      Object resolved = new XPathResolver().resolve(xpath, config);
      if (resolved == null) {
        return null;
      }
      if (!TypeUtils.isIConfigurable(resolved.getClass())) {
        return null;
      }
      return (IConfigurable) resolved;
    } catch (XPathResolvingException e) {
      // node didn't exist in default
      return null;
    }
  }

  /**
   * Walk callback that sorts every visited element that has a schema entry into the with-default
   * or without-default list. Each callback returns false for elements of embedded types other than
   * list, set and map, and for elements not found in the schema.
   */
  private static class DefaultComparisonPropertyProcessor implements IConfigurableWalkProcessor {

    /**
     * Both lists are filled during the walk and read by removeUnchangedConfigurables once the walk
     * is over. They keep visiting order.
     */
    protected List<IConfigurable> withDefaultConfigurables = new ArrayList<>();
    protected List<IConfigurable> withoutDefaultConfigurables = new ArrayList<>();

    @Override
    public boolean process(PropertyGroup parent, IConfigurable child, String propertyName,
                           IDocumentElementIdentifier childId, IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {

      checkSchemaOptionalAndAddIfNecessary(schema, child, childId);

      return !isEmbeddedType(schema, childId);
    }

    @Override
    public boolean processList(PropertyGroup parent, Property listProperty, IDocumentElementIdentifier listId,
                               IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {

      checkSchemaOptionalAndAddIfNecessary(schema, listProperty, listId);

      return !isEmbeddedType(schema, listId);
    }

    @Override
    public boolean processListElement(PropertyGroup parent, Property listProperty, IConfigurable listElement, IDocumentElementIdentifier listElementId,
                                      IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {

      // The owning list property, not the element, is registered under the element's schema id.
      // The same list property can therefore appear in a result list once per element.
      checkSchemaOptionalAndAddIfNecessary(schema, listProperty, listElementId);

      return !isEmbeddedType(schema, listElementId);
    }

    @Override
    public boolean processMap(PropertyGroup parent, Property mapProperty, IDocumentElementIdentifier mapId,
                              IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {

      checkSchemaOptionalAndAddIfNecessary(schema, mapProperty, mapId);

      return !isEmbeddedType(schema, mapId);
    }

    /**
     * The walk is never stopped early.
     */
    @Override
    public boolean continueProcessing() {
      return true;
    }

    public List<IConfigurable> getWithDefaultConfigurables() {
      return withDefaultConfigurables;
    }

    public List<IConfigurable> getWithoutDefaultConfigurables() {
      return withoutDefaultConfigurables;
    }

    /**
     * Puts an element into one of the two lists, depending on whether the schema returns a default
     * for its element description. An element missing from the schema goes into neither list and
     * is never removed.
     */
    protected void checkSchemaOptionalAndAddIfNecessary(YamlSchemaImpl schema, IConfigurable configurable,
                                                        IDocumentElementIdentifier childId) {
      try {
        YamlSchemaElement element = (YamlSchemaElement) schema.getSchemaElement(childId);

        IConfigurable defaultConfigurable = schema.getDefault(element.getSchemaElementDescription());

        if (defaultConfigurable != null) {
          withDefaultConfigurables.add(configurable);
        } else {
          withoutDefaultConfigurables.add(configurable);
        }
      } catch (SchemaNotFoundElementException e) {
        // Do nothing.
      }
    }

    /**
     * An element missing from the schema counts as embedded, so its callback returns false just as
     * it does for simple types.
     */
    protected boolean isEmbeddedType(YamlSchemaImpl schema, IDocumentElementIdentifier childId) {

      try {
        YamlSchemaElement element = (YamlSchemaElement) schema.getSchemaElement(childId);
        String type = element.getType();
        return YamlSchemaConstants.isEmbeddedTypeWoListSetMap(type);
      } catch (SchemaNotFoundElementException e) {
        return true;
      }
    }
  }
}
