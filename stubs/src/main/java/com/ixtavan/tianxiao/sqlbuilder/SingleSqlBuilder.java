/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder;

import com.ixtavan.tianxiao.sqlbuilder.bean.Expression;
import com.ixtavan.tianxiao.sqlbuilder.bean.SQLOperator;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.GeExp;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.GtExp;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.LeExp;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.LtExp;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.util.Expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds the SQL of one query on one @Table, with named parameters. Names given to it are PO
 * property names or raw column names. Selected and grouped properties come back labelled with
 * their property names, aggregates with their alias (count(p) without one: CNT_p). Conditions
 * are ANDed. Every mutator returns this builder.
 */
public class SingleSqlBuilder<T> {

    private final String table;
    private final Map<String, String> columns;
    private final Set<String> selected = new LinkedHashSet<>();
    private final Set<String> groups = new LinkedHashSet<>();
    private final List<String> aggregates = new ArrayList<>();
    private final List<Expression> conditions = new ArrayList<>();
    private final List<String> orders = new ArrayList<>();
    private PageDto page;
    private int maxSize;
    /** Values of the statement rendered last. */
    private Map<String, Object> params;

    /**
     * @param table      the table name, may be schema-qualified
     * @param columns    property name to column name, for every mapped field
     * @param properties the properties to select; none selects all columns
     */
    public SingleSqlBuilder(String table, Map<String, String> columns, String... properties) {
        this.table = Arrays.stream(table.split("\\.")).map(SingleSqlBuilder::quote).collect(Collectors.joining("."));
        this.columns = columns;
        if (properties != null) {
            for (String property : properties) {
                select(property);
            }
        }
    }

    public SingleSqlBuilder<T> eq(String property, Object value) {
        return add(Expressions.eq(property, value));
    }

    public SingleSqlBuilder<T> ne(String property, Object value) {
        return add(Expressions.ne(property, value));
    }

    public SingleSqlBuilder<T> gt(String property, Object value) {
        return add(new GtExp(property, value, SQLOperator.GT));
    }

    public SingleSqlBuilder<T> ge(String property, Object value) {
        return add(new GeExp(property, value, SQLOperator.GE));
    }

    public SingleSqlBuilder<T> lt(String property, Object value) {
        return add(new LtExp(property, value, SQLOperator.LT));
    }

    public SingleSqlBuilder<T> le(String property, Object value) {
        return add(new LeExp(property, value, SQLOperator.LE));
    }

    public SingleSqlBuilder<T> between(String property, Object low, Object high) {
        return add(b -> b.column(property) + " BETWEEN " + b.param(low) + " AND " + b.param(high));
    }

    /** An empty (or null) collection matches no row. */
    public SingleSqlBuilder<T> in(String property, Collection<?> values) {
        return add(Expressions.in(property, values));
    }

    /** An empty (or null) collection excludes nothing. */
    public SingleSqlBuilder<T> notin(String property, Collection<?> values) {
        return add(b -> values == null || values.isEmpty() ? "1 = 1"
                : b.column(property) + " NOT IN (" + b.param(values) + ")");
    }

    public SingleSqlBuilder<T> like(String property, String value, MatchMode mode) {
        return add(Expressions.like(property, value, mode));
    }

    /** Matches the value anywhere, like MatchMode.ANYWHERE. */
    public SingleSqlBuilder<T> like(String property, String value) {
        return like(property, value, MatchMode.ANYWHERE);
    }

    public SingleSqlBuilder<T> isNull(String property) {
        return add(Expressions.isNull(property));
    }

    public SingleSqlBuilder<T> isNotNull(String property) {
        return add(Expressions.isNotNull(property));
    }

    public SingleSqlBuilder<T> add(Expression expression) {
        conditions.add(expression);
        return this;
    }

    /** ANDs (e1 OR e2 ...) into the conditions. */
    public SingleSqlBuilder<T> or(Expression... expressions) {
        return add(Expressions.or(expressions));
    }

    public SingleSqlBuilder<T> select(String property) {
        selected.add(property(property));
        return this;
    }

    public SingleSqlBuilder<T> group(String property) {
        groups.add(property(property));
        return this;
    }

    public SingleSqlBuilder<T> groupByNames(String... properties) {
        for (String property : properties) {
            group(property);
        }
        return this;
    }

    public SingleSqlBuilder<T> count(String property) {
        return count(property, "CNT_" + property);
    }

    public SingleSqlBuilder<T> count(String property, String alias) {
        return aggregate("COUNT(" + column(property) + ")", alias);
    }

