/*
 * Stand-in for the platform, not the platform: reads property paths ("entry.field",
 * "basedata.id", "mulbasedata.fbasedataid.name") from a record. A path through an entry yields
 * the value of each row, or of the row a query has fixed for that entry.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Paths {

    private Paths() {
    }

    public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> fixedRows) {
        List<Object> current = new ArrayList<>(Collections.singletonList(record));
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject object = (DynamicObject) item;
                if (!object.containsProperty(segment)) {
                    if ("id".equals(segment)) {
                        next.add(object.getPkValue());
                    }
                    continue;
                }
                Object value = object.get(segment);
                if (value instanceof DynamicObjectCollection) {
                    if (i == 0 && fixedRows != null && fixedRows.containsKey(segment)) {
                        if (fixedRows.get(segment) != null) {
                            next.add(fixedRows.get(segment));
                        }
                    } else {
                        next.addAll((DynamicObjectCollection) value);
                    }
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    public static boolean matches(DynamicObject record, QFilter[] filters, Map<String, DynamicObject> fixedRows) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(path -> values(record, path, fixedRows))) {
                return false;
            }
        }
        return true;
    }
}
