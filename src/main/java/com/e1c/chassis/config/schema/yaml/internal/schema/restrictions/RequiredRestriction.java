/*
 * When required is true, fails for a null value and for a value TypeUtils treats as a string that
 * equals "". A blank "  " still passes, and with required false every value passes.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;

public class RequiredRestriction implements IRestriction {

    private boolean required;
    private Object value;


    public RequiredRestriction(boolean required, Object value) {
        this.value = value;
        this.required = required;
    }

    @Override
    public boolean validate() {
        if (this.required && TypeUtils.isString(value) && value.toString().equals("")) {
            return false;
        }
        return !(this.required && this.value == null);
    }

}
