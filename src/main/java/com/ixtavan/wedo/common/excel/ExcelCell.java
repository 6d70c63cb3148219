package com.ixtavan.wedo.common.excel;

/**
 * One cell of an exported row, as Excelable hands them out; no caller reads a cell yet.
 */
public class ExcelCell {

}
