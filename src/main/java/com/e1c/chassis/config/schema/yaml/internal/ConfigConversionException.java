/*
 * Runtime exception carrying either a plain message or a collection of conversion errors. When
 * errors are present, getMessage puts each error's toString on its own line after a leading line
 * separator and wraps the text in a localized "Config conversion errors" template. Otherwise it
 * returns the ordinary message.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.ErrorInfo;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.Collection;
import java.util.stream.Collectors;

public class ConfigConversionException extends RuntimeException  {

	private Collection<? extends ConfigConversionErrorInfo> errors;
	
	public ConfigConversionException(Collection<? extends ConfigConversionErrorInfo> errors) {
		// This constructor passes no message to the superclass.
		this.errors = errors;
	}
	
	public ConfigConversionException(String message) {
		super(message);
	}
	
	public ConfigConversionException(String message, Throwable cause) {
		super(message, cause);
	}
	
	
	/**
	 * @return the errors
	 */
	public Collection<? extends ConfigConversionErrorInfo> getErrors() {
		return errors;
	}

	@Override
	public String getMessage() {
		StringBuilder builder = new StringBuilder();
		// An exception built from a message has null errors and reports that message unchanged.
		if (errors == null) {
			builder.append(super.getMessage());
			return builder.toString();
		}
		
		String text = getErrors().stream().map(ErrorInfo::toString).collect(Collectors.joining(System.lineSeparator()));
		builder.append(System.lineSeparator()).append(text);

		return IMessagesList.Messages.config_conversion_errors(builder.toString());
	}
	
	 @Localizable
	    interface IMessagesList {

	        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	        @DefaultString("Config conversion errors: \"{0}\".")
	        String config_conversion_errors(String errors);
	        
	 }

}
