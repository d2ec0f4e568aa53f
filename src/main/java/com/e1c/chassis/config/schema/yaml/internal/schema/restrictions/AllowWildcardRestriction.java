/*
 * Passes a value unless wildcards are explicitly forbidden. Only when allowWildcard is
 * Boolean.FALSE does it call InetAddressUtils.isIpWithWildcard and fail on a match; a null or true
 * flag always passes.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.restrictions;

import com.e1c.chassis.config.schema.yaml.internal.utils.InetAddressUtils;

public class AllowWildcardRestriction implements IRestriction {

    private Boolean allowWildcard;
    private String value;

    public AllowWildcardRestriction(Boolean allowWildcard, String value) {
        this.allowWildcard = allowWildcard;
        this.value = value;
    }

    @Override
    public boolean validate() {
        if (this.allowWildcard != null && this.allowWildcard == false) {
            return !InetAddressUtils.isIpWithWildcard(value);
        }
        return true;
    }
}
