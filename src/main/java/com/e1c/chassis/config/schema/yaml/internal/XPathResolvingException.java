/*
 * Unchecked exception thrown when a path's list index is missing, non-numeric or out of range.
 */
package com.e1c.chassis.config.schema.yaml.internal;

/**
 * Возникает при неудачном поиске
 */
public class XPathResolvingException extends RuntimeException {

	public XPathResolvingException(String message) {
		super(message);
	}

}
