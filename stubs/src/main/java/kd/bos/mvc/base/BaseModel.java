/*
 * Stand-in for the platform, not the platform: the model of a form. It holds the record, reads and
 * writes fields of the record and of the current row of its entries, and tells the form's plugins
 * before and after each change (unless it is initialising).
 */
package kd.bos.mvc.base;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class BaseModel implements IDataModel {
    private final BaseView view;
    private MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private boolean dataChanged;
    private int initDepth;

    public BaseModel(BaseView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored and the one record comes back either way; on the platform,
     * true asks for the record with all its entry rows loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.type = (MainEntityType) dataEntity.getDataEntityType();
        currentRows.clear();
    }

    public Object getPKValue() {
        return dataEntity.getPkValue();
    }

    /** The entry that holds the field, or null when the record itself holds it. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return property.getName();
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + key);
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        Object oldValue = holder.get(key);
        Object converted = ((DynamicProperty) getProperty(key)).convert(value);
        if (initDepth == 0 && !same(oldValue, converted)) {
            String entry = entryOf(key);
            view.fireBeforePropertyChanged(getProperty(key), entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row,
                    holder, oldValue, converted);
        }
        holder.set(key, converted);
        Object newValue = holder.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            String entry = entryOf(key);
            int rowIndex = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
            view.firePropertyChanged(getProperty(key), rowIndex, holder, oldValue, newValue);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry;
        try {
            entry = entryOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (entry == null) {
            return type.getProperty(key);
        }
        return ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    /**
     * No row events reach the plugins here, unlike the platform, where adding an entry row raises
     * the before-add-row and after-add-row events.
     */
    @Override
    public int createNewEntryRow(String key) {
        DynamicObjectCollection rows = getEntryEntity(key);
        rows.addNew();
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
        currentRows.remove(key);
        dataChanged = true;
    }

    /**
     * Removing the row raises no plugin events here, unlike the platform, where the
     * before-delete-row and after-delete-row events are raised around it.
     */
    @Override
    public void deleteEntryRow(String key, int row) {
        getEntryEntity(key).remove(row);
        currentRows.remove(key);
        dataChanged = true;
    }

    @Override
    public int getEntryCurrentRowIndex(String key) {
        return currentRows.getOrDefault(key, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String key, int row) {
        currentRows.put(key, row);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }
}
