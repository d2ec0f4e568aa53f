package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Depth-first walk over a config tree, guided by schema identifiers. The processor's
 * continueProcessing() can stop the whole walk at any point.
 */
public class PropertyGroupWalker implements IPropertyGroupWalkerHelper {

	/**
	 * Обходит конфигурационный файл с опорой на схему,
	 * вызывая на каждом настраиваемом свойстве обработчик
	 * @param config конфигурационный файл
	 * @param schema схема
	 * @param processor обработчик, вызываемый для каждого обрабатываемого свойства
	 */
	public void walk(PropertyGroup config,
					 YamlSchemaImpl schema,
					 IConfigurableWalkProcessor processor) {

		// The root id is "/" plus the schema root name, e.g. "/server" for root name "server".
		// Child ids extend it with "/name".
		final IDocumentElementIdentifier id = new YamlDocumentElementIdentifier("/" + schema.getRootName());
		walkPropertyGroup(config, processor, schema, id);
	}

	/**
	 * Проверяет существует ли элемент по указанному пути в схеме
	 * @param id путь
	 * @param schema схема
	 * @return существование
	 */
	@Override
	public boolean isExist(IDocumentElementIdentifier id, YamlSchemaImpl schema) {
		try {
			// Existence depends only on whether the strict lookup throws
			// SchemaNotFoundElementException; any other exception propagates.
			schema.getSchemaElementStrict(id);
		}
		catch (SchemaNotFoundElementException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Получает идентификатор в схеме, основываясь на входном идентификаторе и элементе
	 * @param configElement элемент конфигурации (свойство или группа свойств)
	 * @param id текущий идентификатор
	 * @param schema схема
	 * @return идентификатор в схеме
	 */
	@Override
	public IDocumentElementIdentifier getSchemaId(IConfigurable configElement,
						  						  IDocumentElementIdentifier id,
						  						  YamlSchemaImpl schema) {
		if (configElement.isPropertyGroup()) {
			// Если у группы задан polymorphic, то используем путь его типа
			String polymorphic = configElement.asPropertyGroup().getStringProperty("polymorphic");
			if (polymorphic != null) {
				return new YamlDocumentElementIdentifier(
						schema.getCustomType(polymorphic).getPath()
				);
			} else {
				if (configElement.getName() != null) {
					return new YamlDocumentElementIdentifier(
							id.toString() + "/" + configElement.getName()
					);
				}
				// Unnamed elements, such as list items, reuse the parent's id.
				return id;
			}
		}
		else {
			if (configElement.getName() != null) {
				return new YamlDocumentElementIdentifier(
						id.toString() + "/" + configElement.getName()
				);
			}
			return id;
		}
	}
	
	/**
	 * Переносит свойство polymorphic в конец коллекции, если оно есть
	 * @param collection коллекция элементов конфигурации, для которой применяется метод
	 */
	private void makePolymorphicLast(Collection<IConfigurable> collection) {
		Iterator<IConfigurable> iter = collection.iterator();
		IConfigurable polymorphic = null;
		while (iter.hasNext()) {
			IConfigurable cfg = iter.next();
			// If several children are named "polymorphic", only the last one found is moved.
			if ("polymorphic".equals(cfg.getName())) {
				polymorphic = cfg;
			}
		}
		if (polymorphic != null) {
			// Moves the element to the end of the group's own children list, so the new order
			// persists after the walk.
			collection.remove(polymorphic);
			collection.add(polymorphic);
		}
	}

	/**
	 * Обход группы свойств
	 * @param config группа свойств
	 * @param processor обработчик
	 * @param schema схема
	 * @param id идентификатор текущей группы свойств
	 */
	private void walkPropertyGroup(PropertyGroup config,
								   IConfigurableWalkProcessor processor,
								   YamlSchemaImpl schema,
								   IDocumentElementIdentifier id) {
		// Перенос polymorphic в конец
		makePolymorphicLast(config.getChildren());
		// Обход
		Iterator<IConfigurable> iter = new ArrayList<IConfigurable>(config.getChildren()).iterator();
		// Iterates over a snapshot, so the processor may add or remove children of config without
		// breaking the loop.
		while (iter.hasNext() && processor.continueProcessing()) {

			IConfigurable child = iter.next();

			IDocumentElementIdentifier currentId = getSchemaId(child, id, schema);

			if (child.isPropertyGroup()) {
				// The id passed to process is the plain path under the parent. The recursion uses
				// currentId instead, which may be a polymorphic type path.
				IDocumentElementIdentifier schemaChildId = new YamlDocumentElementIdentifier(
						id.toString() + "/" + child.getName()
				);
				boolean continueProcessing = processor.process(
						config, child, child.getName(), schemaChildId, this, schema
				);
				// The stop request is checked before the per-group result, so it wins even when
				// process returned true.
				if (!processor.continueProcessing()) {
					return;
				}
				if (!continueProcessing) {
					continue;
				}
				walkPropertyGroup(child.asPropertyGroup(), processor, schema, currentId);
			} else if (child.isProperty()) {
				Object value = child.asProperty().getValue();
				// Lists and maps are handed to dedicated walkers; only scalar properties reach
				// process directly.
				if (TypeUtils.isList(value)) {
					walkList(config, child.asProperty(), processor, schema, currentId);
				} else if (TypeUtils.isMap(value)) {
					walkMap(config, child.asProperty(), processor, schema, currentId);
				} else {
					processor.process(config, child, child.getName(), currentId, this, schema);
				}
			}
		}
	}

	/**
	 * Обход свойства, хранящего список объектов
	 * @param parent пропертя-группа, которой принадлежит это свойство
	 * @param listProperty само свойство этого списка
	 * @param processor вызываемый обработчик
	 * @param schema документ схемы
	 * @param id идентификатор свойства в схеме
	 */
	@SuppressWarnings("unchecked")
	private void walkList(PropertyGroup parent,
						  Property listProperty,
						  IConfigurableWalkProcessor processor,
						  YamlSchemaImpl schema,
						  IDocumentElementIdentifier id) {
		final List<Object> list = (List<Object>) listProperty.getValue();
		// If processList returns false, all elements of the list are skipped.
		boolean continueProcessing = processor.processList(parent, listProperty, id, this, schema);

		if (!continueProcessing) {
			return;
		}

		// Elements are walked over a snapshot of the list. Null elements and elements that are not
		// IConfigurable are skipped silently.
		final Iterator<Object> iter = new ArrayList<Object>(list).iterator();

		while (iter.hasNext()) {
			if (!processor.continueProcessing()) {
				return;
			}

			Object listElement = iter.next();

			if (listElement == null) {
				continue;
			}

			if (!TypeUtils.isIConfigurable(listElement.getClass())) {
				continue;
			}
			
			IConfigurable configurable = (IConfigurable) listElement;
			IDocumentElementIdentifier currentId = getSchemaId(configurable, id, schema);

			continueProcessing = processor.processListElement(
					parent, listProperty, configurable, currentId, this, schema
			);

			if (!processor.continueProcessing()) {
				return;
			}

			if (!continueProcessing) {
				continue;
			}

			// Only group elements are descended into; property elements receive just
			// processListElement.
			if (configurable.isPropertyGroup()) {
				walkPropertyGroup(configurable.asPropertyGroup(), processor, schema, currentId);
			}
		}
	}
	
	/**
	 * Обход свойства-словаря
	 * @param parent пропертя-группа, которой принадлежит это свойство
	 * @param mapProperty само свойство словаря
	 * @param processor обработчик
	 * @param schema документ схемы
	 * @param id идентификатор свойства в схеме
	 */
	@SuppressWarnings("unchecked")
	private void walkMap(PropertyGroup parent,
						 Property mapProperty,
						 IConfigurableWalkProcessor processor,
						 YamlSchemaImpl schema,
						 IDocumentElementIdentifier id) {
		final Map<Object, IConfigurable> map = (Map<Object, IConfigurable>) mapProperty.getValue();
		// The snapshot is taken before processMap runs, so entries added by processMap are not
		// walked.
		final Iterator<Map.Entry<Object, IConfigurable>> iter = new LinkedHashMap<Object, IConfigurable>(map).entrySet().iterator();
		
		boolean isContinueProcessing = processor.processMap(parent, mapProperty, id, this, schema);
		
		if (!isContinueProcessing) {
			return;
		}
		
		while (iter.hasNext()) {
			if (!processor.continueProcessing()) {
				return;
			}
			
			Map.Entry<Object, IConfigurable> entry = iter.next();
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}

			if (TypeUtils.isEmbeddedConfigClassWoListSetMap(value.getClass())) {
				continue;
			}

			if (!TypeUtils.isIConfigurable(value.getClass())) {
				continue;
			}
			
			IConfigurable configValue = (IConfigurable) value;
			
			IDocumentElementIdentifier currentId = getSchemaId(configValue, id, schema);
			
			// Map entries get no per-entry callback. Only group values are walked, and their
			// contents reach the processor.
			if (configValue.isPropertyGroup()) {
				walkPropertyGroup(configValue.asPropertyGroup(), processor, schema, currentId);
			}
		}
	}
	
}
