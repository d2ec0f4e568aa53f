package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.annotations.Nonnull;

/**
 * Интерфейс для узла конфигурационного дерева.
 * Это может быть как:
 * - конкретное значение (CV - custom value): Property
 * - объект-контейнер в котором может быть несколько Property : PropertyGroup
 * 
 *
 */
public interface IConfigurable
{
	String getName();
	
	boolean isProperty();

	boolean isPropertyGroup();
	
	/**
	 * Throws ClassCastException when the node is not a Property, so check isProperty first.
	 */
	@Nonnull
	Property asProperty() throws ClassCastException;

	/**
	 * Throws ClassCastException when the node is not a PropertyGroup, so check isPropertyGroup
	 * first.
	 */
	@Nonnull
	PropertyGroup asPropertyGroup() throws ClassCastException;

	IConfigurable getParent();

	void setParent(IConfigurable parent);

	void setName(String name);
	
	/** 
	 * Путь до контэйнера
	 * Например: "", "appExtension", "appExtension.project"	 
	 */
	@Nonnull
	String getPath();
	
	/**
	 * Возвращает deep-copy
	 */
	@Nonnull
	IConfigurable copy();
}
