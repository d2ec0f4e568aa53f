/*
 * Checks the Java classes a YAML schema names against what the schema expects of them, collecting
 * every problem as a YamlConfigItemInfo message instead of stopping at the first. For each class
 * name it loads the class, checks its modifiers, then checks for either a public static fromString
 * method (factory classes) or a public no-arg constructor, then checks its validation-annotated
 * methods. It then walks the attributes of the class's merged custom type, matching each to a
 * field and comparing the schema type with the field type. Enum attributes additionally get their
 * value lists compared with the Java constants.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.ReflectionUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Класс для проверки java-классов в yaml схеме.
 *
 */
public class JavaClassesFromSchemaValidator
{
	/**
	 * Delegates to the protected variant so subclasses can replace the whole pass.
	 */
	public List<YamlConfigItemInfo> validateJavaClassesFromSchema(ClassLoader classLoader, YamlSchemaImpl schema)
	{
		return validateJavaClassesFromSchemaInternal(classLoader, schema);
	}
	
	protected List<YamlConfigItemInfo> validateJavaClassesFromSchemaInternal(ClassLoader classLoader, YamlSchemaImpl schema)
	{
		List<String> javaClasses = schema.getUsedJavaClasses();
		List<String> factoryClasses = schema.getUsedFactoryJavaClasses();
		// Factory names are appended after plain names; factoryClasses is kept separately to pick
		// the fromString check at each name.
		List<String> classes = new ArrayList<>( javaClasses );
		classes.addAll( factoryClasses );
		
		List<YamlConfigItemInfo> errorInfos = new ArrayList<>();
		
		for (String clazzStr: classes)
		{
			Class<?> clazz;
			
			try
			{
				clazz = classLoader.loadClass( clazzStr );
			} catch (ClassNotFoundException e)
			{
				// An unloadable name yields one message, and continue skips every other check for
				// it.
				String message = IMessagesList.Messages.not_found_class_declared_in_schema_name__0( e.getMessage() );
				errorInfos.add( new YamlConfigItemInfo( message ) );
				continue;
			}
			
			// The modifier checks are independent, so one class can collect several messages, for
			// example both non-public and final.
			if (ReflectionUtils.isPublic( clazz ) == false)
			{
				String message = IMessagesList.Messages.found_non_public_class_name__0(clazz.getName());
				errorInfos.add( new YamlConfigItemInfo( message ) );
			}
			
			if (ReflectionUtils.isStatic( clazz ))
			{
				String message = IMessagesList.Messages.found_static_class_name__0(clazz.getName());
				errorInfos.add( new YamlConfigItemInfo( message ) );
			}
			
			if (ReflectionUtils.isFinal( clazz ))
			{
				String message = IMessagesList.Messages.found_final_class_name__0(clazz.getName());
				errorInfos.add( new YamlConfigItemInfo( message ) );
			}
			
			if (ReflectionUtils.isLocal( clazz ))
			{
				String message = IMessagesList.Messages.found_local_class_name__0(clazz.getName());
				errorInfos.add( new YamlConfigItemInfo( message ) );
			}
			
			if (factoryClasses.contains( clazzStr ))
			{
				// Reflection runs inside AccessController.doPrivileged, so it uses this code's own
				// permissions when a security manager is active.
				Method method = AccessController.doPrivileged(
					(PrivilegedAction<Method>) () -> ReflectionUtils.getPublicStaticFromStringMethod( clazz ) );
				if (method == null)
				{
					String message = IMessagesList.Messages.not_found_public_static_fromstring_method_in_class_name__0(clazz.getName());
					errorInfos.add( new YamlConfigItemInfo( message ) );
				}
			}else if (clazz.isInterface() == false)
			{
				boolean hasNoArgConstructor =
					AccessController.doPrivileged( (PrivilegedAction<Boolean>) () -> ReflectionUtils.hasPublicNoArgConstructor( clazz ) );
				if (hasNoArgConstructor == false)
				{
					String message = IMessagesList.Messages.class_has_no_no_arg_constructor_name__0(clazz.getName());
					errorInfos.add( new YamlConfigItemInfo( message ) );
				}
			}
			
			List<Method> annotatedMethods = AccessController.doPrivileged(
				(PrivilegedAction<List<Method>>) () -> ReflectionUtils.getValidateAnnotationMethods( clazz ) );
			
			// Each annotated method is checked for overriding and for signature separately, so it
			// can produce two messages.
			for (Method annotatedMethod: annotatedMethods)
			{
				boolean overriddenMethod = AccessController.doPrivileged(
					(PrivilegedAction<Boolean>) () -> ReflectionUtils.isOverriddenMethod( annotatedMethod, clazz ) );
				if (overriddenMethod)
				{
					String message = IMessagesList.Messages.validation_method_is_overridden_method__0__class__1(annotatedMethod.getName(),
						clazz.getName());
					errorInfos.add( new YamlConfigItemInfo( message ) );
				}
				
				if (ReflectionUtils.isPublicNonStaticNoArgValidationResultReturnValue( annotatedMethod ) == false)
				{
					String message = IMessagesList.Messages.validation_method_is_not_public_or_static_or_has_argument_method__0__class__1(annotatedMethod.getName(), clazz.getName());
					errorInfos.add( new YamlConfigItemInfo( message ) );
				}
			}
			// Attribute-level checks run even when class-level checks above have already reported
			// errors.
			validateJavaClass( clazz, schema, errorInfos );
		}
		
		return errorInfos;
	}
	
