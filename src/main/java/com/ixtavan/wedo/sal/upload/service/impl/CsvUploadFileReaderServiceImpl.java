package com.ixtavan.wedo.sal.upload.service.impl;

import com.ixtavan.wedo.sal.upload.service.UploadFileReaderService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Reads an uploaded UTF-8 CSV file as ExcelUploadFileReaderServiceImpl reads a workbook: the header comes first
 * (unless skipHeader), then one row per record, blank records dropped.
 */
@Slf4j
public class CsvUploadFileReaderServiceImpl implements UploadFileReaderService {

    private MultipartFile csvFile;
    private boolean skipHeader;
    private CSVParser parser;
    private Iterator<CSVRecord> records;
    private int count;
    private int headerCount;

    /**
     * Rejects a null or empty upload and counts its records at once, so a bad file fails here.
     */
    public CsvUploadFileReaderServiceImpl(MultipartFile csvFile, boolean skipHeader) {
        Preconditions.checkArgument(csvFile != null && !csvFile.isEmpty(), "csv file is not exist");
        this.csvFile = csvFile;
        this.skipHeader = skipHeader;
        try {
            // A first pass counts the records, header included, as the Excel reader counts its rows.
            try (CSVParser all = parse()) {
                count = all.getRecords().size();
            }
            parser = parse();
            records = parser.iterator();
            if (skipHeader && records.hasNext()) {
                records.next();
                count--;
            }
        } catch (Exception e) {
            close();
            log.error("read csv catch exception:", e);
            throw new RuntimeException("read csv exception - ", e);
        }
    }

    private CSVParser parse() throws IOException {
        return CSVParser.parse(new InputStreamReader(csvFile.getInputStream(), StandardCharsets.UTF_8), CSVFormat.DEFAULT);
    }

    @Override
    public int getDataLength() throws IOException {
        return count;
    }

    @Override
    public synchronized Object[] readData() throws IOException {
        while (records.hasNext()) {
            Object[] rowObj = toRow(records.next());
            if (rowObj != null) {
                return rowObj;
            }
            // A blank record is dropped from count.
            count--;
        }
        close();
        return null;
    }

    /**
     * The record's cells, padded with null to the width of the first row; null for a record of blank cells.
     */
    private Object[] toRow(CSVRecord record) {
        String[] values = record.values();
        if (headerCount == 0) {
            headerCount = values.length;
        }
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return Arrays.copyOf(values, Math.max(headerCount, values.length), Object[].class);
            }
        }
        return null;
    }

    @Override
    public List<Object[]> readDatas() throws IOException {
        List<Object[]> datas = Lists.newArrayList();
        try (CSVParser all = parse()) {
            for (CSVRecord record : all) {
                if (skipHeader && record.getRecordNumber() == 1) {
                    continue;
                }
                Object[] rowObj = toRow(record);
                if (rowObj != null) {
                    datas.add(rowObj);
                }
            }
        }
        count = datas.size();
        return datas;
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(parser);
    }
}
