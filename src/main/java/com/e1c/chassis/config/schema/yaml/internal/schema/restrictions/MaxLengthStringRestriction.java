/*
 * Fails only when a non-null string is longer than maxLength. A null value or a limit of zero or
 * below skips the check, so limit 3 rejects "abcd" but limit 0 accepts it.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

public class MaxLengthStringRestriction implements IRestriction {

    private long maxLength;
    private String value;

    public MaxLengthStringRestriction(long maxLength, String value) {
        this.maxLength = maxLength;
        this.value = value;
    }

    @Override
    public boolean validate() {
        if (this.value == null || maxLength <= 0) {
            return true;
        }
        return this.value.length() <= maxLength;
    }
}
