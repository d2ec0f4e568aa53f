/*
 * Checks that a BigDecimal value is at least minValue by calling minValue.compareTo(value). A null
 * value passes, and scale is ignored, so 2.50 meets a minimum of 2.5.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

import java.math.BigDecimal;

public class MinNumericRestriction implements IRestriction {

    private BigDecimal minValue;
    private BigDecimal value;

    public MinNumericRestriction(BigDecimal minValue, BigDecimal value) {
        this.minValue = minValue;
        this.value = value;
    }

    @Override
    public boolean validate() {
        if (this.value == null) {
            return true;
        }
        return minValue.compareTo(this.value) <= 0;
    }

}