	protected void validateJavaClass(Class<?> clazz, YamlSchemaImpl schema, List<YamlConfigItemInfo> errorInfos)
	{
		// A class with no custom type in the schema, or whose merged type has no "attributes"
		// group, has no attributes to check.
		PropertyGroup customType = schema.getCustomTypeForClass( clazz );
		if (customType == null)
		{
			return;
		}
		PropertyGroup mergedCustomType = schema.getMergedCustomType( customType.getName() );
		PropertyGroup attributes = mergedCustomType.getPropertyGroup( "attributes" );
		if (attributes == null)
		{
			return;
		}
		
		for (IConfigurable configurable: attributes.getChildren())
		{
			// A group attribute takes its type from "type" or else "base"; a scalar attribute's
			// string value is itself the type.
			if (configurable.isPropertyGroup())
			{
				PropertyGroup group = configurable.asPropertyGroup();
				String type = getBaseOrType(group);
				validateAttribute( schema, type, clazz, configurable, mergedCustomType, errorInfos );
			}else
			{
				Property property = configurable.asProperty();
				
				Property discriminatorProperty = schema.getDiscriminatorProperty( clazz );
				String discriminatorPropertyName = null;
				if (discriminatorProperty != null)
				{
					discriminatorPropertyName = discriminatorProperty.getName();
				}
				
				// The discriminator attribute is not matched to a field; with no discriminator the
				// name is compared with null, so nothing is skipped.
				if (property.getName().equals( discriminatorPropertyName ) == false)
				{
					validateAttribute( schema, property.getStringValue(), clazz, configurable, mergedCustomType, errorInfos );
				}
			}
		}
	}
	
	/**
	 * A missing type or missing field ends the check with one message; otherwise an
	 * incompatibility adds one more message, after any messages compatibleTypes added itself.
	 */
	protected void validateAttribute(YamlSchemaImpl schema, String schemaType, Class<?> clazz,
		IConfigurable configurable, PropertyGroup customType, List<YamlConfigItemInfo> errorInfos)
	{
		if (schemaType == null)
		{
			String message = IMessagesList.Messages.not_specified_type_for_attribute(customType.getName(), configurable.getName());
			errorInfos.add( new YamlConfigItemInfo( message ) );
			return;
		}
		
		String type = schema.getOriginalType( schemaType );
		// The attribute name is mapped to a Java field name for this class before the field
		// lookup.
		String alias = schema.getJavaAliasForPropertyOfClass( configurable.getName(), clazz );
		Field field = AccessController.doPrivileged( (PrivilegedAction<Field>) () -> ReflectionUtils.getField( alias, clazz ) );
		if (field == null)
		{
			String message = IMessagesList.Messages.not_found_field__0__in_class__1__corresponding_to_attribute(alias, clazz.getName(), configurable.getName(),
				customType.getName());
			errorInfos.add( new YamlConfigItemInfo( message ) );
			return;
		}
		if (compatibleTypes( schema, clazz.getClassLoader(), type, configurable, field.getType(), errorInfos ) == false)
		{
			String message = IMessagesList.Messages.not_compatible_types(customType.getName(), schemaType, field.getType().getName(),
				clazz.getName());
			errorInfos.add( new YamlConfigItemInfo( message ) );
		}
	}
	
