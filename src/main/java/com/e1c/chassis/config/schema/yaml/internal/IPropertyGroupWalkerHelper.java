package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;

/**
 * Интерфейс, отвечающий за обработку {@link PropertyGroup} в {@link PropertyGroupWalker}.
 */
public interface IPropertyGroupWalkerHelper
{
  /**
   * Проверка на существование IConfigurable в schema.
   *
   * @param id     идентификатор конфигурируемого свойства,
   *               если original_id != null то путь concatenationInfo - YamlDocumentElementIdentifier n-го parent'а
   *               если ==null, то YamlDocumentElementIdentifier конфигурируемого свойства.
   * @param schema описатель yaml-файла
   * @return true - если элемент существует, иначе false.
   */
  boolean isExist(IDocumentElementIdentifier id, YamlSchemaImpl schema);

	/**
	 * Resolves the schema identifier for the given node from its document identifier, using the
	 * schema.
	 */
	IDocumentElementIdentifier getSchemaId(IConfigurable configurable, IDocumentElementIdentifier id, YamlSchemaImpl schema);
}
