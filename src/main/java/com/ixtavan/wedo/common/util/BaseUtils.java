package com.ixtavan.wedo.common.util;

import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanWrapperImpl;

public class BaseUtils {

    /**
     * The values of one bean property of the elements, in list order, without nulls or repeats.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> getPropertiesList(Iterable<?> list, String propertyName) {
        Set<T> result = new LinkedHashSet<>();
        if (list == null) {
            return result;
        }
        for (Object obj : list) {
            Object value = obj == null ? null : new BeanWrapperImpl(obj).getPropertyValue(propertyName);
            if (value != null) {
                result.add((T) value);
            }
        }
        return result;
    }

    /**
     * The same, for callers that name the element type as well: BaseUtils.<Student, Long>getPropertiesList(..).
     */
    public static <E, T> Set<T> getPropertiesList(Collection<E> list, String propertyName) {
        return BaseUtils.<T> getPropertiesList((Iterable<?>) list, propertyName);
    }

    /**
     * Element by the value of its key property; a later element with the same key replaces an earlier one, and
     * elements with a null key are left out.
     */
    @SuppressWarnings("unchecked")
    public static <E, K> Map<K, E> listToMap(Collection<E> list, String keyName) {
        Map<K, E> result = new LinkedHashMap<>();
        if (list == null) {
            return result;
        }
        for (E obj : list) {
            Object key = obj == null ? null : new BeanWrapperImpl(obj).getPropertyValue(keyName);
            if (key != null) {
                result.put((K) key, obj);
            }
        }
        return result;
    }

    /**
     * Joins the elements with separator: [1, 2] and "," give "1,2"; null gives "".
     */
    public static <T> String listToStr(Collection<T> list, String separator) {
        if (list == null) {
            return "";
        }
        return StringUtils.join(list, separator);
    }

    /**
     * Splits str at separator, trimming the parts and dropping empty ones: "1, 2,,3" gives [1, 2, 3].
     */
    public static List<String> strToList(String str, String separator) {
        if (StringUtils.isBlank(str)) {
            return Collections.emptyList();
        }
        return Splitter.on(separator).trimResults().omitEmptyStrings().splitToList(str);
    }

    /**
     * value times multiple, rounded half up to a whole number: multiply(12.345, 100) gives 1235.
     */
    public static Long multiply(Number value, int multiple) {
        return new BigDecimal(value.toString()).multiply(BigDecimal.valueOf(multiple))
                .setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /**
     * value divided by divisor, rounded half up to scale places: divided(12345, 100, 2) gives 123.45.
     */
    public static Double divided(Number value, Number divisor, int scale) {
        return new BigDecimal(value.toString()).divide(new BigDecimal(divisor.toString()), scale, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * Sum of two decimal strings, exact to their places: add("4000.0", "1000.0") gives 5000.0.
     */
    public static Double add(String v1, String v2) {
        return new BigDecimal(v1).add(new BigDecimal(v2)).doubleValue();
    }

    public static String getFormatTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The start of the day of date as text, e.g. "2024-05-01 00:00:00".
     */
    public static String getStartOfDay(Date date) {
        return getFormatTime(DateUtil.getStartOfDay(date), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * January 1st of this year, at 00:00:00.
     */
    public static Date getStartOfYear() {
        return DateUtil.getYearFirst(DateUtil.getThisYear());
    }

    /**
     * Monday of this week, at 00:00:00.
     */
    public static Date getFirstDayOfWeek() {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtil.getCurrentDate());
        // Monday is day 0 and Sunday day 6 of the week.
        int daysFromMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
        return c.getTime();
    }

    /**
     * Sunday of this week, at 23:59:59.999.
     */
    public static Date getLastDayOfWeek() {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDayOfWeek());
        c.add(Calendar.DAY_OF_MONTH, 6);
        return DateUtil.getEndOfDay(c.getTime());
    }

    /**
     * The 1st of month (1 to 12) of year, at 00:00:00.
     */
    public static Date getFirstDayOfMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getTime();
    }

    /**
     * The last day of month (1 to 12) of year, at 23:59:59.999.
     */
    public static Date getLastDayOfMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDayOfMonth(year, month));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return DateUtil.getEndOfDay(c.getTime());
    }
}
