package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.IConfigJavaBeanFactory;
import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.ISchema;

import java.util.List;
import java.util.Map;

/**
 * Converts between configuration POJOs and PropertyGroup trees, in both directions. The schema
 * decides which classes and fields are converted. Optional fields that are null, or empty maps and
 * lists, are left out of the result instead of being written as nulls. So a converted group need
 * not hold every required field.
 */
public interface IConfigConverter
{
	/**
	 * Конвертация POJO-объекта в {@link PropertyGroup}.
	 * Конфигурация представляющая результат конвертации может не содержать всех обязательных полей при условии, что все такие поля
	 * отсутствуют в исходном POJO-объекте.
	 * Если сконвертируемый POJO-объект является {@link Map} или {@link List} и их размер 0 или они содержат только null'ы,
	 * то свойства результатной {@link PropertyGroup}, которые могли быть соответствующими им, опускаются.
	 *
	 * Конвертации не подлежат:
	 * - конфигурационные POJO-классы по которым не был указан тип в схеме;
	 * - поля данных POJO-классов помеченные Transient;
	 * - поля данных POJO-классов помеченные Ignored;
	 * - все поля данных POJO-классов имеющие значения null;
	 * - поля данных POJO-классов помеченные Core и имеющие значения null.
	 *
	 * @param bean      POJO-object
	 * @param beanId    идентификатор POJO-объекта
	 * @param schema 	yaml-схема описывающая конфигурацию
	 * @return конвертированый PropertyGroup
	 * @throws ConfigConversionException
	 */
	PropertyGroup javaBeanAsPropertyGroup(Object bean, IDocumentElementIdentifier beanId, Object parent, ISchema schema) throws ConfigConversionException;

	/**
	 * Конвертация коллекции POJO-объектов в список {@link PropertyGroup}.
	 * Конфигурация представляющая результат конвертации может не содержать всех обязательных полей при условии, что все такие поля
	 * отсутствуют в исходном POJO-объекте.
	 *
	 * Конвертации не подлежат:
	 * - конфигурационные POJO-классы по которым не был указан тип в схеме;
	 * - поля данных POJO-классов помеченные Transient;
	 * - поля данных POJO-классов помеченные Ignored;
	 * - все поля данных POJO-классов имеющие значения null;
	 * - поля данных POJO-классов помеченные Core и имеющие значения null.
	 * @param beans      список POJO-объектов
	 * @return конвертированый список PropertyGroup
	 * @throws ConfigConversionException
	 */
	List<IConfigurable> mapAsPropertyGroups(Map<String, Object> beans) throws ConfigConversionException;

	/**
	 * Конвертация конфигурации содержащейся в {@link PropertyGroup} в POJO-объект.
	 * @param <C> тип POJO-объекта
	 * @param config конфигурация
	 * @param beanType изначальный тип POJO-объекта
	 * @param schema YAML-схема соответствующая типу конфига.
	 * @param javaBeanFactory фабрика для создания POJO-объектов
	 * @return экземпляр <C> конвертированный из {@link PropertyGroup}
	 * @throws ConfigConversionException
	 */
	<C> C toJavaBean(PropertyGroup config, Class<C> beanType, ISchema schema, IConfigJavaBeanFactory javaBeanFactory) throws ConfigConversionException;

	/**
	 * Builds a plain map from a PropertyGroup. Unlike the other conversions, it takes no schema
	 * and declares no ConfigConversionException.
	 */
	Map<Object, Object> asMap(PropertyGroup input);

}
