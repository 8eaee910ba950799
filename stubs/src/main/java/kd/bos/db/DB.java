/*
 * Stand-in for the platform, not the platform: runs plain statements
 *   select col, col from table [where col op value [and|or col op value ...]]
 * against the stand-in's store. Tables and columns come from the entity metadata: the table of an
 * entity or entry, "fid" for the id (for an entry: the id of its record), "fentryid" for an entry
 * row's id, "f" + field name for a field ("f" + field + "id" for a reference), or the column the
 * metadata names. Values are numbers, 'texts', ? (taken from the parameters) or (lists).
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DB {
    private static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*");
    private static final Pattern CONDITION = Pattern.compile(
            "(?is)\\s*(\\w+)\\s*(not\\s+in|in|<>|!=|>=|<=|=|>|<|not\\s+like|like)\\s*(\\([^)]*\\)|'[^']*'|\\?|[-\\w.]+)\\s*");

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /**
     * Unlike the platform, which passes the statement to the database named by the route, this
     * stub ignores algoKey and route and accepts only what the SELECT pattern matches: one table,
     * plain columns (no aliases, functions or joins), and simple conditions joined by and/or.
     * Anything else throws IllegalArgumentException.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Matcher select = SELECT.matcher(sql);
        if (!select.matches()) {
            throw new IllegalArgumentException("statement not understood: " + sql);
        }
        List<String> columns = new ArrayList<>();
        for (String column : select.group(1).split(",")) {
            columns.add(column.trim().toLowerCase());
        }
        List<Map<String, Object>> tableRows = tableRows(select.group(2).toLowerCase());
        QFilter conditions = conditions(select.group(3), params);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : tableRows) {
            if (!meets(row, conditions)) {
                continue;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (String column : columns) {
                if (!row.containsKey(column)) {
                    throw new IllegalArgumentException("no column " + column + " in " + select.group(2));
                }
                out.put(column, row.get(column));
            }
            result.add(out);
        }
        return new DataSet(result);
    }

    private static QFilter conditions(String where, Object[] params) {
        QFilter conditions = null;
        if (where == null) {
            return null;
        }
        int paramIndex = 0;
        String joiner = "and";
        for (String part : where.split("(?i)\\s+(?=(?:and|or)\\s)")) {
            String text = part.trim();
            if (text.toLowerCase().startsWith("and ") || text.toLowerCase().startsWith("or ")) {
                joiner = text.substring(0, text.indexOf(' ')).toLowerCase();
                text = text.substring(text.indexOf(' ') + 1);
            }
            Matcher m = CONDITION.matcher(text);
            if (!m.matches()) {
                throw new IllegalArgumentException("condition not understood: " + text);
            }
            String op = m.group(2).toLowerCase().replaceAll("\\s+", " ");
            String raw = m.group(3);
            Object value;
            if ("?".equals(raw)) {
                value = params[paramIndex++];
            } else if (raw.startsWith("(")) {
                List<Object> list = new ArrayList<>();
                for (String item : raw.substring(1, raw.length() - 1).split(",")) {
                    String v = item.trim();
                    list.add("?".equals(v) ? params[paramIndex++] : literal(v));
                }
                value = list;
            } else {
                value = literal(raw);
            }
            QFilter condition = new QFilter(m.group(1).toLowerCase(), op, value);
            conditions = conditions == null ? condition : "and".equals(joiner) ? conditions.and(condition) : conditions.or(condition);
        }
        return conditions;
    }

    private static Object literal(String text) {
        return text.startsWith("'") ? text.substring(1, text.length() - 1) : text;
    }

    private static boolean meets(Map<String, Object> row, QFilter conditions) {
        return conditions == null || conditions.test(column -> {
            if (!row.containsKey(column)) {
                throw new IllegalArgumentException("no column " + column);
            }
            return Arrays.asList(row.get(column));
        });
    }

    /** The rows of a table as column maps: an entity's records, or the rows of an entry. */
    private static List<Map<String, Object>> tableRows(String table) {
        for (String number : EntityMetadataCache.getAllEntityNumbers()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            if (table.equalsIgnoreCase(type.getAlias())) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject record : Store.get().list(number)) {
                    rows.add(columns(record, new LinkedHashMap<>()));
                }
                return rows;
            }
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof EntryProp)) {
                    continue;
                }
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                if (table.equalsIgnoreCase(rowType.getAlias())) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (DynamicObject record : Store.get().list(number)) {
                        for (DynamicObject row : (DynamicObjectCollection) record.get(property.getName())) {
                            Map<String, Object> values = new LinkedHashMap<>();
                            values.put("fid", record.getPkValue());
                            rows.add(columns(row, values));
                        }
                    }
                    return rows;
                }
            }
        }
        throw new IllegalArgumentException("no table " + table);
    }

    private static Map<String, Object> columns(DynamicObject object, Map<String, Object> values) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                continue;
            }
            Object value = object.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof kd.bos.dataentity.entity.ILocaleString) {
                value = ((kd.bos.dataentity.entity.ILocaleString) value).getLocaleValue();
            }
            values.put(property.getAlias().toLowerCase(), value);
        }
        return values;
    }
}
