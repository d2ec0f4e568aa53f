package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;

/**
 * Обработчик {@link PropertyGroupWalker}.
 */
public interface IConfigurableWalkProcessor
{
	/**
	 * Выполняет проверку на существование обрабатываемого {@link IConfigurable} в связанном с ним yaml-файле (UniSchema).
	 * @param parent    родительский PropertyGroup
	 * @param child     дочерний IConfigurable
	 * @param propertyName     имя дочернего IConfigurable, если IConfigurable является Property, null если это PropertyGroup
	 * @param schemaId       идентификатор {@link IConfigurable} в yaml-файле.
	 * @return признак успешности завершения проверки.
	 */
	boolean process(PropertyGroup parent, IConfigurable child, String propertyName, IDocumentElementIdentifier schemaId,
									IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema);

	/**
	 * @return признак успешности завершения проверки.
	 */
	boolean continueProcessing();

	/**
	 * @return признак успешности завершения проверки.
	 */
	boolean processMap(PropertyGroup parent, Property mapProperty, IDocumentElementIdentifier mapId,
										 IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema);

	/**
	 * @return признак успешности завершения проверки.
	 */
	boolean processList(PropertyGroup parent, Property listProperty, IDocumentElementIdentifier arrayId, IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema);

	/**
	 * @return признак успешности завершения проверки.
	 */
	boolean processListElement(PropertyGroup parent, Property listProperty, IConfigurable listElement, IDocumentElementIdentifier arrayId,
														 IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema);
}
