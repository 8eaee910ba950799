/*
 * Stand-in for the platform, not the platform: a field of an entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private String filterControlType;

    public void setFilterControlType(String filterControlType) {
        this.filterControlType = filterControlType;
    }
}
