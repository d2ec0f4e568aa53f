/*
 * Checks that a byte size does not exceed a maximum by comparing the toBytes() results of both. A
 * null value passes, and equal sizes pass because the test is <= 0.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

import com.e1c.chassis.gears.bytesize.ByteSize;

public class MaxByteSizeRestriction implements IRestriction {

    private ByteSize maxByteSize;
    private ByteSize value;

    public MaxByteSizeRestriction(ByteSize maxByteSize, ByteSize value) {
        this.maxByteSize = maxByteSize;
        this.value = value;
    }

    @Override
    public boolean validate() {
        if (this.value == null) {
            return true;
        }
        return this.value.toBytes().compareTo(maxByteSize.toBytes()) <= 0;
    }

}
