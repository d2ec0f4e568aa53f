package com.e1c.chassis.config.schema.yaml.internal;

/**
 * Исключение, выбрасываемое при некорректной работе с дискриминатором для полиморфических типов.
 */
public class InvalidDiscriminatorPropertyException extends RuntimeException
{
	/**
	 * Unchecked, so methods that throw it need not declare it.
	 */
	public InvalidDiscriminatorPropertyException(String message)
	{
		super( message );
	}
}
