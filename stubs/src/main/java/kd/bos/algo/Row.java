/*
 * Stand-in for the platform, not the platform: one row of a DataSet.
 */
package kd.bos.algo;

public interface Row {

    Object get(String field);

    Object get(int index);

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    default String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    default Long getLong(int index) {
        Object value = get(index);
        return value == null || value instanceof Long ? (Long) value : Long.valueOf(value.toString());
    }

    default Long getLong(String field) {
        Object value = get(field);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
