/*
 * Checks that a collection has at most maxSize elements, treating null as empty and storing that
 * empty list back in the field. A maxSize below 1 always fails, even for an empty collection.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

import java.util.Collection;
import java.util.Collections;

public class MaxSizeRestriction implements IRestriction {

    private int maxSize;

    private Collection<?> list;


    public MaxSizeRestriction(int maxSize, Collection<?> list) {
        this.maxSize = maxSize;
        this.list = list;
    }

    @Override
    public boolean validate() {
        if (this.list == null) {
            this.list = Collections.EMPTY_LIST;
        }
        return (maxSize < 1) ? false : this.list.size() <= maxSize;
    }

}
