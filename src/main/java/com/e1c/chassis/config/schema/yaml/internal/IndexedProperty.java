/*
 * Tree node holding a name, a row number and a scalar flag; children start as an empty mutable
 * list that getChildren returns directly, so callers add child nodes through it.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import java.util.ArrayList;
import java.util.List;

public class IndexedProperty
{
	private String name;
	private List<IndexedProperty> children = new ArrayList<>();
	private int row;
	private boolean isScalar;
	
	public IndexedProperty(String name, int row, boolean isScalar)
	{
		this.name = name;
		this.row = row;
		this.isScalar = isScalar;
	}
	public String getName(){
		return name;
	}
	
	public List<IndexedProperty> getChildren()
	{
		return children;
	}
	
	public int getRow(){
		return row;
	}
	
	public boolean isScalar()
	{
		return isScalar;
	}
}
