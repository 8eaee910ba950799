/*
 * Stand-in for the platform, not the platform: an entry (a list of rows) of an entity.
 */
package kd.bos.entity.property;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private DynamicObjectType itemType = new EntryType();
    private int defaultRows;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        for (Object item : (Collection<?>) value) {
            if (item instanceof DynamicObject) {
                rows.add((DynamicObject) item);
                continue;
            }
            DynamicObject row = rows.addNew();
            ((Map<?, ?>) item).forEach((k, v) -> row.set(String.valueOf(k), v));
        }
        return rows;
    }
}
