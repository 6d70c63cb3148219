/*
 * Provides the header cells and the cells for each value's row in a spreadsheet export.
 */
package com.ixtavan.wedo.common.excel;

public interface Excelable<T> {

    ExcelCell[] exportRowName();

    ExcelCell[] exportRowValue(T value);
}
