/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Small bean, collection and date helpers.
 */
public final class BaseUtils {

    private BaseUtils() {
    }

    /**
     * The distinct non-null values of one bean property, in list order. Empty for a null or empty list.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> getPropertiesList(Collection<?> list, String property) {
        Set<T> result = new LinkedHashSet<>();
        if (list != null) {
            for (Object bean : list) {
                Object value = getProperty(bean, property);
                if (value != null) {
                    result.add((T) value);
                }
            }
        }
        return result;
    }

    /**
     * Maps each element by the value of its key property; a later element wins on a repeated key.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> listToMap(Collection<? extends V> list, String keyProperty) {
        Map<K, V> result = new LinkedHashMap<>();
        if (list != null) {
            for (V bean : list) {
                result.put((K) getProperty(bean, keyProperty), bean);
            }
        }
        return result;
    }

    /**
     * The elements joined by the separator; "" for a null or empty collection.
     */
    public static String listToStr(Collection<?> list, String separator) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (Object item : list) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /**
     * Parses the text with the pattern; text that does not match gives IllegalArgumentException.
     */
    public static Date getDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Cannot parse '" + text + "' as " + pattern, e);
        }
    }

    /**
     * The current time moved by amount units of the Calendar field (e.g. Calendar.DATE, 5), formatted.
     */
    public static String getFormatDate(String pattern, int amount, int calendarField) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(calendarField, amount);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    /**
     * The date formatted with the pattern; null for a null date.
     */
    public static String getFormatTime(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    private static Object getProperty(Object bean, String property) {
        try {
            return PropertyUtils.getProperty(bean, property);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read property " + property + " of " + bean, e);
        }
    }
}
