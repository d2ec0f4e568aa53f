package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Группа свойств
 * 
 */
public class PropertyGroup extends AbstractConfigurable implements IConfigurable  {

	/**
	 * Children stay in insertion order, but PropertyGroupWalker may reorder this list in place.
	 */
	private final List<IConfigurable> children = new ArrayList<>();
	private String name;
	private IConfigurable parent;
	
	public PropertyGroup(String name) {
		this.name = name;
	}

	public PropertyGroup(String name, IConfigurable parent) {
		this.name = name;
		this.parent = parent;
	}
	
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Дочерние
	 * @return все дочерние свойства и группы свойств
	 */
	@Nonnull
	public List<IConfigurable> getChildren() {
		// Returns the live list, not a copy. Adding to it does not set the child's parent.
		return children;
	}
	
	@Override
	public boolean isProperty() {
		return false;
	}

	@Override
	public boolean isPropertyGroup() {
		return true;
	}

	@Override
	@Nonnull
	public Property asProperty() {
		throw new ClassCastException(IMessagesList.Messages.notProperty(getPath()));
	}

	@Override
	@Nonnull
	public PropertyGroup asPropertyGroup() {
		return this;
	}

	@Override
	@Nonnull
	public PropertyGroup copy() {
		// Deep copy: children are copied recursively. The clone keeps this group's parent, and
		// each copied child keeps its original parent link.
		final PropertyGroup clone = new PropertyGroup(getName(), getParent());
		for (IConfigurable child : children) {
			clone.getChildren().add(child.copy());
		}
		return clone;
	}

	/**
	 * Возвращает свойство, если оно является ПРЯМЫМ свойством группы.
	 * Если оно ниже по иерарихии, то его не вернет
	 * @param name имя свойства
	 * @return Свойство. null если ничего не найдено.
	 */
	@Nullable
	public Property getProperty(String name) {

		for (IConfigurable configurable : getChildren()) {
			// A null name matches only an unnamed property. When names repeat, the first match in
			// child order wins.
			if (name == null && configurable.getName() == null && configurable.isProperty()) {
				return configurable.asProperty();
			}

			if (configurable.isProperty() && configurable.getName() != null && configurable.getName().equals(name)) {
				return configurable.asProperty();
			}
		}

		return null;
	}

	/**
	 * Получить свойство в строковом формате
	 * @param name Имя свойства
	 * @return Значение свойства, если оно существует, иначе null
	 */
	@Nullable
	public String getStringProperty(String name) {
		Property property = getProperty(name);
		if (property == null) {
			return null;
		}
		return property.getStringValue();
	}

	/**
	 * Возвращает дочерний элемент, если оно является ПРЯМЫМ свойством элемента.
	 * Если оно ниже по иерархии, то его не вернет
	 * @param name имя свойства
	 * @return Свойство. null если ничего не найдено.
	 */
	@Nullable
	public IConfigurable getConfigurable(String name) {
		for (IConfigurable configurable : getChildren()) {
			// Unlike getProperty, this matches groups as well as properties; the first match in
			// child order wins.
			if (configurable.getName() == null && name == null) {
				return configurable;
			}
			if (configurable.getName() != null && configurable.getName().equals(name)) {
				return configurable;
			}
		}
		return null;
	}

	/**
	 * Возвращает имеется ли такое ПРЯМОЕ свойство у группы.
	 * @param name имя свойства
	 * @return true если оно имеется, иначе false
	 */
	public boolean hasProperty(String name) {
		return getProperty(name) != null;
	}

	/**
	 * Возвращает дочернюю группу свойств, если она является ПРЯМОЙ. 
	 * Если она ниже по иерархии, то ее не вернет
	 * @param name имя свойства
	 * @return Свойство. null если ничего не найдено.
	 */
	@Nullable
	public PropertyGroup getPropertyGroup(String name) {
		for (IConfigurable configurable : getChildren()) {
			// Only groups match, and the first one with that name is returned.
			if (configurable.isPropertyGroup() && configurable.getName() != null && configurable.getName().equals(name)) {
				return configurable.asPropertyGroup();
			}
		}
		return null;
	}

	/**
	 * Возвращает все ПРЯМЫЕ дочерние группы свойств. 
	 * Остальное не вернет
	 * @return Дочерние группы свойств. Всегда не null.
	 */
	public List<PropertyGroup> getPropertyGroups() {
		// Builds a new list on each call, so changing it does not change the children.
		List<PropertyGroup> result = new ArrayList<>();
		for (IConfigurable configurable : getChildren()) {
			if (configurable.isPropertyGroup()) {
				result.add(configurable.asPropertyGroup());
			}
		}
		return result;
	}
	
	@Override
	public IConfigurable getParent() {
		return parent;
	}

	@Override
	public void setParent(IConfigurable parent) {
		this.parent = parent;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("PropertyGroup [");
		sb.append("path=[").append(getPath()).append(']');
		sb.append(", children.count=[").append(children.size()).append(']');
		if (parent != null) {
			sb.append(", parent!=null");
		}
		sb.append(']');
		return sb.toString();
	}

	
	/**
	 * Локализуемые тексты исключений и диагностических сообщений
	 */
	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Property group at path {0} is not a property.")
		String notProperty(String path);

	}
	
}
