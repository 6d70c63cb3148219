/*
 * Builds Excel exports of clue lists and student lists and streams them into the HTTP response.
 * Each of the three export methods gets parallel header and value lists from a response-DTO helper
 * and opens a streaming workbook with one sheet. A blank id string makes it page through every
 * record matching the filter; otherwise it loads only the rows for those ids. Each batch goes to
 * ExcelExporterUtils.batchFillSheet, whose returned row offset feeds the next call.
 * addExportOpRecord then logs the export count for the current user, and the workbook is written
 * and flushed to the response, then closed and disposed in a finally block.
 */
package com.ixtavan.wedo.biz.student.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.student.service.ClueService;
import com.ixtavan.wedo.biz.student.service.ExportClueService;
import com.ixtavan.wedo.biz.student.service.StudentService;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.OpRecordType;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.common.util.upload.ExcelExporterUtils;
import com.ixtavan.wedo.sal.oprecord.service.OpRecordService;
import com.ixtavan.wedo.sal.student.dto.ClueListReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueListResponseDto;
import com.ixtavan.wedo.sal.student.dto.StudentListReqDto;
import com.ixtavan.wedo.sal.student.dto.StudentListResponseDto;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ExportClueServiceImpl implements ExportClueService {

    private static final Logger log = LoggerFactory.getLogger(ExportClueServiceImpl.class);

    /**
     * Rows fetched per page when exporting the full filtered list; it is also the page size the
     * page count is computed from, so the two always agree.
     */
    private final int page_num = 100;

    @Resource
    private ClueService clueService;
    @Resource
    private StudentService studentService;
    @Resource
    private OpRecordService opRecordService;

    @Override
    public void exportTmkClue(String ids, ClueListReqDto dto, HttpServletResponse resp) {

        List<String> fieldNameList = Lists.newArrayList();
        List<String> fieldValueList = Lists.newArrayList();

        // Fills both lists in matching order; they are copied into arrays below because
        // batchFillSheet takes String arrays and pairs entries by position.
        ClueListResponseDto.generateTmkHeaderAndFileName(fieldNameList, fieldValueList);

        String[] fieldName = new String[fieldNameList.size()];
        String[] fieldValue = new String[fieldValueList.size()];
        fieldNameList.toArray(fieldName);
        fieldValueList.toArray(fieldValue);

        List<StudentListResponseDto> list = null;

        // One map is passed to every batchFillSheet call of this export, so whatever it holds
        // carries over from page to page.
        Map<String, CellStyle> cellStyleMap = Maps.newHashMap();

        Workbook workBook = null;
        // A streaming workbook keeps at most 500 rows in memory and flushes older rows to
        // temporary files; dispose in the finally block removes those files.
        workBook = new SXSSFWorkbook(500);
        Sheet sheet = workBook.createSheet("信息表");
        // Row offset returned by each batchFillSheet call and passed to the next, so each page is
        // appended below the rows already written.
        int origin = 0;
        try {
            // Null, empty or whitespace-only ids mean export every record matching dto; otherwise
            // the id string is passed as is to getClueListByIds.
            if (StringUtils.isBlank(ids)) {//全部
                // Probe query with page size 1: its row list is ignored and it runs only so the
                // service fills pageTmp with the total count.
                PageDto pageTmp = new PageDto();
                pageTmp.setPageSize(1);
                clueService.getClueTmkList(dto, false, pageTmp);
                log.info("exportTmkClue, the totalCount is {}", pageTmp.getCount());

                // A fresh PageDto combines that total with page_num so getTotalPageNum yields the
                // number of pages to loop over.
                PageDto page = new PageDto();
                page.setCount(pageTmp.getCount());
                page.setPageSize(page_num);
                int pageCount = page.getTotalPageNum();
                log.info("exportTmkClue, the pageCount is {}", pageCount);
                // Pages are numbered from 1, and each page gets a new PageDto so no paging state
                // carries over between requests.
                for (int i = 1; i <= pageCount; i++) {
                    PageDto pageDto = new PageDto();
                    pageDto.setPageSize(page_num);
                    pageDto.setPageNum(i);
                    list = clueService.getClueTmkList(dto, false, pageDto);
                    log.info("exportTmkClue, the listCount is {}", list.size());

                    if (CollectionUtils.isNotEmpty(list)) {
                        origin = ExcelExporterUtils.batchFillSheet(sheet, list, fieldName, fieldValue, cellStyleMap, origin);
                    }
                }

                // The recorded count is the probe's total, not the number of rows written; the
                // record is added before the response is written, so it stays even if writing
                // fails.
                addExportOpRecord(OpRecordType.EXPORT_CLUE, pageTmp.getCount());
                workBook.write(resp.getOutputStream());
                resp.getOutputStream().flush();

            } else {
                // In the by-ids branch, an empty result still produces a workbook with only an
                // empty sheet, but no operation record is added.
                list = clueService.getClueListByIds(ids, false);
                if (CollectionUtils.isNotEmpty(list)) {
                    origin = ExcelExporterUtils.batchFillSheet(sheet, list, fieldName, fieldValue, cellStyleMap, origin);
                    addExportOpRecord(OpRecordType.EXPORT_CLUE, list.size());
                }
                workBook.write(resp.getOutputStream());
                resp.getOutputStream().flush();

            }

        } catch (Exception e) {
            // Every failure, including I/O errors while writing the response, is logged and
            // rethrown as a BUSINESS_ERROR BusinessException.
            log.error("write error data to excel catch error:", e);
            throw new BusinessException(WedoErrorCode.BUSINESS_ERROR, "导出失败");
        } finally {
            // Runs on success and on failure: close ignores its own exceptions, then dispose
            // deletes the streaming temp files.
            IOUtils.closeQuietly(workBook);
            ((SXSSFWorkbook) workBook).dispose();
        }

    }

    /**
     * Formats the operation type's content template with totalCount, attributes the record to the
     * logged-in user taken from LoginUtil, and stores it with target id 0.
     */
    void addExportOpRecord(OpRecordType opType, int totalCount) {
        BaseLoginUser user = LoginUtil.getCurrentUser();
        IdAndNameDto opUser = new IdAndNameDto(user.getUserId(), user.getUserName());
        String content = String.format(opType.getContent(), totalCount);
        opRecordService.addOpRecord(0L, opType, content, opUser);
    }

    /**
     * Same flow as exportTmkClue, but it uses the CC header set and getClueCCList for the paged
     * query and does not log counts.
     */
    @Override
    public void exportCCClue(String ids, ClueListReqDto dto, HttpServletResponse resp) {
        List<String> fieldNameList = Lists.newArrayList();
        List<String> fieldValueList = Lists.newArrayList();

        ClueListResponseDto.generateCCHeaderAndFileName(fieldNameList, fieldValueList);

        String[] fieldName = new String[fieldNameList.size()];
        String[] fieldValue = new String[fieldValueList.size()];
        fieldNameList.toArray(fieldName);
        fieldValueList.toArray(fieldValue);

        List<StudentListResponseDto> list = null;

        Map<String, CellStyle> cellStyleMap = Maps.newHashMap();

        Workbook workBook = null;
        workBook = new SXSSFWorkbook(500);
        Sheet sheet = workBook.createSheet("信息表");
        int origin = 0;
        try {
            if (StringUtils.isBlank(ids)) {//全部
                PageDto pageTmp = new PageDto();
                pageTmp.setPageSize(1);
                clueService.getClueCCList(dto, false, pageTmp);

                PageDto page = new PageDto();
                page.setCount(pageTmp.getCount());
                page.setPageSize(page_num);
                int pageCount = page.getTotalPageNum();

                for (int i = 1; i <= pageCount; i++) {
                    PageDto pageDto = new PageDto();
                    pageDto.setPageSize(page_num);
                    pageDto.setPageNum(i);
                    list = clueService.getClueCCList(dto, false, pageDto);

                    if (CollectionUtils.isNotEmpty(list)) {
                        origin = ExcelExporterUtils.batchFillSheet(sheet, list, fieldName, fieldValue, cellStyleMap, origin);
                    }
                }

                addExportOpRecord(OpRecordType.EXPORT_CLUE, pageTmp.getCount());
                workBook.write(resp.getOutputStream());
                resp.getOutputStream().flush();

            } else {
                list = clueService.getClueListByIds(ids, false);
                if (CollectionUtils.isNotEmpty(list)) {
                    origin = ExcelExporterUtils.batchFillSheet(sheet, list, fieldName, fieldValue, cellStyleMap, origin);
                    addExportOpRecord(OpRecordType.EXPORT_CLUE, list.size());
                }
                workBook.write(resp.getOutputStream());
                resp.getOutputStream().flush();

            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("write error data to excel catch error:", e);
            throw new BusinessException(WedoErrorCode.BUSINESS_ERROR, "导出失败");
        } finally {
            IOUtils.closeQuietly(workBook);
            ((SXSSFWorkbook) workBook).dispose();
        }
    }

    /**
     * clueType selects the query: PRIVATE uses getMyStudentsList and any other value uses
     * getAllStudentList; ids bypass both and go to getStudentListByIds.
     */
    @Override
    public void exportStudent(String ids, StudentListReqDto dto, int clueType, HttpServletResponse resp) {
        List<String> fieldNameList = Lists.newArrayList();
        List<String> fieldValueList = Lists.newArrayList();

        StudentListResponseDto.generateStudentHeaderAndFileName(fieldNameList, fieldValueList);

        String[] fieldName = new String[fieldNameList.size()];
        String[] fieldValue = new String[fieldValueList.size()];
        fieldNameList.toArray(fieldName);
        fieldValueList.toArray(fieldValue);

        List<StudentListResponseDto> list = null;

        Map<String, CellStyle> cellStyleMap = Maps.newHashMap();

        Workbook workBook = null;
        workBook = new SXSSFWorkbook(500);
        Sheet sheet = workBook.createSheet("信息表");
        int origin = 0;
        try {
            if (StringUtils.isBlank(ids)) {//全部
                PageDto pageTmp = new PageDto();
                pageTmp.setPageSize(1);
                // The probe must use the same query as the page loop below, or the page count
                // would not match the rows fetched.
                if (clueType == ClueType.PRIVATE.getType()) {
                    studentService.getMyStudentsList(dto, false, pageTmp);
                } else {
                    studentService.getAllStudentList(dto, false, pageTmp);
                }

                PageDto page = new PageDto();
                page.setCount(pageTmp.getCount());
                page.setPageSize(page_num);
                int pageCount = page.getTotalPageNum();


                for (int i = 1; i <= pageCount; i++) {
                    PageDto pageDto = new PageDto();
                    pageDto.setPageSize(page_num);
                    pageDto.setPageNum(i);

                    if (clueType == ClueType.PRIVATE.getType()) {
                        list = studentService.getMyStudentsList(dto, false, pageDto);
                    } else {
                        list = studentService.getAllStudentList(dto, false, pageDto);
                    }

                    if (CollectionUtils.isNotEmpty(list)) {
                        origin = ExcelExporterUtils.batchFillSheet(sheet, list, fieldName, fieldValue, cellStyleMap, origin);
                    }
                }

                // Student exports are recorded as EXPORT_STUDENT, while both clue exports use
                // EXPORT_CLUE.
                addExportOpRecord(OpRecordType.EXPORT_STUDENT, pageTmp.getCount());
                workBook.write(resp.getOutputStream());
                resp.getOutputStream().flush();

            } else {
                list = studentService.getStudentListByIds(ids, false);
                if (CollectionUtils.isNotEmpty(list)) {
                    origin = ExcelExporterUtils.batchFillSheet(sheet, list, fieldName, fieldValue, cellStyleMap, origin);
                    addExportOpRecord(OpRecordType.EXPORT_STUDENT, list.size());
                }
                workBook.write(resp.getOutputStream());
                resp.getOutputStream().flush();

            }

        } catch (Exception e) {
            log.error("write error data to excel catch error:", e);
            throw new BusinessException(WedoErrorCode.BUSINESS_ERROR, "导出失败");
        } finally {
            IOUtils.closeQuietly(workBook);
            ((SXSSFWorkbook) workBook).dispose();
        }
    }
}
