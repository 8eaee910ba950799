/*
 * Stand-in for the platform, not the platform: the metadata of a field referring to several
 * records of a base-data entity.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.entity.property.MulBasedataProp;

public class MulBasedataField extends Field<MulBasedataProp> {
    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected void extra(Map<String, Object> map) {
        map.put("baseEntityId", baseEntityId);
    }
}
