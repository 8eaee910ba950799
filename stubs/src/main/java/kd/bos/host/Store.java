/*
 * Stand-in for the platform, not the platform: the in-memory database of the stand-in. It keeps
 * DynamicObjects per entity number by primary key, hands out copies, resolves references (base
 * data) to the stored records, and answers flat queries over property paths. Data for a run is
 * loaded from JSON: {entityNumber: [{field: value, entry: [{...}]}]}.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Store INSTANCE = new Store();
    private static final int REFERENCE_DEPTH = 3;

    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables.clear();
    }

    /** Loads records from a JSON text of the form {entityNumber: [record, ...]}. */
    public synchronized void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            JSONArray records = data.getJSONArray(entity);
            for (int i = 0; i < records.size(); i++) {
                DynamicObject record = new DynamicObject(type);
                fill(record, records.getJSONObject(i));
                save(record);
            }
        }
    }

    private void fill(DynamicObject target, JSONObject values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            DynamicProperty property = target.getDataEntityType().getProperty(value.getKey());
            if (property instanceof EntryProp && value.getValue() instanceof JSONArray
                    && !(property instanceof kd.bos.entity.property.MulBasedataProp)) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(value.getKey());
                JSONArray items = (JSONArray) value.getValue();
                for (int i = 0; i < items.size(); i++) {
                    fill(rows.addNew(), items.getJSONObject(i));
                }
            } else {
                target.set(value.getKey(), value.getValue());
            }
        }
    }

    public synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(key(entity, pk));
    }

    /** A copy of the stored record, or null. */
    public synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(entity, pk));
        return stored == null ? null : copy(stored, REFERENCE_DEPTH, false);
    }

    /** Copies of all stored records of the entity, in the order they were first saved. */
    public synchronized List<DynamicObject> list(String entity) {
        List<DynamicObject> all = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            all.add(copy(stored, REFERENCE_DEPTH, false));
        }
        return all;
    }

    /**
     * The record an id of a reference points to: the stored one if there is one, else a record of
     * that entity holding only the id.
     */
    public synchronized DynamicObject reference(String entity, Object pk) {
        DynamicObject stored = entity == null ? null : table(entity).get(key(entity, pk));
        if (stored != null) {
            return copy(stored, REFERENCE_DEPTH - 1, false);
        }
        DynamicObject placeholder = new DynamicObject(typeOf(entity));
        placeholder.set("id", pk);
        return placeholder;
    }

    /** A record of the entity holding the given values, as a reference carries them. */
    public synchronized DynamicObject reference(String entity, Map<?, ?> values) {
        Object pk = values.get("id");
        DynamicObject ref = pk == null ? new DynamicObject(typeOf(entity)) : reference(entity, pk);
        values.forEach((k, v) -> {
            if (ref.containsProperty(String.valueOf(k))) {
                ref.set(String.valueOf(k), v);
            }
        });
        return ref;
    }

    private DynamicObjectType typeOf(String entity) {
        if (entity != null && EntityMetadataCache.exists(entity)) {
            return EntityMetadataCache.getDataEntityType(entity);
        }
        MainEntityType type = new MainEntityType(entity);
        for (String name : new String[]{"id", "number", "name"}) {
            DynamicProperty property = "id".equals(name) ? new LongProp() : new TextProp();
            property.setName(name);
            type.getProperties().add(property);
        }
        return type;
    }

    /** Stores a copy of the record; a record or entry row with no id gets a new one. */
    public synchronized Object save(DynamicObject record) {
        String entity = record.getDataEntityType().getName();
        assignIds(record, entity);
        table(entity).put(key(entity, record.getPkValue()), copy(record, 0, true));
        record.getDataEntityState().setFromDatabase(true);
        return record.getPkValue();
    }

    private void assignIds(DynamicObject record, String entity) {
        Object pk = record.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            record.set("id", ORM.create().genLongId(entity));
        }
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp && !property.isDbIgnore()) {
                int seq = 1;
                for (DynamicObject row : record.getDynamicObjectCollection(property.getName())) {
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    assignIds(row, entity);
                }
            }
        }
    }

    public synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(entity, pk)) != null;
    }

    /**
     * Copies a record: entries row by row, multi-language texts as new maps, references re-read
     * from the store down to the given depth (the stored form keeps references as they are).
     */
    private DynamicObject copy(DynamicObject source, int depth, boolean toStore) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        target.getDataEntityState().setFromDatabase(!toStore);
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            DynamicProperty property = source.getDataEntityType().getProperty(value.getKey());
            Object v = value.getValue();
            if (property != null && property.isDbIgnore() && toStore) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(value.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth, toStore));
                }
                continue;
            }
            if (v instanceof OrmLocaleValue) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.putAll((LocaleString) v);
                v = text;
            } else if (v instanceof DynamicObject && property instanceof BasedataProp && !toStore) {
                DynamicObject ref = (DynamicObject) v;
                String entity = ((BasedataProp) property).getBaseEntityId();
                DynamicObject stored = entity == null ? null : table(entity).get(key(entity, ref.getPkValue()));
                v = stored != null && depth > 0 ? copy(stored, depth - 1, false) : copy(ref, 0, false);
            }
            target.getValues().put(value.getKey(), v);
        }
        return target;
    }

    /**
     * Flat rows of the entity that meet the filters: one row per entry row when the fields or the
     * filters name an entry, each row a map from the field path to its value.
     */
    public synchronized List<Map<String, Object>> query(String entity, List<String> fields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = new ArrayList<>(fields);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                paths.addAll(filter.getProperties());
            }
        }
        String entry = null;
        for (String path : paths) {
            IDataEntityProperty first = type.getProperty(path.split("\\.")[0]);
            if (first instanceof EntryProp && !(first instanceof kd.bos.entity.property.MulBasedataProp)) {
                entry = first.getName();
                break;
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : list(entity)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                    : new ArrayList<>(record.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> context = new LinkedHashMap<>();
                if (entry != null) {
                    context.put(entry, entryRow);
                }
                if (!Paths.matches(record, filters, context)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String field : fields) {
                    List<Object> found = Paths.values(record, field, context);
                    row.put(field, found.isEmpty() ? null : found.get(0));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private Object key(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        if (EntityMetadataCache.exists(entity)) {
            IDataEntityProperty pkProperty = EntityMetadataCache.getDataEntityType(entity).getProperty("id");
            try {
                return ((DynamicProperty) pkProperty).convert(pk);
            } catch (NumberFormatException e) {
                return pk.toString();
            }
        }
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk.toString();
    }
}
