/*
 * Stand-in for the platform, not the platform: one row of a DataSet.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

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

    default Integer getInteger(String field) {
        Object value = get(field);
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    default Boolean getBoolean(String field) {
        Object value = get(field);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    default BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }
}
