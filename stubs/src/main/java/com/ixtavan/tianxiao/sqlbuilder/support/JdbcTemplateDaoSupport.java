/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder.support;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.util.ClassUtils;
import org.springframework.util.NumberUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Base of the DAOs: CommonDao and the query helpers over one PO type T, read and written through
 * its fields (@Table name, @Column names; the @Id field maps to its own name, "id"). Rows map onto
 * the fields whose names match the column labels. Null field values are left out of inserts and
 * updates unless writeNulls is set, so the database defaults and the stored values stay.
 */
public abstract class JdbcTemplateDaoSupport<T> implements CommonDao<T> {

    private Class<T> type;
    private String table;
    private Field idField;
    /** Property name to column name, id first. */
    private final Map<String, String> columns = new LinkedHashMap<>();
    private final Map<String, Field> fields = new HashMap<>();
    private NamedParameterJdbcTemplate namedJdbcTemplate;

    @SuppressWarnings("unchecked")
    protected JdbcTemplateDaoSupport() {
        init((Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), JdbcTemplateDaoSupport.class));
    }

    protected JdbcTemplateDaoSupport(Class<T> type) {
        init(type);
    }

    private void init(Class<T> type) {
        this.type = type;
        this.table = Objects.requireNonNull(type.getAnnotation(Table.class), type + " has no @Table").name();
        Map<String, String> others = new LinkedHashMap<>();
        for (Field field : fieldsOf(type).values()) {
            Column column = field.getAnnotation(Column.class);
            if (field.isAnnotationPresent(Id.class)) {
                idField = field;
                columns.put(field.getName(), column == null ? field.getName() : column.name());
                fields.put(field.getName(), field);
            } else if (column != null) {
                others.put(field.getName(), column.name());
                fields.put(field.getName(), field);
            }
        }
        columns.putAll(others);
    }

    @Autowired
    public void setNamedJdbcTemplate(NamedParameterJdbcTemplate namedJdbcTemplate) {
        this.namedJdbcTemplate = namedJdbcTemplate;
    }

    public NamedParameterJdbcTemplate getNamedJdbcTemplate() {
        return namedJdbcTemplate;
    }

    /** A query on T that selects the given properties, or all columns when none are given. */
    protected SingleSqlBuilder<T> createSqlBuilder(String... properties) {
        return new SingleSqlBuilder<>(table, columns, properties);
    }

    protected List<T> queryList(SingleSqlBuilder<T> builder) {
        return queryList(builder, type);
    }

    /** The rows mapped onto resultType; with a page set, fills in its total count. */
    protected <E> List<E> queryList(SingleSqlBuilder<T> builder, Class<E> resultType) {
        countPage(builder);
        return namedJdbcTemplate.query(builder.toSql(), builder.collectConditionValue(), rowMapper(resultType));
    }

    /** The first row, or null. */
    protected T uniqueResult(SingleSqlBuilder<T> builder) {
        return uniqueResult(builder, false);
    }

    protected T uniqueResult(SingleSqlBuilder<T> builder, boolean forUpdate) {
        String sql = builder.toSql() + (forUpdate ? " FOR UPDATE" : "");
        List<T> rows = namedJdbcTemplate.query(sql, builder.collectConditionValue(), rowMapper(type));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first column of the first row (the first aggregate, if any), or null. */
    protected <R> R queryForObject(SingleSqlBuilder<T> builder, Class<R> resultType) {
        List<R> values = queryForList(builder, resultType);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The first column of every row. */
    @SuppressWarnings("unchecked")
    protected <R> List<R> queryForList(SingleSqlBuilder<T> builder, Class<R> resultType) {
        countPage(builder);
        return namedJdbcTemplate.query(builder.toSql(), builder.collectConditionValue(),
                (rs, i) -> (R) JdbcUtils.getResultSetValue(rs, 1, resultType));
    }

    /** The rows as maps keyed by column label: property names and aggregate aliases. */
    protected List<Map<String, Object>> query2ListMap(SingleSqlBuilder<T> builder) {
        countPage(builder);
        return namedJdbcTemplate.queryForList(builder.toSql(), builder.collectConditionValue());
    }

    @Override
    public T getById(Serializable id, String... properties) {
        return uniqueResult(createSqlBuilder(properties).eq(idField.getName(), id));
    }

    @Override
    public List<T> getByIds(Collection<?> ids, String... properties) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        return queryList(createSqlBuilder(properties).in(idField.getName(), ids));
    }

    @Override
    public List<T> getAll(String... properties) {
        return queryList(createSqlBuilder(properties));
    }

    @Override
    public void save(T po, String... properties) {
        insert(po, false, properties);
    }

    @Override
    public void saveAll(Collection<T> pos, String... properties) {
        if (pos != null) {
            pos.forEach(po -> insert(po, false, properties));
        }
    }

    @Override
    public void saveAll(Collection<T> pos, boolean writeNulls) {
        if (pos != null) {
            pos.forEach(po -> insert(po, writeNulls));
        }
    }

    /** Updates when the id is set (not null or 0), else inserts. */
    @Override
    public void saveOrUpdate(T po, String... properties) {
        if (isSet(ReflectionUtils.getField(idField, po))) {
            update(po, properties);
        } else {
            save(po, properties);
        }
    }

    @Override
    public void update(T po, String... properties) {
        update(po, false, properties);
    }

    /** Writes the given properties (none: all but the id) of the row with po's id. */
    @Override
    public void update(T po, boolean writeNulls, String... properties) {
        Map<String, Object> values = values(po, writeNulls, properties);
        if (!values.isEmpty()) {
            Object id = ReflectionUtils.getField(idField, po);
            SingleSqlBuilder<T> builder = createSqlBuilder().eq(idField.getName(), id);
            namedJdbcTemplate.update(builder.toUpdateSql(values), builder.collectConditionValue());
        }
    }

    /** Sets setProperties to their values in params; the other keys select the rows. */
    @Override
    public int update(Map<String, Object> params, String... setProperties) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String property : setProperties) {
            values.put(property, params.get(property));
        }
        Map<String, Object> condition = new LinkedHashMap<>(params);
        condition.keySet().removeAll(values.keySet());
        SingleSqlBuilder<T> builder = where(condition);
        return namedJdbcTemplate.update(builder.toUpdateSql(values), builder.collectConditionValue());
    }

    @Override
    public void delById(Serializable id) {
        delete(createSqlBuilder().eq(idField.getName(), id));
    }

    @Override
    public void delByIds(Collection<?> ids) {
        if (ids != null && !ids.isEmpty()) {
            delete(createSqlBuilder().in(idField.getName(), ids));
        }
    }

    @Override
    public void delByCondition(Map<String, Object> condition) {
        delete(where(condition));
    }

    private void delete(SingleSqlBuilder<T> builder) {
        namedJdbcTemplate.update(builder.toDeleteSql(), builder.collectConditionValue());
    }

    /** All entries ANDed: IN for a Collection value, = otherwise. */
    private SingleSqlBuilder<T> where(Map<String, Object> condition) {
        SingleSqlBuilder<T> builder = createSqlBuilder();
        condition.forEach((property, value) -> {
            if (value instanceof Collection) {
                builder.in(property, (Collection<?>) value);
            } else {
                builder.eq(property, value);
            }
        });
        return builder;
    }

    /** Inserts po and writes the generated key into its id field when the id was not set. */
    private void insert(T po, boolean writeNulls, String... properties) {
        Map<String, Object> values = values(po, writeNulls, properties);
        Object id = ReflectionUtils.getField(idField, po);
        if (isSet(id)) {
            values.put(idField.getName(), id);
        }
        SingleSqlBuilder<T> builder = createSqlBuilder();
        KeyHolder keyHolder = new GeneratedKeyHolder();
        String sql = builder.toInsertSql(values);
        namedJdbcTemplate.update(sql, new MapSqlParameterSource(builder.collectConditionValue()), keyHolder);
        if (!isSet(id) && keyHolder.getKey() != null) {
            Class<?> idType = ClassUtils.resolvePrimitiveIfNecessary(idField.getType());
            @SuppressWarnings("unchecked")
            Number key = NumberUtils.convertNumberToTargetClass(keyHolder.getKey(), (Class<Number>) idType);
            ReflectionUtils.setField(idField, po, key);
        }
    }

    /** The non-id properties to write (none given: all) and their values, nulls only if writeNulls. */
    private Map<String, Object> values(T po, boolean writeNulls, String... properties) {
        Collection<String> names = properties == null || properties.length == 0 ? columns.keySet()
                : Arrays.asList(properties);
        Map<String, Object> values = new LinkedHashMap<>();
        for (String name : names) {
            Field field = fieldFor(name);
            Object value = ReflectionUtils.getField(field, po);
            if (field != idField && (value != null || writeNulls)) {
                values.put(field.getName(), value);
            }
        }
        return values;
    }

    /** The mapped field of a property or raw column name. */
    private Field fieldFor(String name) {
        String property = columns.containsKey(name) ? name : columns.entrySet().stream()
                .filter(entry -> entry.getValue().equals(name)).map(Map.Entry::getKey).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No property or column '" + name + "' in " + table));
        return fields.get(property);
    }

    private static boolean isSet(Object id) {
        return id != null && !(id instanceof Number && ((Number) id).longValue() == 0);
    }

    private void countPage(SingleSqlBuilder<T> builder) {
        PageDto page = builder.getPage();
        if (page != null) {
            Integer count = namedJdbcTemplate.queryForObject(builder.toCountSql(), builder.collectConditionValue(),
                    Integer.class);
            page.setCount(count == null ? 0 : count);
        }
    }

    /** Maps each column onto the field named like its label (or, for T, like the column's property). */
    private <E> RowMapper<E> rowMapper(Class<E> resultType) {
        Map<String, Field> target = fieldsOf(resultType);
        if (resultType == type) {
            columns.forEach((property, column) -> target.putIfAbsent(column, fields.get(property)));
        }
        return (rs, rowNum) -> {
            E row = BeanUtils.instantiateClass(resultType);
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Field field = target.get(JdbcUtils.lookupColumnName(meta, i));
                Object value = field == null ? null : JdbcUtils.getResultSetValue(rs, i, field.getType());
                if (value instanceof Timestamp && field.getType() == Date.class) {
                    value = new Date(((Timestamp) value).getTime());
                }
                if (value != null) {
                    ReflectionUtils.setField(field, row, value);
                }
            }
            return row;
        };
    }

    /** The instance fields of a class and its superclasses by name, made accessible. */
    private static Map<String, Field> fieldsOf(Class<?> clazz) {
        Map<String, Field> result = new LinkedHashMap<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !result.containsKey(field.getName())) {
                    ReflectionUtils.makeAccessible(field);
                    result.put(field.getName(), field);
                }
            }
        }
        return result;
    }
}
