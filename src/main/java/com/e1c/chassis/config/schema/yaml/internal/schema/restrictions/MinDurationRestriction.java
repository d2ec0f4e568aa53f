/*
 * Checks that a Timescale duration is at least minDuration using Timescale.compareTo. A null
 * duration counts as satisfied, and a duration equal to the minimum passes because the test is >=
 * 0.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

import com.e1c.chassis.gears.time.Timescale;

/**
 * Restrictions for timescale.
 */
public class MinDurationRestriction implements IRestriction {

    private Timescale minDuration;
    private Timescale duration;

    public MinDurationRestriction(Timescale minDuration, Timescale duration) {

        this.minDuration = minDuration;
        this.duration = duration;
    }

    @Override
    public boolean validate() {
        if (this.duration == null) {
            return true;
        }
        return this.duration.compareTo(minDuration) >= 0;
    }

}
