/*
 * Stand-in for the HR platform library, not the library: loads, queries, saves and deletes the
 * records of one entity in the stand-in's store.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.TextProp;
import kd.bos.host.Paths;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.get().find(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : Store.get().list(entityName)) {
            if (Paths.matches(record, filters, null)) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = Store.get().find(entityName, pk);
            if (record != null) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** Flat rows holding the named fields (paths), one per entry row when an entry is named. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return query(fields, filters);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        List<String> names = fieldList(fields);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String name : names) {
            TextProp property = new TextProp() {
                @Override
                public Object convert(Object value) {
                    return value;
                }
            };
            property.setName(name);
            rowType.getProperties().add(property);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> values : Store.get().query(entityName, names, filters)) {
            DynamicObject row = rows.addNew();
            values.forEach((k, v) -> row.set(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        }
        return rows;
    }

    /**
     * This stub ignores algoKey, while the platform passes it on to its data-set query as the key
     * that names that query.
     */
    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        List<Map<String, Object>> rows = Store.get().query(entityName, fieldList(fields), filters);
        for (Map<String, Object> row : rows) {
            row.replaceAll((k, v) -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return new DataSet(rows);
    }

    public boolean isExists(QFilter[] filters) {
        return loadDynamicObjectArray(filters).length > 0;
    }

    public boolean isExists(Object pk) {
        return Store.get().exists(entityName, pk);
    }

    public Object save(DynamicObject record) {
        return Store.get().save(record);
    }

    public void delete(Object pk) {
        Store.get().delete(entityName, pk);
    }

    private static List<String> fieldList(String fields) {
        List<String> names = new ArrayList<>();
        for (String name : Arrays.asList(fields.split(","))) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