	/**
	 * Returns true in every case where it has reported its own error, so the caller does not add a
	 * second incompatible-types message for the same attribute.
	 */
	protected boolean compatibleTypes(YamlSchemaImpl schema, ClassLoader classLoader, String schemaType, IConfigurable schemaConfigurable,
		Class<?> javaType, List<YamlConfigItemInfo> errorInfos)
	{
		if (YamlSchemaConstants.isEmbeddedType( schemaType ) == false)
		{
			PropertyGroup customType = schema.getCustomType( schemaType );
			if (customType == null)
			{
				String message = IMessagesList.Messages.not_found_custom_type(schemaType);
				errorInfos.add( new YamlConfigItemInfo( message ) );
				return true;
			}
			
			String factoryTypeStr = schema.getLanguageJavaSpecificFactory( customType );
			// A custom type with a factory accepts a String field, since any field declared as
			// String passes here without loading the type's Java class.
			if ((factoryTypeStr != null) && TypeUtils.isString( javaType ))
			{
				return true;
			}
			
			String javaTypeStr = schema.getLanguageJavaSpecificType( customType );
			if (javaTypeStr == null)
			{
				String message = IMessagesList.Messages.not_specified_java_class_for_type(customType.getName());
				errorInfos.add( new YamlConfigItemInfo( message ) );
				return true;
			}
			
			try
			{
				Class<?> clazz = classLoader.loadClass( javaTypeStr );
				// Compatibility holds in either direction; for example, a field of type Object and
				// a schema class String pass because Object is assignable from String.
				return (javaType.isAssignableFrom( clazz ) || clazz.isAssignableFrom( javaType ));				
			} catch (ClassNotFoundException e)
			{
				String message = IMessagesList.Messages.not_found_class_declared_in_schema_name__0( e.getMessage() );
				errorInfos.add( new YamlConfigItemInfo( message ) );
				return true;
			}
		}
		
		// Embedded "reference" types always pass; "enum" is checked by validateEnum, which reports
		// its own problems.
		if ("reference".equals( schemaType ))
		{
			return true;
		} else if ("enum".equals( schemaType ))
		{
			validateEnum( schemaConfigurable, javaType, errorInfos );
			return true;
		}
		
		// For other embedded types, the field must accept one of the classes mapped to the schema
		// type; for example, if Integer is in the set, a field declared as Number passes.
		Set<Class<?>> classes = YamlSchemaConstants.getClassesForSchemaType( schemaType );
		for (Class<?> clazz : classes)
		{
			if (javaType.isAssignableFrom( clazz ))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A non-enum field is reported; a scalar schema attribute, or one whose "values" entry is
	 * missing or not a list, ends the check without comparing values.
	 */
	@SuppressWarnings("unchecked")
	protected void validateEnum(IConfigurable schemaConfigurable, Class<?> javaType, List<YamlConfigItemInfo> errorInfos)
	{
		if (javaType.isEnum() == false)
		{
			String message = IMessagesList.Messages.property_is_not_enum(javaType.getName(), schemaConfigurable.getPath());
			errorInfos.add( new YamlConfigItemInfo( message ) );
			return;
		}
		
		if (schemaConfigurable.isProperty())
		{
			return;
		}
		
		Property valuesProperty = schemaConfigurable.asPropertyGroup().getProperty( "values" );
		if (valuesProperty == null)
		{
			return;
		}
		
		if (TypeUtils.isList( valuesProperty.getValue() ) == false)
		{
			return;
		}
		
		List<String> schemaEnumValues = new ArrayList<>();
		// Each list entry is assumed to be a Property.
		List<Property> schemaValues = (List<Property>) valuesProperty.getValue();
		for (Property schemaValue: schemaValues)
		{
			// Both sides are upper-cased, so the comparison ignores case; Java values come from
			// toString of each constant.
			schemaEnumValues.add( schemaValue.getStringValue().toUpperCase() );
		}
		
		// removeAll mutates its receiver, so the schema values are copied before subtracting.
		List<String> tmpSchemaEnumValues = new ArrayList<>( schemaEnumValues );
		List<String> javaEnumValues = new ArrayList<>();
		for (Object javaEnumValue: javaType.getEnumConstants())
		{
			javaEnumValues.add( javaEnumValue.toString().toUpperCase() );
		}
		
		// Worked example: schema [a, B, c] and Java constants [A, b, D] give schema-only [C] and
		// Java-only [D], reported as two separate messages.
		tmpSchemaEnumValues.removeAll( javaEnumValues );
		if (tmpSchemaEnumValues.size() > 0)
		{
			String value = tmpSchemaEnumValues.stream().collect( Collectors.joining(", ") );
			String message = IMessagesList.Messages.schema_has_enum_values_that_are_absent_in_java_enum(schemaConfigurable.getPath(), value,
				javaType.getName());
			errorInfos.add( new YamlConfigItemInfo( message ) );
		}
		
		tmpSchemaEnumValues = new ArrayList<>( schemaEnumValues );
		javaEnumValues.removeAll( tmpSchemaEnumValues );
		
		if (javaEnumValues.size() > 0)
		{
			String value = javaEnumValues.stream().collect( Collectors.joining(", ") );
			String message = IMessagesList.Messages.java_enum_has_values_that_are_absent_in_schema(javaType.getName(), value, schemaConfigurable.getPath());
			errorInfos.add( new YamlConfigItemInfo( message ) );
		}
	}
	
	/**
	 * "type" takes precedence over "base"; when both are absent, null is returned and
	 * validateAttribute reports the missing type.
	 */
	protected String getBaseOrType(PropertyGroup group)
	{
		String type = group.getStringProperty( "type" );
		if (type != null)
		{
			return type;
		}
		String base = group.getStringProperty( "base" );
		if (base != null)
		{
			return base;
		}
		
		return null;
	}
	
	/**
	 * Message templates whose {0}, {1} placeholders are filled by the method arguments in order,
	 * with the DefaultString text as the fallback wording.
	 */
	@Localizable
	interface IMessagesList
	{
		/**
		 * Interface fields are implicitly static final, so a single instance created by
		 * LocalizableFactory serves all lookups.
		 */
		IMessagesList Messages = LocalizableFactory.create( IMessagesList.class );
		
		@DefaultString("Config validation errors:")
		String config_validation_errors();		
		
		@DefaultString("Validation method is overridden, method: {0}, class: {1}.")
		String validation_method_is_overridden_method__0__class__1(String methodName, String className);

		@DefaultString("Validation method is not public or static or has argument or has non-ValidationResult return value, method: {0}, class: {1}.")
		String validation_method_is_not_public_or_static_or_has_argument_method__0__class__1(String methodName, String className);		
		
		@DefaultString("Not found class declared in schema, name: {0}.")
		String not_found_class_declared_in_schema_name__0(String name);
		
		@DefaultString("Found non-public class, name: {0}.")
		String found_non_public_class_name__0(String name);
		
		@DefaultString("Found static class, name: {0}.")
		String found_static_class_name__0(String name);
		
		@DefaultString("Found final class, name: {0}.")
		String found_final_class_name__0(String name);
		
		@DefaultString("Found local class, name: {0}.")
		String found_local_class_name__0(String name);
		
		@DefaultString("Not found public static fromString(String) method in class, name: {0}.")
		String not_found_public_static_fromstring_method_in_class_name__0(String name);
		
		@DefaultString("Class has no public no-arg constructor, name: {0}.")
		String class_has_no_no_arg_constructor_name__0(String name);		
		
		@DefaultString("Schema has enum values that are absent in Java enum, schema id: {0}, schema values: {1}, Java enum: {2}.")
		String schema_has_enum_values_that_are_absent_in_java_enum(String propertyName, String values,
			String className);
		
		@DefaultString("Java enum has values that are absent in schema, Java enum: {0}, Java values: {1}, schema id: {2}.")
		String java_enum_has_values_that_are_absent_in_schema(String className, String value, String propertyName);

		@DefaultString("Property is not enum, Java class: {0}, schema id: {1}.")
		String property_is_not_enum(String className, String propertyName);		
		
		@DefaultString("Not found field \"{0}\" in class \"{1}\" corresponding to attribute \"{2}\" in custom type \"{3}\".")
		String not_found_field__0__in_class__1__corresponding_to_attribute(String fieldName,
			String className, String attributeName, String customTypeName);
		
		@DefaultString("Not compatible types, schema custom type: \"{0}\", schema attribute type: \"{1}\", Java field type: \"{2}\", Java class: \"{3}\".")
		String not_compatible_types(String customTypeName, String schemaType, String javaFieldType,
			String clazz);
		
		@DefaultString("Not found custom type \"{0}\".")
		String not_found_custom_type(String type);
		
		@DefaultString("Not specified Java class for type \"{0}\".")
		String not_specified_java_class_for_type(String type);		
		
		@DefaultString("Not specified type for attribute, custom type: {0}, attribute name: {1}.")
		String not_specified_type_for_attribute(String customTypeName, String name);
		
	}
}
