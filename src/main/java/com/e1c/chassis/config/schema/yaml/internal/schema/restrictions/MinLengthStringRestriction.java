/*
 * Fails only when a non-null string is shorter than minLength. A null value or a limit of zero or
 * below skips the check, so limit 3 rejects "ab" and accepts "abc".
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

public class MinLengthStringRestriction implements IRestriction {

    private long minLength;
    private String value;

    public MinLengthStringRestriction(long minLength, String value) {
        this.minLength = minLength;
        this.value = value;
    }

    @Override
    public boolean validate() {
        if (this.value == null || minLength <= 0) {
            return true;
        }
        return this.value.length() >= minLength;
    }
}
