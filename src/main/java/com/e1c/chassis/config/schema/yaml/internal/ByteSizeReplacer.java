/*
 * Rewrites the integer values of byteSize properties in a config as strings made of a number and a
 * unit. ByteSizeFinder supplies the properties, and for each one the same path is looked up in the
 * old config with ConfigValueExtractor. The unit of the old value is kept, with B as the fallback.
 * Scalars are handled inline, lists by index through replaceByteSizeList and maps by key through
 * replaceByteSizeMap, each changing values in place.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.bytesize.ByteSizeUnit;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class ByteSizeReplacer {

    /**
     * Rewrites byteSize typed values as strings with a unit taken from the old config,
     * {@link ByteSizeUnit#B} when there is none.
     *
     * @param schema - yaml schema
     * @param config - property group
     * @param oldConfig - property group
     */
    public void replaceByteSizePropertyValues(YamlSchemaImpl schema, PropertyGroup config,
                                              @Nullable PropertyGroup oldConfig) {
        List<Property> properties = new ByteSizeFinder().findByteSizeProperties(schema, config);
        for (Property property : properties) {
            // A property with no value is left as it is.
            if (property.getValue() == null) {
                continue;
            }
            Object oldProperty = null;
            if(oldConfig != null) {
                oldProperty = new ConfigValueExtractor(schema, oldConfig)
                        .getValue(property.getPath());
            }

            // The choice uses the runtime class of the value; anything that is neither a list nor
            // a map is treated as a single value.
            if(TypeUtils.isList(property.getValue().getClass())) {
                List<Object> newList = (List<Object>) property.getValue();
                // The old value is the list property itself, holding a list of Property, or the
                // map's property group.
                replaceByteSizeList(newList,
                        oldProperty == null ? null : (List<Property>) ((Property) oldProperty).getValue());
            } else if(TypeUtils.isMap(property.getValue().getClass())) {
                Map<Object, Object> newMap = (Map<Object, Object>) property.getValue();
                replaceByteSizeMap(newMap, oldProperty instanceof PropertyGroup ? (PropertyGroup) oldProperty : null);
            } else {
                ByteSizeUnit unit;
                if (oldProperty == null) {
                    unit = ByteSizeUnit.B;
                } else {
                    // The old value is parsed with ByteSize.fromString only to learn its unit; for
                    // example, without an old config the unit is B, and 2048 is written as its
                    // conversion from B to B, a space and B's string form.
                    ByteSize byteSize = ByteSize.fromString(((Property)oldProperty).getStringValue());
                    unit = byteSize.getByteSizeUnit();
                }

                try {
                    // The new value must be a plain integer string; anything else, such as a value
                    // already carrying a unit, makes BigInteger throw and the property stays
                    // unchanged.
                    BigInteger intValue = new BigInteger(property.getStringValue());
                    BigInteger convertedValue = ByteSizeUnit.B.convert(intValue, unit);
                    property.setValue(convertedValue + " " + unit.toString());
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    protected void replaceByteSizeMap(Map<Object, Object> newMap, PropertyGroup oldMap) {
        for (Map.Entry<Object, Object> entry:newMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // Old entries are looked up by the key's String.valueOf form, so key 8 matches the old
            // property named "8".
            Property oldProperty = oldMap == null ? null : oldMap.getProperty(String.valueOf(entry.getKey()));
            ByteSizeUnit unit;
            if (oldProperty != null ) {
                ByteSize oldByteSize = ByteSize.fromString(oldProperty.getStringValue());
                unit = oldByteSize.getByteSizeUnit();
            } else {
                unit = ByteSizeUnit.B;
            }

            // As in the scalar case, a value that is not a plain integer is left unchanged.
            BigInteger intValue;
            try {
                intValue = new BigInteger(entry.getValue().toString());
            } catch (NumberFormatException ignored) {
                continue;
            }
            BigInteger convertedIntValue = ByteSizeUnit.B.convert(intValue, unit);

            // The entry is replaced through the entry set, so newMap itself is changed.
            entry.setValue(convertedIntValue + " " + unit.toString());
        }
    }

    protected void replaceByteSizeList(List<Object> newList, List<Property> oldList) {
        for (int i = 0; i < newList.size(); i++) {
            Object newValue = newList.get(i);
            if (newValue == null) {
                continue;
            }
            ByteSizeUnit unit;
            // Units pair up by position; for example, with a two-element old list, indexes 0 and 1
            // reuse the old units and index 2 falls back to B.
            if (oldList != null && oldList.size() - 1 >= i) {
                Property oldProperty = oldList.get(i);
                ByteSize oldByteSize = ByteSize.fromString(oldProperty.getStringValue());
                unit = oldByteSize.getByteSizeUnit();
            } else {
                unit = ByteSizeUnit.B;
            }
            BigInteger value;
            try {
                value = new BigInteger(newValue.toString());
            } catch (NumberFormatException ignored) {
                continue;
            }
            BigInteger convertedValue = ByteSizeUnit.B.convert(value, unit);
            newList.set(i, convertedValue + " " + unit.toString());
        }
    }

}
