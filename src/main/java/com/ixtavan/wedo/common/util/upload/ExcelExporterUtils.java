package com.ixtavan.wedo.common.util.upload;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Writes rows into POI sheets and reads cells back as text.
 */
public class ExcelExporterUtils {
    private static final String HEADER_STYLE = "header";
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Writes one row per element from row origin on, the cells holding the bean properties named in fieldNames. At
     * origin 0 the header row of fieldLabels comes first. Returns the row after the last one written, to be passed as
     * origin of the next batch.
     */
    public static int batchFillSheet(Sheet sheet, List<?> list, String[] fieldNames, String[] fieldLabels,
            Map<String, CellStyle> cellStyleMap, int origin) {
        int rowIndex = origin;
        if (rowIndex == 0) {
            writeHeader(sheet, fieldLabels, cellStyleMap);
            rowIndex++;
        }
        for (Object obj : list) {
            BeanWrapperImpl bean = new BeanWrapperImpl(obj);
            Row row = sheet.createRow(rowIndex++);
            for (int c = 0; c < fieldNames.length; c++) {
                setCellValue(row.createCell(c), bean.getPropertyValue(fieldNames[c]));
            }
        }
        return rowIndex;
    }

    /**
     * Writes the header row, then one row per array.
     */
    public static void fillSheet(Sheet sheet, List<String> headers, List<Object[]> datas, Map<String, CellStyle> cellStyleMap) {
        writeHeader(sheet, headers.toArray(new String[headers.size()]), cellStyleMap);
        int rowIndex = 1;
        for (Object[] data : datas) {
            Row row = sheet.createRow(rowIndex++);
            for (int c = 0; c < data.length; c++) {
                setCellValue(row.createCell(c), data[c]);
            }
        }
    }

    /**
     * All rows of the first sheet from row headerRow on, the header included, each cell read by getValueFromCell.
     */
    public static List<Object[]> read(InputStream in, int headerRow) throws IOException {
        List<Object[]> datas = Lists.newArrayList();
        try (Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = headerRow; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null || row.getLastCellNum() < 0) {
                    continue;
                }
                Object[] rowObj = new Object[row.getLastCellNum()];
                for (int c = 0; c < rowObj.length; c++) {
                    rowObj[c] = getValueFromCell(row.getCell(c));
                }
                datas.add(rowObj);
            }
        }
        return datas;
    }

    /**
     * The cell as text: "" for a missing or blank cell, numbers without a needless ".0" (13800000000, 12.5), dates as
     * yyyy-MM-dd HH:mm:ss, formulas by their cached result.
     */
    public static Object getValueFromCell(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
        case STRING:
            return cell.getStringCellValue();
        case NUMERIC:
            if (DateUtil.isCellDateFormatted(cell)) {
                return new SimpleDateFormat(DATE_PATTERN).format(cell.getDateCellValue());
            }
            return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        case BOOLEAN:
            return String.valueOf(cell.getBooleanCellValue());
        default:
            return "";
        }
    }

    private static void writeHeader(Sheet sheet, String[] labels, Map<String, CellStyle> cellStyleMap) {
        CellStyle style = cellStyleMap.get(HEADER_STYLE);
        if (style == null) {
            Workbook wb = sheet.getWorkbook();
            Font font = wb.createFont();
            font.setBold(true);
            style = wb.createCellStyle();
            style.setFont(font);
            cellStyleMap.put(HEADER_STYLE, style);
        }
        Row row = sheet.createRow(0);
        for (int c = 0; c < labels.length; c++) {
            Cell cell = row.createCell(c);
            cell.setCellValue(labels[c]);
            cell.setCellStyle(style);
        }
    }

    private static void setCellValue(Cell cell, Object value) {
        if (value == null) {
            cell.setCellValue("");
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue(new SimpleDateFormat(DATE_PATTERN).format((Date) value));
        } else {
            cell.setCellValue(value.toString());
        }
    }
}
