/*
 * Checks that a Timescale duration is at most maxDuration using Timescale.compareTo. A null
 * duration counts as satisfied, and a duration equal to the maximum passes because the test is <=
 * 0.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

import com.e1c.chassis.gears.time.Timescale;

/**
 * Restrictions for timescale.
 */
public class MaxDurationRestriction implements IRestriction {

    private Timescale maxDuration;
    private Timescale duration;

    public MaxDurationRestriction(Timescale maxDuration, Timescale duration) {

        this.maxDuration = maxDuration;
        this.duration = duration;
    }

    @Override
    public boolean validate() {
        if (this.duration == null) {
            return true;
        }
        return this.duration.compareTo(maxDuration) <= 0;
    }

}
