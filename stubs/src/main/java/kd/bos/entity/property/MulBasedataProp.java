/*
 * Stand-in for the platform, not the platform: a field holding several references; each row holds one in
 * fbasedataid.
 */
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(baseEntityId);
        DynamicObjectType itemType = getDynamicCollectionItemPropertyType();
        itemType.getProperties().removeIf(p -> "fbasedataid".equals(p.getName()));
        itemType.getProperties().add(ref);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(getDynamicCollectionItemPropertyType(), null);
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : java.util.Arrays.asList(value instanceof Object[] ? (Object[]) value : new Object[]{value});
        for (Object item : items) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", item);
        }
        return rows;
    }
}
