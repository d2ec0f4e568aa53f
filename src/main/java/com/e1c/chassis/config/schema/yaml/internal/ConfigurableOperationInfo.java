/*
 * Pairs a document element identifier with an operation to perform on that element.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.IDocumentElementIdentifier;

/**
 * Класс для задания операции над конфигурационным итемом
 * 
 *
 */
public class ConfigurableOperationInfo {
	
	private IDocumentElementIdentifier id;
	
	private Operation operation;
	
	public ConfigurableOperationInfo(IDocumentElementIdentifier id, Operation operation) {
		this.id = id;
		this.operation = operation;
	}
	
	
	public IDocumentElementIdentifier getId() {
		return id;
	}

	public Operation getOperation() {
		return operation;
	}


	/**
	 * REMOVE is the only operation defined.
	 */
	public static enum Operation {
		REMOVE;
	}
}