    public SingleSqlBuilder<T> distinctCount(String property) {
        return aggregate("COUNT(DISTINCT " + column(property) + ")", "CNT_DISTINCT_" + property);
    }

    /** The number of distinct values, as distinctCount. */
    public SingleSqlBuilder<T> distinct(String property) {
        return distinctCount(property);
    }

    public SingleSqlBuilder<T> sum(String property) {
        return sum(property, "SUM_" + property);
    }

    public SingleSqlBuilder<T> sum(String property, String alias) {
        return aggregate("SUM(" + column(property) + ")", alias);
    }

    public SingleSqlBuilder<T> max(String property, String alias) {
        return aggregate("MAX(" + column(property) + ")", alias);
    }

    private SingleSqlBuilder<T> aggregate(String expression, String alias) {
        aggregates.add(expression + " AS " + quote(alias));
        return this;
    }

    public SingleSqlBuilder<T> asc(String... properties) {
        for (String property : properties) {
            orders.add(column(property) + " ASC");
        }
        return this;
    }

    /** The flag is not used. */
    public SingleSqlBuilder<T> asc(String property, boolean flag) {
        return asc(new String[] {property});
    }

    public SingleSqlBuilder<T> desc(String property) {
        orders.add(column(property) + " DESC");
        return this;
    }

    /** Pages the query and has its total count filled in; null leaves it unpaged. */
    public SingleSqlBuilder<T> setPage(PageDto page) {
        if (page != null) {
            this.page = page;
        }
        return this;
    }

    public PageDto getPage() {
        return page;
    }

    public SingleSqlBuilder<T> setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    /** The SELECT, with named parameters whose values collectConditionValue gives. */
    public String toSql() {
        params = new LinkedHashMap<>();
        return query() + (orders.isEmpty() ? "" : " ORDER BY " + String.join(", ", orders)) + limit();
    }

    /** The number of rows the SELECT finds without its page. */
    public String toCountSql() {
        params = new LinkedHashMap<>();
        return "SELECT COUNT(*) FROM (" + query() + ") t";
    }

    /** values: property to value. */
    public String toInsertSql(Map<String, Object> values) {
        params = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        List<String> placeholders = new ArrayList<>();
        values.forEach((property, value) -> {
            names.add(column(property));
            placeholders.add(param(value));
        });
        return "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES ("
                + String.join(", ", placeholders) + ")";
    }

    /** values: property to value, null allowed. */
    public String toUpdateSql(Map<String, Object> values) {
        params = new LinkedHashMap<>();
        List<String> sets = new ArrayList<>();
        values.forEach((property, value) -> sets.add(column(property) + " = " + param(value)));
        return "UPDATE " + table + " SET " + String.join(", ", sets) + where();
    }

    public String toDeleteSql() {
        params = new LinkedHashMap<>();
        return "DELETE FROM " + table + where();
    }

    /** The named values of the statement rendered last (of the SELECT if none was rendered yet). */
    public Map<String, Object> collectConditionValue() {
        if (params == null) {
            toSql();
        }
        return params;
    }

    /** The quoted column of a property or raw column name. */
    public String column(String name) {
        return quote(columns.get(property(name)));
    }

    /** Binds a value to the statement being rendered and returns its placeholder. */
    public String param(Object value) {
        String name = "p" + params.size();
        params.put(name, value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
        return ":" + name;
    }

    private String query() {
        Set<String> properties = new LinkedHashSet<>(selected);
        properties.addAll(groups);
        if (aggregates.isEmpty() && selected.isEmpty()) {
            properties = columns.keySet();
        }
        List<String> items = new ArrayList<>(aggregates);
        for (String property : properties) {
            items.add(quote(columns.get(property)) + " AS " + quote(property));
        }
        String groupBy = groups.stream().map(p -> quote(columns.get(p))).collect(Collectors.joining(", "));
        return "SELECT " + String.join(", ", items) + " FROM " + table + where()
                + (groups.isEmpty() ? "" : " GROUP BY " + groupBy);
    }

    private String where() {
        if (conditions.isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (Expression condition : conditions) {
            parts.add(condition.toSql(this));
        }
        return " WHERE " + String.join(" AND ", parts);
    }

    private String limit() {
        if (page != null) {
            return " LIMIT " + param(page.firstNum()) + ", " + param(page.getPageSize());
        }
        return maxSize > 0 ? " LIMIT " + param(maxSize) : "";
    }

    private String property(String name) {
        if (columns.containsKey(name)) {
            return name;
        }
        for (Map.Entry<String, String> entry : columns.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        throw new IllegalArgumentException("No property or column '" + name + "' in " + table);
    }

    private static String quote(String name) {
        return "`" + name + "`";
    }
}
