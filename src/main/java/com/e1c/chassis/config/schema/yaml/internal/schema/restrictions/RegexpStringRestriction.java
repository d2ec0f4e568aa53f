/*
 * Checks that a non-null string matches pattern in full, because String.matches needs the whole
 * value to match. A null value passes, and pattern "a+" rejects "baa".
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

public class RegexpStringRestriction implements IRestriction {

    private String pattern;
    private String value;

    public RegexpStringRestriction(String pattern, String value) {
        this.pattern = pattern;
        this.value = value;
    }

    @Override
    public boolean validate() {
        if (this.value == null) {
            return true;
        }
        return this.value.matches(pattern);
    }

}
