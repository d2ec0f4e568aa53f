package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

import java.util.Collection;
import java.util.Collections;

/**
 * Lower bound on collection size, inclusive.
 */
public class MinSizeRestriction implements IRestriction {

    private int minSize;

    private Collection<?> list;


    public MinSizeRestriction(int minSize, Collection<?> list) {
        this.minSize = minSize;
        this.list = list;
    }

    @Override
    public boolean validate() {
        if (this.list == null) {
            // A null collection counts as empty, and this replaces the stored field.
            this.list = Collections.EMPTY_LIST;
        }
        // A negative limit always fails. With a limit of 2, a null collection (size 0) also fails.
        return (minSize < 0) ? false : this.list.size() >= minSize;
    }

}
