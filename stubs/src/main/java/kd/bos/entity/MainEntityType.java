/*
 * Stand-in for the platform, not the platform: the type of a main entity (a bill, base data or a form's model).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * A copy of the type with its own property list (the properties themselves are shared), so a
     * property added to the copy leaves this type as it is.
     */
    @Override
    public Object clone() {
        MainEntityType copy = new MainEntityType(getName());
        copy.setDisplayName(getDisplayName());
        copy.setAlias(getAlias());
        copy.getProperties().addAll(getProperties());
        return copy;
    }

    /** Every property of the entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            all.put(property.getName(), property);
            if (property instanceof EntryProp) {
                for (IDataEntityProperty child : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    all.putIfAbsent(child.getName(), child);
                }
            }
        }
        return all;
    }

    /** The property of this name on the entity or on one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }
}
