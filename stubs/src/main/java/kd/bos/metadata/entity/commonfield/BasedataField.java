/*
 * Stand-in for the platform, not the platform: the metadata of a field referring to one record of
 * a base-data entity.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.entity.property.BasedataProp;

public class BasedataField extends Field<BasedataProp> {
    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected void extra(Map<String, Object> map) {
        map.put("baseEntityId", baseEntityId);
    }
}
