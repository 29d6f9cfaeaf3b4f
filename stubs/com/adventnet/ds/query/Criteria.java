// Stand-in for the surrounding server's persistence framework: a condition on columns, turned
// into SQL with its values as parameters.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class Criteria {
    private static final int EQUAL = 0;
    private static final int NOT_EQUAL = 1;
    private static final int IN = 8;
    private static final int NOT_IN = 9;

    private Column column;
    private Object value;
    private int comparator;
    private Criteria left;
    private Criteria right;
    private String operator;

    /**
     * comparator 0 equal, 1 not equal (a null value gives IS NULL / IS NOT NULL), 8 IN (an array, a
     * collection or a DerivedColumn sub-select), 9 NOT IN
     * (the same values).
     */
    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria left, Criteria right, String operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, criteria, "AND");
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, criteria, "OR");
    }

    /** The condition as SQL; its values are appended to params in the order of the "?" marks. */
    public String toSQL(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        String col = column.toSQL();
        switch (comparator) {
            case EQUAL:
            case NOT_EQUAL:
                if (value == null) {
                    return col + (comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
                }
                params.add(value);
                return col + (comparator == EQUAL ? " = ?" : " <> ?");
            case IN:
            case NOT_IN:
                String in = comparator == IN ? " IN (" : " NOT IN (";
                if (value instanceof DerivedColumn) {
                    return col + in + ((DerivedColumn) value).toSQL(params) + ")";
                }
                Object[] values = value instanceof Collection ? ((Collection<?>) value).toArray() : toArray(value);
                if (values.length == 0) {
                    return comparator == IN ? "FALSE" : "TRUE";
                }
                StringBuilder sql = new StringBuilder(col).append(in);
                for (int i = 0; i < values.length; i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                    params.add(values[i]);
                }
                return sql.append(")").toString();
            default:
                throw new UnsupportedOperationException("Comparator " + comparator);
        }
    }

    /** Whether a row, given as its values by column name, meets the condition (values only, no sub-select). */
    public boolean matches(Function<String, Object> row) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object rowValue = row.apply(column.getColumnName());
        switch (comparator) {
            case EQUAL:
                return same(rowValue, value);
            case NOT_EQUAL:
                return !same(rowValue, value);
            case IN:
            case NOT_IN:
                for (Object candidate : value instanceof Collection ? ((Collection<?>) value).toArray() : toArray(value)) {
                    if (same(rowValue, candidate)) {
                        return comparator == IN;
                    }
                }
                return comparator == NOT_IN;
            default:
                throw new UnsupportedOperationException("Comparator " + comparator);
        }
    }

    /** Numbers of any type are equal when their values are. */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    /** Equal values, numbers compared by value whatever their type. */
    public static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /** The table of the first column the condition names. */
    public String getTableName() {
        return operator != null ? left.getTableName() : column.getTableAlias();
    }

    private static Object[] toArray(Object value) {
        if (!value.getClass().isArray()) {
            return new Object[] {value};
        }
        Object[] values = new Object[Array.getLength(value)];
        for (int i = 0; i < values.length; i++) {
            values[i] = Array.get(value, i);
        }
        return values;
    }
}
