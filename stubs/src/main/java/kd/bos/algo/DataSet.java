/*
 * Stand-in for the platform, not the platform: rows read one after another. This stand-in holds
 * them all in memory.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterator<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        Map<String, Object> values = new LinkedHashMap<>(rows.get(next++));
        List<Object> ordered = new ArrayList<>(values.values());
        return new Row() {
            @Override
            public Object get(String field) {
                if (values.containsKey(field)) {
                    return values.get(field);
                }
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    if (value.getKey().equalsIgnoreCase(field)) {
                        return value.getValue();
                    }
                }
                throw new IllegalArgumentException("no field " + field + " in " + values.keySet());
            }

            @Override
            public Object get(int index) {
                return ordered.get(index);
            }
        };
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
