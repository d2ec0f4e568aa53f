/*
 * Checks one configuration property against the restriction entries of its schema description and
 * appends each violation, as a YamlConfigItemInfo, to an error list supplied by the caller.
 * validate walks the children of the schema group and hands each one to a checker chosen by the
 * child's name. For min and max, the group's "type" decides between a numeric, byte-size or
 * duration comparison. Map keys, map values and list elements are checked against their declared
 * types. For custom types this recurses into new validators of this class, or into
 * PropertyGroupRestrictionsValidator, and all of them share the same error list, schema, config
 * root and class loader. References are resolved against the whole config through
 * ReferenceProcessor.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.config.schema.ConfigValidationException;
import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.SchemaValidationException;
import com.e1c.chassis.config.schema.TypedConfigException;
import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.ConfigConversionException;
import com.e1c.chassis.config.schema.yaml.internal.IConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.SchemaNotFoundElementException;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigItemInfo;
import com.e1c.chassis.config.schema.yaml.internal.YamlSchemaElement;
import com.e1c.chassis.config.schema.yaml.internal.config.ReferenceProcessor;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.AllowWildcardRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.IRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.MaxByteSizeRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.MaxDurationRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.MaxLengthStringRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.MaxNumericRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.MaxSizeRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.MinByteSizeRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.MinDurationRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.MinLengthStringRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.MinNumericRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.MinSizeRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.RegexpStringRestriction;
import com.e1c.chassis.config.schema.yaml.internal.schema.restrictions.RequiredRestriction;
import com.e1c.chassis.config.schema.yaml.internal.utils.ExceptionUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.ReflectionUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeConversionException;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeValueUtils;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.bytesize.ByteSizeUnit;
import com.e1c.chassis.gears.net.HostAndPort;
import com.e1c.chassis.gears.time.Timescale;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public class PropertyRestrictionsValidator {

	/**
	 * The caller's list, appended to and never cleared. Nested validators receive this same
	 * reference, so errors from every depth collect in one list, which validate returns.
	 */
	private final List<YamlConfigItemInfo> errors;
	/**
	 * The schema description of the property: either a plain property holding just a type name, or
	 * a group of restriction entries such as type, min and regexp.
	 */
	private final IConfigurable schemaRestrictions;
	private final YamlSchemaImpl schema;
	/**
	 * Root of the whole config document. Reference resolution and bean conversion need it, not
	 * just the value being checked.
	 */
	private final Object config;
	/**
	 * Loads the factory classes named by a "language" entry and is passed on to nested validators.
	 */
	private final ClassLoader classLoader;

	PropertyRestrictionsValidator(YamlSchemaImpl schema, IConfigurable schemaRestrictions, Object config, ClassLoader classLoader,
			List<YamlConfigItemInfo> errors) {
		this.schema = schema;
		this.schemaRestrictions = schemaRestrictions;
		this.errors = errors;
		this.classLoader = classLoader;
		this.config = config;
	}

	/**
	 * Returns the shared list, so it also holds errors added before this call. When the
	 * description is a plain property (only a type name), there are no restriction entries and
	 * nothing is checked.
	 */
	public List<YamlConfigItemInfo> validate(Property property) {
		if (schemaRestrictions.isProperty()) {
			return errors;
		}

		// Each child's name selects one check; names not matched below are ignored.
		for (IConfigurable propertyRestrictionConfigurable : schemaRestrictions.asPropertyGroup().getChildren()) {
			Object propertyValue;
			// A plain child contributes its own value, such as the 5 of minLength: 5. A nested
			// group, such as an inline keyType description, contributes its "type" string instead.
			if (propertyRestrictionConfigurable.isProperty()) {
				propertyValue = propertyRestrictionConfigurable.asProperty().getValue();
			}
			else {
				propertyValue = propertyRestrictionConfigurable.asPropertyGroup().getStringProperty("type");
			}
			// The info carries no message yet; addError copies it and adds the message only when a
			// check fails.
			YamlConfigItemInfo info = new YamlConfigItemInfo(null, propertyRestrictionConfigurable, property, schemaRestrictions
			    .getName(), propertyValue);
			switch (propertyRestrictionConfigurable.getName()) {
				case "required":
					validateRequired(property, info);
					break;
				case "minLength":
					validateMinLength(property, info);
					break;
				case "maxLength":
					validateMaxLength(property, info);
					break;
				case "regexp":
					validateRegexp(property, info);
					break;
				case "min":
					// Numeric types are tried first, then byteSize, then duration; any other type
					// ignores min. For example, type byteSize with min "1 KB" goes to
					// validateMinByteSize.
					if (isIntegerOrDoubleOrPortType()) {
						validateMin(property, info);
					}
					else if (isByteSizeType()) {
						validateMinByteSize(property, info);
					}
					else if (isDurationType()) {
						validateMinDuration(property, info);
					}
					break;
				case "max":
					if (isIntegerOrDoubleOrPortType()) {
						validateMax(property, info);
					}
					else if (isByteSizeType()) {
						validateMaxByteSize(property, info);
					}
					else if (isDurationType()) {
						validateMaxDuration(property, info);
					}
					break;
				case "elementType":
					validateCollectionElementTypes(property, info);
					break;
				case "minSize":
					validateMinSize(property, info);
					break;
				case "maxSize":
					validateMaxSize(property, info);
					break;
				case "keyType":
					validateKey(property, info);
					break;
				case "valueType":
					validateValue(property, info);
					break;
				case "type":
					// The extractor builds a type-specific group validator whose errors are merged
					// into the shared list. If extraction throws, its message is recorded and the
					// case ends before the reference check.
					AbstractSchemaPropertyGroup group;
					try {
						group = SchemaPropertyGroupExtractor.extract(schemaRestrictions.asPropertyGroup(), schema.getCustomTypes(), schema);
					}
					catch (SchemaValidationException e) {
						addError(e.getMessage(), info);
						break;
					}

					if (group != null) {
						errors.addAll(group.validate());
					}

					// For a reference-typed property, the property itself is the reference whose
					// target is looked up.
					if (isReference()) {
						validateReference(property);
					}
					break;
				case "language":
					// The check runs only when the schema registers a factory class for this
					// schema path; the property's string form is what gets parsed.
					IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(schemaRestrictions.getPath());
					if (schema.getLanguageSpecificFactory(id) != null) {
						YamlDocumentElementIdentifier schemaId = new YamlDocumentElementIdentifier(schemaRestrictions.getPath());
						createLanguageSpecificFactoryCustomTypeForValidation(schema, schemaId, schemaRestrictions, property,
								property.getStringValue(), classLoader, errors);
					}
					break;
				case "allow-wildcard":
					// Only an explicit false triggers the check. This case then continues into
					// default, which just breaks.
					Boolean allowWildcard = TypeValueUtils.getBoolean(info.getValue(), false);
					if (Boolean.FALSE.equals(allowWildcard)) {
						validateWildcard(info, property);
					}
				default:
					break;
			}
		}
		return errors;
	}

	/**
	 * For a collection, each non-null element is checked on its own. When elementType is ipPort,
	 * the host part is taken first. The first malformed ipPort element adds one error and ends the
	 * whole check, so later elements are not examined.
	 */
	private void validateWildcard(YamlConfigItemInfo info, Property property) {
		if (property.getValue() instanceof Collection) {
			Collection<?> collection = (Collection<?>) property.getValue();
			Iterator<?> iterator = collection.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj == null) {
					continue;
				}
				String value = obj.toString();
				if (isIpPortElementType()) {
					value = extractIpFromIpPort(value);
					if (value == null) {
						String message = IMessagesList.Messages.ipport_value_is_in_incorrect_format_name__0__value__1__id__2(
								property.getName(), property.getStringValue(), property.getPath());
						addError(message, info);
						return;
					}
				}

				validateIpForWildcard(value, info, property);
			}
		}
		else {
			// Scalar path: a null string value means there is nothing to check.
			String value = property.getStringValue();
			if (value == null) {
			    return;
			}

			if (isIpPortType()) {
				value = extractIpFromIpPort(value);
				if (value == null) {
					String message = IMessagesList.Messages.ipport_value_is_in_incorrect_format_name__0__value__1__id__2(
							property.getName(), property.getStringValue(), property.getPath());
					addError(message, info);
					return;
				}
			}

			validateIpForWildcard(value, info, property);
		}
	}

	/**
	 * Re-reads the flag from the same info value that validate already tested, and lets
	 * AllowWildcardRestriction decide whether this address passes.
	 */
	private void validateIpForWildcard(String ip, YamlConfigItemInfo info, Property property) {
		if (property == null) {
			return;
		}
		Boolean allowWildcard = TypeValueUtils.getBoolean(info.getValue(), false);
		IRestriction restriction = new AllowWildcardRestriction(allowWildcard, ip);
		if (!restriction.validate()) {
			String message = IMessagesList.Messages.violated_allow_wildcard_restriction(ip, property.getPath());
			addError(message, info);

		}
	}

	/**
	 * Returns the host part of an ipPort string; callers treat a null host as malformed input and
	 * report it.
	 */
	private String extractIpFromIpPort(String ipPort) {
		HostAndPort hostAndPort = HostAndPort.fromString(ipPort);
		return hostAndPort.getHost();
	}

	/**
	 * True only for a group description whose type is "reference"; a plain-property description is
	 * never a reference.
	 */
	protected boolean isReference() {
		if (schemaRestrictions.isProperty()) {
			return false;
		}
		String type = schemaRestrictions.asPropertyGroup().getStringProperty("type");
		return "reference".equals(type);
	}

	/**
	 * An absent property is passed to RequiredRestriction as a null value, so the restriction
	 * alone decides whether that violates required.
	 */
	private void validateRequired(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		boolean required = TypeValueUtils.getBoolean(info.getValue(), false);

		IRestriction restriction = new RequiredRestriction(required, value);
		if (!restriction.validate()) {
			String message = IMessagesList.Messages.violated_required_restriction_required__0__name__1__value__2(
					required, info.getName(), value);
			addError(message, info);
		}
	}

	/**
	 * The value is measured by its toString form, so the number 12345 counts as length 5. When the
	 * restriction value yields no Long, the check is skipped.
	 */
	private void validateMinLength(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		Long minLength = TypeValueUtils.getLong(info.getValue(), false);
		if (minLength != null) {
			String strValue = value == null ? null : value.toString();
			IRestriction restriction = new MinLengthStringRestriction(minLength, strValue);
			if (!restriction.validate()) {
				String message = IMessagesList.Messages.violated_minlength_restriction_minlength__0__name__1__value__2
						(minLength, info.getName(), value);
				addError(message, info);
			}
		}
	}

	private void validateMaxLength(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		Long maxLength = TypeValueUtils.getLong(info.getValue(), false);
		if (maxLength != null) {
			String strValue = value == null ? null : value.toString();
			IRestriction restriction = new MaxLengthStringRestriction(maxLength, strValue);
			if (!restriction.validate()) {
				String message = IMessagesList.Messages.violated_maxlength_restriction_maxlength__0__name__1__value__2
						(maxLength, info.getName(), value);
				addError(message, info);
			}
		}
	}

	/**
	 * A null value is reported with its own message rather than being matched. A pattern that
	 * fails to compile raises PatternSyntaxException inside validate(), and that is turned into an
	 * error entry instead of escaping.
	 */
	private void validateRegexp(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		String pattern = TypeValueUtils.getString(info.getValue());
		if (pattern != null) {
			if (value == null) {
				addError(IMessagesList.Messages.null_value_for_regexp_restriction_regexp__0__name__1(pattern, info.getName()), info);
				return;
			}
			IRestriction restriction = new RegexpStringRestriction(pattern, value.toString());
			try {
				boolean isValid = restriction.validate();
				if (!isValid) {
					String message = IMessagesList.Messages.violated_regexp_restriction_regexp__0__name__1__value__2(pattern,
							info.getName(), value);
					addError(message, info);
				}
			}
			catch (PatternSyntaxException e) {
				String message = IMessagesList.Messages.property_has_invalid_regexp_expression_name__0__regexp__1(info.getName(),
						pattern);
				addError(message, info);
			}
		}
	}

	/**
	 * Both the limit and the value become BigDecimal, so integers and doubles compare exactly; for
	 * example, min 1 against value 0.5 fails. A value that gives no BigDecimal is not checked.
	 */
	private void validateMin(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		BigDecimal min = TypeValueUtils.getBigDecimal(info.getValue(), false);
		if (min != null) {
			BigDecimal val = TypeValueUtils.getBigDecimal(value, false);
			if (val != null) {
				IRestriction restriction = new MinNumericRestriction(min, val);
				if (!restriction.validate()) {
					String message = IMessagesList.Messages.violated_min_restriction_min__0__name__1__value__2(min, info.getName(),
							value);
					addError(message, info);
				}
			}
		}
	}

	/**
	 * Mirror of validateMin using MaxNumericRestriction; a limit or value that gives no BigDecimal
	 * skips the check.
	 */
	private void validateMax(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		BigDecimal max = TypeValueUtils.getBigDecimal(info.getValue(), false);
		if (max != null) {
			BigDecimal val = TypeValueUtils.getBigDecimal(value, false);
			if (val != null) {
				IRestriction restriction = new MaxNumericRestriction(max, val);
				if (!restriction.validate()) {
					String message = IMessagesList.Messages.violated_max_restriction_max__0__name__1__value__2(max, info.getName(),
							value);
					addError(message, info);
				}
			}
		}
	}

	/**
	 * A missing value is not checked here; absence is the concern of "required".
	 */
	private void validateMinByteSize(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		if (value == null) {
			return;
		}

		ByteSize currentByteSize;
		try {
			// If parsing fails, the text is retried with " B" appended, so "512" becomes "512 B".
			// The limit at 363 is parsed without this fallback.
			currentByteSize = ByteSize.fromString(value.toString());
		}
		catch (IllegalArgumentException e) {
			// a value without a unit is taken as bytes
			currentByteSize = ByteSize.fromString(value.toString() + ' ' + ByteSizeUnit.B);
		}

		IRestriction restriction = new MinByteSizeRestriction(ByteSize.fromString(info.getValue().toString()), currentByteSize);
		if (!restriction.validate()) {
			// The argument order here is value first and limit third, matching this message's
			// placeholders, unlike the numeric messages.
			String message = IMessagesList.Messages.violated_minbytesize_restriction_minsize__0__name__1__value__2(value,
					info.getName(), info.getValue());
			addError(message, info);
		}
	}

	private void validateMaxByteSize(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		if (value == null) {
			return;
		}

		ByteSize currentByteSize;
		try {
			currentByteSize = ByteSize.fromString(value.toString());
		}
		catch (IllegalArgumentException e) {
			// a value without a unit is taken as bytes
			currentByteSize = ByteSize.fromString(value.toString() + ' ' + ByteSizeUnit.B);
		}
		IRestriction restriction = new MaxByteSizeRestriction(ByteSize.fromString(info.getValue().toString()), currentByteSize);
		if (!restriction.validate()) {
			String message = IMessagesList.Messages.violated_maxbytesize_restriction_maxsize__0__name__1__value__2(value,
					info.getName(), info.getValue());
			addError(message, info);
		}
	}

	/**
	 * The value may already be a Timescale or may be text to parse. Any IllegalArgumentException
	 * raised while checking is ignored, and the check then adds no error.
	 */
	private void validateMaxDuration(final Property property, final YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		if (value == null) {
			return;
		}

		try {
			Timescale currentDuration = value instanceof Timescale ? (Timescale) value : getDuration(value.toString());
			Timescale maxDuration = getDuration(info.getValue().toString());
			IRestriction restriction = new MaxDurationRestriction(maxDuration, currentDuration);
			if (!restriction.validate()) {
				// A Timescale value is shown in its string form so the message matches how
				// durations are written in the config.
				value = value instanceof Timescale ? toConfigString((Timescale) value) : value.toString();
				String message = IMessagesList.Messages.violated_max_duration_restriction_maxsize__0__name__1__value__2(value,
						info.getName(), info.getValue());
				addError(message, info);
			}
		}
		catch (IllegalArgumentException e) {
			// do nothing
		}
	}

	private void validateMinDuration(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		if (value == null) {
			return;
		}

		try {
			Timescale currentDuration = value instanceof Timescale ? (Timescale) value : getDuration(value.toString());
			Timescale minDuration = getDuration(info.getValue().toString());
			IRestriction restriction = new MinDurationRestriction(minDuration, currentDuration);
			if (!restriction.validate()) {
				value = value instanceof Timescale ? toConfigString((Timescale) value) : value.toString();
				String message = IMessagesList.Messages.violated_min_duration_restriction_minsize__0__name__1__value__2(value,
						info.getName(), info.getValue());
				addError(message, info);
			}
		}
		catch (IllegalArgumentException e) {
			// do nothing
		}
	}

	@Nonnull
	private String toConfigString(final Timescale duration) {
		return duration.toString();
	}

	/**
	 * Returns null for null input or for text Timescale cannot parse, instead of throwing.
	 */
	@Nullable
	private Timescale getDuration(final String value) {
		if (value == null) {
			return null;
		}
		try {
			return Timescale.fromString(value);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Lists and sets are measured directly and maps by their keys. Any other value becomes null,
	 * which MinSizeRestriction judges, and the message reports its size as 0.
	 */
	private void validateMinSize(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		Collection<?> collection = getCollectionOfListOrSetOrMap(value);

		Integer minSize = TypeValueUtils.getInteger(info.getValue(), false);
		if (minSize != null) {
			IRestriction restriction = new MinSizeRestriction(minSize, collection);
			if (!restriction.validate()) {
				String message = IMessagesList.Messages.violated_minsize_restriction_minsize__0__name__1__value__2(minSize,
						info.getName(), "" + (collection == null ? 0 : collection.size()));
				addError(message, info);
			}
		}
	}

	/**
	 * A map yields its key set, whose size equals its entry count, so a map of 3 entries has size
	 * 3. Anything that is not a list, set or map gives null.
	 */
	@Nullable
	private Collection<?> getCollectionOfListOrSetOrMap(Object value) {
		Collection<?> collection;
		if (TypeUtils.isList(value) || TypeUtils.isSet(value)) {
			collection = (Collection<?>) value;
		}
		else if (TypeUtils.isMap(value)) {
			collection = ((Map<?, ?>) value).keySet();
		}
		else {
			collection = null;
		}
		return collection;
	}

	/**
	 * Mirror of validateMinSize; a null collection is reported with size 0.
	 */
	private void validateMaxSize(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();

		Collection<?> collection = getCollectionOfListOrSetOrMap(value);

		Integer maxSize = TypeValueUtils.getInteger(info.getValue(), false);
		if (maxSize != null) {
			IRestriction restriction = new MaxSizeRestriction(maxSize, collection);
			if (!restriction.validate()) {
				String message = IMessagesList.Messages.violated_maxsize_restriction_maxsize__0__name__1__value__2(maxSize,
						info.getName(), "" + (collection == null ? 0 : collection.size()));
				addError(message, info);
			}
		}
	}

	/**
	 * Only map values are checked; anything else is left to the type check. The key type name is
	 * first resolved through the schema to its original type. If no built-in Java classes match
	 * it, the keys are treated as beans of a custom type. Otherwise each key must be an instance
	 * of one of those classes, and embedded types get an extra compatibility check.
	 */
	private void validateKey(Property property, YamlConfigItemInfo info) {

		Object value = property == null ? null : property.getValue();
		if (!TypeUtils.isMap(value)) {
			return;
		}
		String schemaKeyType = info.getValue().toString();
		Map<?, ?> map = (Map<?, ?>) value;

		String originalType = schema.getOriginalType(schemaKeyType);
		Set<Class<?>> classes = YamlSchemaConstants.getClassesForSchemaType(originalType);
		if (classes.isEmpty()) {
			validateJavaBeanToCustomType(map.keySet(), schemaKeyType, info);
		}
		else {
			validateIsOneOfType(map.keySet(), schemaKeyType, classes, value, info);
			if (YamlSchemaConstants.isEmbeddedType(originalType)) {
				Iterator<?> iterator = map.keySet().iterator();
				while (iterator.hasNext()) {
					Object obj = iterator.next();
					TypeValidator validator = new TypeValidator();
					errors.addAll(validator.checkEmbeddedTypesCompatible(originalType, new Property(null, obj,
							property), info));
				}
			}
		}

		// When keyType names a custom type, each key is validated by a fresh validator for that
		// type's description. Each key is wrapped in a Property whose parent is the map property.
		IConfigurable customType = getCustomTypeForProperty("keyType");
		if (customType != null) {
			Iterator<?> iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				PropertyRestrictionsValidator validator = new PropertyRestrictionsValidator(schema, customType, config,
						classLoader, errors);
				validator.validate(new Property(null, obj, property));
			}
		}
	}

	/**
	 * Same flow as validateKey, applied to the map's values, plus one extra case: a value type of
	 * "reference" resolves every value as a reference.
	 */
	private void validateValue(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		if (!TypeUtils.isMap(value)) {
			return;
		}
		String schemaValueType = info.getValue().toString();
		Map<?, ?> map = (Map<?, ?>) value;
		String originalType = schema.getOriginalType(schemaValueType);
		Set<Class<?>> classes = YamlSchemaConstants.getClassesForSchemaType(originalType);
		if ("reference".equals(originalType)) {
			Iterator<?> iterator = map.values().iterator();
			while (iterator.hasNext()) {
				Object val = iterator.next();
				validateReference(val);
			}
		}
		else if (classes.isEmpty()) {
			validateJavaBeanToCustomType(map.values(), schemaValueType, info);
		}
		else {
			validateIsOneOfType(map.values(), schemaValueType, classes, value, info);
			if (YamlSchemaConstants.isEmbeddedType(originalType)) {
				Iterator<?> iterator = map.values().iterator();
				while (iterator.hasNext()) {
					Object object = iterator.next();
					TypeValidator validator = new TypeValidator();
					errors.addAll(validator.checkEmbeddedTypesCompatible(originalType, new Property(null, object,
							property), info));
				}
			}
		}

		IConfigurable customType = getCustomTypeForProperty("valueType");
		if (customType != null) {
			Iterator<?> iterator = map.values().iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				PropertyRestrictionsValidator validator = new PropertyRestrictionsValidator(schema, customType, config,
						classLoader, errors);
				validator.validate(new Property(null, obj, property));
			}
		}
	}

	/**
	 * With a plain-property description, its whole value is taken as the type name. With a group,
	 * the named child is used: a plain child is resolved as a merged custom type, while an inline
	 * group child is returned as it is. A null result makes callers skip recursion.
	 */
	private IConfigurable getCustomTypeForProperty(String schemaPropertyName) {
		IConfigurable customType;
		if (schemaRestrictions.isProperty()) {
			String type = schemaRestrictions.asProperty().getStringValue();
			customType = schema.getMergedCustomType(type);
		}
		else {
			customType = schemaRestrictions.asPropertyGroup().getConfigurable(schemaPropertyName);
			if (customType != null && customType.isProperty()) {
				customType = schema.getMergedCustomType(customType.asProperty().getStringValue());
			}
		}

		return customType;
	}

	/**
	 * A null value is skipped. A non-null value that is not a list or set is reported as a type
	 * mismatch against "list/set" and not examined further.
	 */
	private void validateCollectionElementTypes(Property property, YamlConfigItemInfo info) {
		Object value = property == null ? null : property.getValue();
		if (value == null) {
			return;
		}
		if (!TypeUtils.isList(value) && !TypeUtils.isSet(value)) {
			String message = IMessagesList.Messages.inconsistent_types_schema_type__0__arg_type__1("list/set", value.getClass()
					.getName());
			addError(message, info);
			return;
		}
		String schemaListType = info.getValue().toString();
		Collection<?> list = (Collection<?>) value;
		String originalType = schema.getOriginalType(schemaListType);
		Set<Class<?>> classes = YamlSchemaConstants.getClassesForSchemaType(originalType);
		// Reference elements are resolved one by one. Custom-type elements are validated as beans,
		// and built-in types are checked for class membership.
		if ("reference".equals(originalType)) {
			Iterator<?> iterator = list.iterator();
			while (iterator.hasNext()) {
				Object ref = iterator.next();
				validateReference(ref);
			}
		}
		else if (classes.isEmpty()) {
			validateJavaBeanToCustomType(list, schemaListType, info);
		}
		else {
			validateIsOneOfType(list, schemaListType, classes, value, info);
		}
	}

	/**
	 * The description must be a group, since discriminatorProperty and path are read from it. A
	 * ref that is a Property supplies its own string as the discriminator; any other ref is cast
	 * to PropertyGroup, and its discriminator property is read.
	 */
	private void validateReference(Object ref) {
		if (ref == null) {
			return;
		}
		String discriminatorProperty = schemaRestrictions.asPropertyGroup().getStringProperty(
				"discriminatorProperty");
		String path = schemaRestrictions.asPropertyGroup().getStringProperty("path");

		String discriminatorValue = TypeUtils.isProperty(ref.getClass()) ? ((Property) ref).getStringValue()
				: ((PropertyGroup) ref).getStringProperty(discriminatorProperty);
		try {
			ReferenceProcessor.validateReference(discriminatorProperty, discriminatorValue, path, config, schema);
		}
		catch (ConfigValidationException e) {
			// A failed lookup is recorded against both the schema description and the ref itself,
			// not through addError.
			YamlConfigItemInfo info = new YamlConfigItemInfo(e.getMessage(), schemaRestrictions, (IConfigurable) ref);
			errors.add(info);
		}
	}

	/**
	 * Null elements pass. Each element outside the allowed classes adds its own error, so a list
	 * with two wrong elements gives two entries.
	 */
	private void validateIsOneOfType(Collection<?> collection, String type, Collection<Class<?>> classes,
			Object value, YamlConfigItemInfo info) {
		for (Object val : collection) {
			if (val == null || TypeUtils.isOneOfTypes(val, classes)) {
				continue;
			}
			String message = IMessagesList.Messages.inconsistent_types_schema_type__0__arg_type__1(type,
					value.getClass().getName());
			addError(message, info);
		}
	}

	/**
	 * Elements that are already PropertyGroups are used as they are; others are converted from
	 * Java beans by YamlConfigConverter. Values whose custom type has a Java-specific factory are
	 * not validated here.
	 */
	private void validateJavaBeanToCustomType(Collection<?> list, String type, YamlConfigItemInfo info) {
		IConfigConverter converter = new YamlConfigConverter();
		PropertyGroup customType = getCustomType(schema, type);
		boolean isFactoryCreated = schema.getLanguageJavaSpecificFactory(customType) != null;
		for (Object val : list) {
			try {
				IDocumentElementIdentifier id = null;

				// The element identifier, when available, lets conversion errors point at the
				// config location.
				if (info.getConfigConfigurable() != null) {
					id = new YamlDocumentElementIdentifier(info.getConfigConfigurable().getPath());
				}
				if (!isFactoryCreated) {
					PropertyGroup bean = val == null ? null : (val instanceof PropertyGroup) ? (PropertyGroup) val :
							converter.javaBeanAsPropertyGroup(val, id, config, schema);
					PropertyGroupRestrictionsValidator validator = new PropertyGroupRestrictionsValidator(schema, config, classLoader, errors);
					PropertyGroup valCustomType = customType;
					if (bean != null) {
						// A "polymorphic" entry in the bean switches validation to the custom type
						// it names. For example, polymorphic: fileSink selects
						// /customTypes/fileSink instead of the declared type.
						String polymorphic = bean.getStringProperty("polymorphic");
						if (polymorphic != null) {
							valCustomType = getCustomType(schema, polymorphic);
						}
					}
					validator.validate(valCustomType, bean);
				}
			}
			catch (ConfigConversionException e) {
				addError(ExceptionUtils.extractMessage(e), info);
			}
		}
	}

	/*
	 * Gets the description of the named custom type; returns null if not found.
	 */
	@Nullable
	private PropertyGroup getCustomType(YamlSchemaImpl schema, String type) {
		try {
			// Custom types are addressed by path, so type "endpoint" is looked up as
			// "/customTypes/endpoint".
			YamlSchemaElement element = (YamlSchemaElement) schema.getSchemaElement(new YamlDocumentElementIdentifier("/customTypes/" + type));
			return element.getSchemaElementDescription().asPropertyGroup();
		}
		catch (SchemaNotFoundElementException e) {
			return null;
		}
	}

	/**
	 * Copies the schema side, config side, name and value of the info and attaches the message,
	 * leaving the original info unchanged.
	 */
	private void addError(String error, YamlConfigItemInfo info) {
		errors.add(new YamlConfigItemInfo(error, info.getSchemaConfigurable(), info.getConfigConfigurable(), info.getName(),
				info.getValue()));
	}

	/**
	 * This and the type helpers below read from the description as a group. They are reached only
	 * from validate's loop, after the plain-property case has returned.
	 */
	private boolean isIpPortType() {
		String type = schemaRestrictions.asPropertyGroup().getStringProperty("type");
		return "ipPort".equals(type);
	}

	private boolean isIpPortElementType() {
		String type = schemaRestrictions.asPropertyGroup().getStringProperty("elementType");
		return "ipPort".equals(type);
	}

	/**
	 * Which type names count as numeric is decided by YamlSchemaConstants.isNumericType.
	 */
	private boolean isIntegerOrDoubleOrPortType() {
		String type = schemaRestrictions.asPropertyGroup().getStringProperty("type");
		return YamlSchemaConstants.isNumericType(type);
	}

	private boolean isByteSizeType() {
		String type = schemaRestrictions.asPropertyGroup().getStringProperty("type");
		return "byteSize".equals(type);
	}

	/**
	 * Checks that the value can be parsed by the registered factory class. The class is loaded by
	 * name, its public static fromString method is looked up inside a privileged action, and the
	 * method is invoked with the value. Its result is discarded; only whether it throws matters. A
	 * missing class and an exception thrown inside fromString each become an error entry. An
	 * IllegalAccessException is rethrown as TypedConfigException.
	 */
	private void createLanguageSpecificFactoryCustomTypeForValidation(YamlSchemaImpl schema, IDocumentElementIdentifier schemaId,
			IConfigurable schemaConfigurable, IConfigurable configConfigurable, String value, ClassLoader classLoader, List<YamlConfigItemInfo> errors) {
		String factory = schema.getLanguageSpecificFactory(schemaId);
		Class<?> clazz;
		try {
			clazz = classLoader.loadClass(factory);

			Method fromStringMethod = AccessController
					.doPrivileged((PrivilegedAction<Method>) () -> ReflectionUtils.getPublicStaticFromStringMethod(clazz));
			// A factory class without a public static fromString cannot parse the value, so
			// TypeConversionException is raised with the class name.
			if (fromStringMethod == null) {
				throw new TypeConversionException(IMessagesList.Messages
						.class__0__is_custom_and_has_no_public_static_fromString_method(clazz.getName()));
			}

			fromStringMethod.invoke(null, value);
		}
		catch (IllegalAccessException e) {
			throw new TypedConfigException(e);
		}
		catch (ClassNotFoundException e) {
			String message = IMessagesList.Messages.not_found_class__0(e.getMessage());
			errors.add(new YamlConfigItemInfo(message, schemaConfigurable));
		}
		catch (InvocationTargetException e) {

			// InvocationTargetException wraps what fromString threw. Its message, or an empty
			// string when it has none, becomes the cause shown in the error.
			String causeMessage = e.getCause().getMessage();
			causeMessage = causeMessage == null ? "" : causeMessage;

			String message = IMessagesList.Messages
					.failed_to_create_instance_of_class_for_custom_type_class__0__value__1__id__2(causeMessage, factory, value,
							configConfigurable.getPath());
			errors.add(new YamlConfigItemInfo(message, schemaConfigurable));
		}
	}

	private boolean isDurationType() {
		String type = schemaRestrictions.asPropertyGroup().getStringProperty("type");
		return "duration".equals(type);
	}

	@Localizable
	interface IMessagesList {
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Violated \"required\" restriction: required: {0}, name: {1}, value: \"{2}\".")
		String violated_required_restriction_required__0__name__1__value__2(boolean required, String name, Object value);

		@DefaultString("Violated \"minLength\" restriction: minLength: {0}, name: {1}, value: \"{2}\".")
		String violated_minlength_restriction_minlength__0__name__1__value__2(Object minLength, String name, Object value);

		@DefaultString("Violated \"maxLength\": maxLength: {0}, name: {1}, value: \"{2}\".")
		String violated_maxlength_restriction_maxlength__0__name__1__value__2(Object maxLength, String name, Object value);

		@DefaultString("Violated \"min\" restriction: min: {0}, name: {1}, value: {2}.")
		String violated_min_restriction_min__0__name__1__value__2(Object min, String name, Object value);

		@DefaultString("Violated \"max\" restriction: max: {0}, name: {1}, value: {2}.")
		String violated_max_restriction_max__0__name__1__value__2(Object max, String name, Object value);

		@DefaultString("Violated \"minSize\" restriction: minSize: {0}, name: {1}, size: {2}.")
		String violated_minsize_restriction_minsize__0__name__1__value__2(Object minSize, String name, Object size);

		@DefaultString("Violated \"maxSize\" restriction: maxSize: {0}, name: {1}, size: {2}.")
		String violated_maxsize_restriction_maxsize__0__name__1__value__2(Object maxSize, String name, Object size);

		@DefaultString("Violated \"regexp\" restriction: regexp: {0}, name: {1}, value: \"{2}\".")
		String violated_regexp_restriction_regexp__0__name__1__value__2(String regexp, String name, Object value);

		@DefaultString("Property has invalid \"regexp\" expression: name: {0}, regexp: \"{1}\".")
		String property_has_invalid_regexp_expression_name__0__regexp__1(String name, String regexp);

		@DefaultString("Null value for \"regexp\" restriction: regexp: {0}, name: {1}.")
		String null_value_for_regexp_restriction_regexp__0__name__1(String regexp, String name);

		@DefaultString("Inconsistent types: schema type: {0}, arg type: {1}.")
		String inconsistent_types_schema_type__0__arg_type__1(String schemaType, String argType);

		@DefaultString("Violated \"min\" restriction for byteSize type: size: {0}, name: {1}, min: {2}.")
		String violated_minbytesize_restriction_minsize__0__name__1__value__2(Object size, String name, Object min);

		@DefaultString("Violated \"max\" restriction for byteSize type: size: {0}, name: {1}, max: {2}.")
		String violated_maxbytesize_restriction_maxsize__0__name__1__value__2(Object size, String name, Object max);

		@DefaultString("Violated \"min\" restriction for duration type: value: {0}, name: {1}, min: {2}.")
		String violated_min_duration_restriction_minsize__0__name__1__value__2(Object value, String name, Object min);

		@DefaultString("Violated \"max\" restriction for duration type: value: {0}, name: {1}, max: {2}.")
		String violated_max_duration_restriction_maxsize__0__name__1__value__2(Object value, String name, Object max);

		@DefaultString("Class \"{0}\" is custom and has no public static fromString method.")
		String class__0__is_custom_and_has_no_public_static_fromString_method(String className);

		@DefaultString("Failed to create instance of class for custom type, cause: \"{0}\", class: \"{1}\", value: \"{2}\", id: \"{3}\".")
		String failed_to_create_instance_of_class_for_custom_type_class__0__value__1__id__2(String cause, String className,
				String value, String id);

		@DefaultString("Not found class \"{0}\".")
		String not_found_class__0(String className);

		@DefaultString("Violated \"allow-wildcard\" restriction, value: \"{0}\", id: \"{1}\".")
		String violated_allow_wildcard_restriction(Object value, String id);

		@DefaultString("ipPort value is in incorrect format, name: \"{0}\", value: \"{1}\", id: \"{2}\".")
		String ipport_value_is_in_incorrect_format_name__0__value__1__id__2(String name, String value, String id);
	}

}
