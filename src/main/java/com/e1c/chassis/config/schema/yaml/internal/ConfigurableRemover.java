/*
 * Prunes a PropertyGroup tree in place against a YAML schema and reports each pruned node as a
 * REMOVE operation. Both public methods create a fresh processor and pass it, with the config and
 * schema, to a PropertyGroupWalker, which calls it back for properties, maps, lists and list
 * elements. The processor takes matching nodes out of their parent's children or out of the list
 * value, and records them. A single flag selects the mode: false prunes nodes the helper reports
 * as absent from the schema; true targets only "polymorphic" properties and schema-absent elements
 * of lists named "polymorphic".
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс предназначен для удаления из {@link IConfigurable} значений в которых имеет место:
 * - nullы;
 * - поле polymorphic.
 *
 */
public class ConfigurableRemover
{
	
	public ConfigurableRemover()
	{
	}

	/**
	 * Метод удаляет элементы, отсутствующие в схеме.
	 * 
	 * @param config  текущий конфиг
	 * @param schema  YAML-схема соответствующая типу конфига
	 * @return  список операций удаления (пустой, если удаление не произошло)
	 */
	public List<ConfigurableOperationInfo> removeObsolete(PropertyGroup config, YamlSchemaImpl schema)
	{
		// A new processor per call keeps the removed list from carrying over between calls.
		ObsoletePropertyGroupProcessor processor = new ObsoletePropertyGroupProcessor(false);
		PropertyGroupWalker walker = new PropertyGroupWalker();
		walker.walk(config, schema, processor);
		return processor.getRemoved();
	}
	
	/**
	 * Метод удаляет деревья в которых имеется поле polymorphic
	 * 
	 * 
	 * @param config  текущий конфиг
	 * @param schema  YAML-схема соответствующая типу конфига
	 * @return  список операций удаления (пустой, если удаление не произошло)
	 */
	public List<ConfigurableOperationInfo> removePolymorphicProperty(PropertyGroup config, YamlSchemaImpl schema)
	{
		// With true, maps and lists other than "polymorphic" ones are passed over untouched.
		ObsoletePropertyGroupProcessor processor = new ObsoletePropertyGroupProcessor(true);
		PropertyGroupWalker walker = new PropertyGroupWalker();
		walker.walk(config, schema, processor);
		return processor.getRemoved();
	}
	

	/**
	 * Walk callback that both removes and records; it returns false for a node it has just removed
	 * and true for a node it keeps.
	 */
	private final class ObsoletePropertyGroupProcessor implements IConfigurableWalkProcessor
	{
		List<ConfigurableOperationInfo> removed;
		boolean removeOnlyPolymorphicProperty;
		
		private ObsoletePropertyGroupProcessor(boolean removeOnlyPolymorphicProperty)
		{
			this.removed = new ArrayList<>();
			this.removeOnlyPolymorphicProperty = removeOnlyPolymorphicProperty;
		}
		
		@Override
		public boolean process(PropertyGroup parent, IConfigurable child, String propertyName, 
				IDocumentElementIdentifier childId, IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema)
		{
			if (removeOnlyPolymorphicProperty)
			{
				if ("polymorphic".equals( propertyName ))
				{
					addRemoveOperation( child );
					parent.getChildren().remove( child );
					return false;
				}
			} else {
				// In schema mode a child absent from the schema is removed, except a property
				// named "polymorphic", which is kept either way.
				boolean isExistInSchema = helper.isExist( childId, schema );
	
				if (!isExistInSchema && !removeOnlyPolymorphicProperty && !"polymorphic".equals( propertyName ))
				{
					addRemoveOperation( child );
					parent.getChildren().remove( child );
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean continueProcessing()
		{
			return true;		
		}

		@Override
		public boolean processMap(PropertyGroup parent, Property mapProperty, IDocumentElementIdentifier mapId,
				IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema)
		{
			if(removeOnlyPolymorphicProperty) 
			{
				return true;
			}
			boolean isExistInSchema = helper.isExist( mapId, schema );
			
			if( !isExistInSchema )
			{
				addRemoveOperation( mapProperty );
				parent.getChildren().remove( mapProperty );
				return false;
			}else
			{
				return true;
			}
		}

		@Override
		public boolean processList(PropertyGroup parent, Property listProperty, IDocumentElementIdentifier listId,
				IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema)
		{
			if(removeOnlyPolymorphicProperty) 
			{
				return true;
			}
			boolean isExistInSchema = helper.isExist( listId, schema );
			
			if( !isExistInSchema )
			{
				addRemoveOperation( listProperty );
				parent.getChildren().remove( listProperty );
				return false;
			}else{
				return true;
			}
			
		}

				
		@Override
		public boolean processListElement(PropertyGroup parent, Property listProperty, IConfigurable listElement, IDocumentElementIdentifier listElementId,
				IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema)
		{
			// In polymorphic mode only elements of a list named "polymorphic" reach the schema
			// check; for example, an element of "items" stays, while a schema-absent element of
			// "polymorphic" is removed.
			if(removeOnlyPolymorphicProperty && !"polymorphic".equals( listProperty.getName() )) 
			{
				return true;
			}
			
			boolean isExistInSchema = helper.isExist( listElementId, schema );

			if( !isExistInSchema )
			{
				addRemoveOperation( listElement );
				@SuppressWarnings("unchecked")
				List<IConfigurable> list = ((List<IConfigurable>)listProperty.getValue());
				list.remove( listElement );
				return false;
			}else
			{
			
				return true;
			}
		}

		
		public List<ConfigurableOperationInfo> getRemoved()
		{
			return removed;
		}
		
		/**
		 * Every caller invokes this before the node leaves its container, so the path is read
		 * while the node is still attached.
		 */
		protected void addRemoveOperation(IConfigurable configurable)
		{
			IDocumentElementIdentifier configId = new YamlDocumentElementIdentifier( configurable.getPath() );
			ConfigurableOperationInfo info = new ConfigurableOperationInfo( configId, ConfigurableOperationInfo.Operation.REMOVE);
			removed.add( info );
		}
	}
}
