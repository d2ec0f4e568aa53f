package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;

/**
 * Conversion error tied to the config element it was found at. The element's path is kept in the
 * inherited id field, which ErrorInfo prints after the message.
 */
public class YamlConfigConversionErrorInfo extends ConfigConversionErrorInfo {

    public YamlConfigConversionErrorInfo(String message, IConfigurable configurable) {
        super(message);
        if (configurable != null) {
            this.id = new YamlDocumentElementIdentifier(configurable.getPath());
        }
    }
}
