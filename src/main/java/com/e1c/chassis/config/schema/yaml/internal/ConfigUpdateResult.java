/*
 * Immutable pair of an updated config and the information about which elements were updated.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.UpdatedElementInfo;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.util.Collection;

public final class ConfigUpdateResult {

    private final Collection<UpdatedElementInfo> updatedElementInfos;

    private final PropertyGroup config;

    public ConfigUpdateResult(PropertyGroup config, Collection<UpdatedElementInfo> updatedElementInfos) {
        // Only the collection must be non-null; the config is stored as given, even when null.
        GearsPreconditions.checkArgument(updatedElementInfos != null, "updatedElementInfos is null");
        this.config = config;
        this.updatedElementInfos = updatedElementInfos;
    }

    public Collection<UpdatedElementInfo> getUpdatedElementInfos() {
        return updatedElementInfos;
    }

    public PropertyGroup getConfig() {
        return config;
    }
}
