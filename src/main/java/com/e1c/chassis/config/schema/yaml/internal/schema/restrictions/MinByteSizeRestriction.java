/*
 * Checks that a byte size is at least the minimum by comparing the toBytes() results of both. A
 * null value passes, and equal sizes pass because the test is >= 0.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

import com.e1c.chassis.gears.bytesize.ByteSize;

public class MinByteSizeRestriction implements IRestriction {

    private ByteSize minByteSize;
    private ByteSize value;

    public MinByteSizeRestriction(ByteSize minByteSize, ByteSize value) {
        this.minByteSize = minByteSize;
        this.value = value;
    }

    @Override
    public boolean validate() {
        if (this.value == null) {
            return true;
        }
        return this.value.toBytes().compareTo(minByteSize.toBytes()) >= 0;
    }

}
