/*
 * Reads the first sheet of an uploaded Excel workbook with POI. The constructor opens the workbook
 * at once. readData then moves a cursor down the rows, skips rows whose cells are all blank, and
 * closes the workbook when it reaches the end or hits an error. readDatas instead reads the whole
 * file again from a new stream. initReader and readData are synchronized because they share the
 * mutable cursor fields.
 */
package com.ixtavan.wedo.sal.upload.service.impl;

import com.ixtavan.wedo.common.util.upload.ExcelExporterUtils;
import com.ixtavan.wedo.sal.upload.service.UploadFileReaderService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
public class ExcelUploadFileReaderServiceImpl implements UploadFileReaderService {

    private MultipartFile excelFile;
    private int currentIndex;
    private Sheet sheet;
    private Workbook wb;
    private boolean isComplete;
    /**
     * Starts as the number of rows, header included, and goes down by one for each blank row that
     * readData skips.
     */
    private int count;
    /**
     * Taken from the first non-null row read, and used to size every later row array.
     */
    private int headerCount;

    public ExcelUploadFileReaderServiceImpl(MultipartFile excelFile) {
        Preconditions.checkArgument(excelFile != null && !excelFile.isEmpty(), "excel file is not exist");
        this.excelFile = excelFile;
        initReader();
    }

    private synchronized void initReader() {
        // Once a sheet is loaded or the reader is marked complete, this method does nothing, so
        // later calls never reopen the file.
        if (sheet == null && !isComplete) {
            log.info("init to reader excel:{}", excelFile.getOriginalFilename());
            InputStream in = null;
            try {
                in = excelFile.getInputStream();
                wb = WorkbookFactory.create(new PushbackInputStream(in, 8));
                sheet = wb.getSheetAt(0);
                // getLastRowNum is zero-based, so a last index of 10 gives 11 rows.
                count = sheet.getLastRowNum() + 1;
                log.info("init read excel:{} complete", excelFile);
            } catch (Exception e) {
                // Both resources are closed before the failure is rethrown unchecked, which makes
                // the constructor itself fail.
                IOUtils.closeQuietly(wb);
                IOUtils.closeQuietly(in);
                log.error("read excel catch exception:", e);
                throw new RuntimeException("read excel exception - ", e);
            }
        }
    }

    @Override
    public int getDataLength() throws IOException {
        //如果没有初始化或者初始化失败
        if (count == 0 && !isComplete) {
            initReader();
            count = sheet.getLastRowNum() + 1;//Excel数据所在行号，从0开始
        }
        return count;
    }

    @Override
    public synchronized Object[] readData() throws IOException {
        try {
            initReader();

            Row row = sheet.getRow(currentIndex);
            // A missing row returns null without moving the cursor or setting the complete flag.
            if (row == null) {
                return null;
            }
            if (headerCount == 0) {
                headerCount = row.getLastCellNum();
            }
            Object[] rowObj = new Object[headerCount];
            boolean hasValueRow = false;
            for (int c = row.getFirstCellNum(); c < row.getLastCellNum(); c++) {
                Cell cell = row.getCell(c);
                rowObj[c] = ExcelExporterUtils.getValueFromCell(cell);
                if (!hasValueRow && StringUtils.isNoneBlank(rowObj[c].toString())) {
                    hasValueRow = true;
                }
            }
            currentIndex++;
            // When getLastRowNum is 10, the flag is set as soon as the row at index 9 has been
            // read.
            if (currentIndex >= sheet.getLastRowNum()) {
                isComplete = true;
            }
            if (hasValueRow) {
                return rowObj;
            } else {
                // Each blank row lowers the count and recurses to the next row, so a run of blank
                // rows adds one call level per row.
                count--;
                return readData();//读取下一条数据
            }

        } catch (Exception e) {
            log.error("read data get error:", e);
            // Marking the reader complete lets the finally block close the workbook before the
            // exception reaches the caller.
            isComplete = true;
            throw e;
        } finally {
            // This check runs on every exit, including each recursive return.
            if (isComplete) {
                if (wb != null) {
                    IOUtils.closeQuietly(wb);
                }
            }
        }
    }

    @Override
    public List<Object[]> readDatas() throws IOException {
        // 表头行，从0开始
        List<Object[]> datas = ExcelExporterUtils.read(excelFile.getInputStream(), 0);
        // Replaces the count with the number of rows this full read returned, without touching the
        // readData cursor.
        count = datas.size();
        return datas;
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(wb);
    }
}
