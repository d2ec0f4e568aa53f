/*
 * Checks that a BigDecimal value is at most maxValue, and a null value passes. compareTo ignores
 * scale, so 5.0 against a maximum of 5.00 counts as equal and passes.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

import java.math.BigDecimal;

public class MaxNumericRestriction implements IRestriction {

    private BigDecimal maxValue;
    private BigDecimal value;

    public MaxNumericRestriction(BigDecimal maxValue, BigDecimal value) {
        this.maxValue = maxValue;
        this.value = value;
    }

    @Override
    public boolean validate() {
        if (this.value == null) {
            return true;
        }
        return this.value.compareTo(maxValue) <= 0;
    }

}
