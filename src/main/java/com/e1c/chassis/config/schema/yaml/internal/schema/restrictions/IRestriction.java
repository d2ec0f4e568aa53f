package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

/**
 * A single check built from a limit and a value. Implementations here treat a null value as
 * satisfied, except RequiredRestriction and the size checks.
 */
public interface IRestriction {

    /**
     * validate restriction
     *
     * @return false when restriction is not satisfied
     */
    boolean validate();

}
