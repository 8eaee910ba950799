/*
 * Stand-in for the platform, not the platform: a condition on a property path of an entity
 * ("name", "entry.field", "basedata.id"), joined to others with and/or. Operators: =, !=, <>, >,
 * <, >=, <=, in, not in, like, not like, is null, is not null.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Evaluates the condition in memory: test asks the resolver for the values found at each property
 * path, testSelf treats an empty result as one null value, and testOne compares each value under
 * the operator. Before comparing, plain turns records into their primary keys and locale strings
 * into their locale value. and/or joins are applied left to right with no precedence, so
 * a.or(b).and(c) gives (a or b) and c.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** The property paths this filter and the ones joined to it read. */
    public List<String> getProperties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (Object[] nest : nests) {
            all.addAll(((QFilter) nest[1]).getProperties());
        }
        return all;
    }

    /**
     * Whether the values the resolver finds for each path meet the condition (any one of them; for
     * a negated operator such as != or not in, none of them meets the operator it negates).
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(List<Object> found) {
        if (found.isEmpty()) {
            found = Arrays.asList((Object) null);
        }
        boolean negative = cp.equals("!=") || cp.equals("<>") || cp.startsWith("not") || cp.equals("is not null");
        for (Object item : found) {
            if (testOne(item)) {
                return !negative;
            }
        }
        return negative;
    }

    private boolean testOne(Object item) {
        Object left = plain(item);
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(left, plain(value));
            case "in":
            case "not in":
                for (Object candidate : asList(value)) {
                    if (same(left, plain(candidate))) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                return left != null && left.toString().matches(String.valueOf(value)
                        .replace(".", "\\.").replace("%", ".*").replace("_", "."));
            case "is null":
            case "is not null":
                return left == null || "".equals(left);
            case ">":
                return compare(left, plain(value)) > 0;
            case ">=":
                return compare(left, plain(value)) >= 0;
            case "<":
                return compare(left, plain(value)) < 0;
            case "<=":
                return compare(left, plain(value)) <= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static List<Object> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static boolean same(Object left, Object right) {
        if (left == null || right == null) {
            return left == right || "".equals(left) || "".equals(right);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return truth(left) == truth(right);
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null) {
            return l.compareTo(r) == 0;
        }
        return left.toString().equals(right.toString());
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Comparable && left.getClass() == right.getClass()) {
            return ((Comparable) left).compareTo(right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
