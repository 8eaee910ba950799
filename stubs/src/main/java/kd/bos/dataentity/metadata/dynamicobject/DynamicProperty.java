/*
 * Stand-in for the platform, not the platform: base of every property of a dynamic type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private boolean dbIgnore;
    private String alias;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The column of the property: the alias given in the metadata, else "f" + name. */
    @Override
    public String getAlias() {
        return alias == null ? "f" + name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return Object.class;
    }

    /** The value an unset property reads as. */
    public Object getDefaultValue() {
        return null;
    }

    /** Turns a value given from outside (JSON, an id, a text) into what the property holds. */
    public Object convert(Object value) {
        return value;
    }
}
