package com.e1c.chassis.config.schema.yaml.internal;

/**
 * Возникает, если элемент по указанному пути не найден в схеме
 */
public class SchemaNotFoundElementException extends RuntimeException {

	/**
	 * Unchecked. PropertyGroupWalker.isExist turns it into false.
	 */
	public SchemaNotFoundElementException(String message) {
		super(message);
	}

}
