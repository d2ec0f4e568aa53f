package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Leaf node of the configuration tree. Its value may be a scalar, or a list or map holding nested
 * nodes, which PropertyGroupWalker walks separately.
 */
public class Property extends AbstractConfigurable implements IConfigurable {

	private String name;
	private Object value;
	private IConfigurable parent;

	public Property(String name, Object value, IConfigurable parent) {
		this.name = name;
		this.value = value;
		this.parent = parent;
	}

	/**
	 * Leaves the parent null; setParent supplies it later.
	 */
	public Property(String name, Object value) {
		this.name = name;
		this.value = value;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public Object getValue() {
		return value;
	}

	@Override
	public boolean isProperty() {
		return true;
	}

	@Override
	public boolean isPropertyGroup() {
		return false;
	}

	@Override
	@Nonnull
	public Property asProperty() {
		return this;
	}

	@Override
	@Nonnull
	public PropertyGroup asPropertyGroup() {
		// Always throws, so callers must check isPropertyGroup first.
		throw new ClassCastException(IMessagesList.Messages.notPropertyGroup(getPath()));
	}

	@Override
	@Nonnull
	public Property copy() {
		return new Property(name, value, getParent());
	}

	/**
	 * Получает значение свойства в строковом виде.
	 * Неявно преобразует типы Boolean к строка (true/false), 
	 * тогда как в YAML false преобразуется к no
	 * @return В случае, если свойство null, то null.
	 * 			В случае если свойство не null, то его значение
	 * 			преобразованное к типу строка
	 */
	public String getStringValue() {
		if (getValue() == null) {
			return null;
		}
		return getValue().toString();
	}
	
	/**
	 * Является имеющим логический тип {@link Boolean}
	 * (Значение true или false) 
	 * @return Является свойство логическим
	 */
	public boolean isBoolean() {
		Object obj = getValue();
		if (obj == null) {
			return false;
		}

		// Matches by text, so both a Boolean and a String "true" or "false" count, while "True" or
		// "yes" do not.
		String strValue = obj.toString();
		return strValue.equals("true") || strValue.equals("false");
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

	public void setValue(Object value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Property [");
		sb.append("path=[").append(getPath()).append(']');
		sb.append(", value=[").append(value).append(']');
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

		@DefaultString("Property at path {0} is not a property group.")
		String notPropertyGroup(String path);

	}

}
