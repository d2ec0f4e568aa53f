/*
 * An ErrorInfo subtype holding one message, the element type of ConfigConversionException's
 * errors.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.ErrorInfo;

public class ConfigConversionErrorInfo extends ErrorInfo {
    public ConfigConversionErrorInfo(String message) {
        super(message);
    }
}
