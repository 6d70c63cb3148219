package com.ixtavan.wedo.sal.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.Lists;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.ShowInfoType;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.upload.StorageUtil;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.upload.dao.StorageDao;
import com.ixtavan.wedo.dal.upload.dao.UploadRecordDao;
import com.ixtavan.wedo.dal.upload.po.Storage;
import com.ixtavan.wedo.sal.upload.dto.TaskStatus;
import com.ixtavan.wedo.sal.upload.dto.UploadResultDto;
import com.ixtavan.wedo.sal.upload.service.ImportDataProcessService;
import com.ixtavan.wedo.sal.upload.service.StorageService;
import com.ixtavan.wedo.sal.upload.service.UploadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Upload and file storage (M1, M2) through the start's context, MariaDB, Redis and the stand-in file storage.
 * The row processors of 001_student are not in the build yet: a recording processor stands in their place for
 * the clue type while a test runs, so the readers, the task status and the error workbook run as they will.
 */
class UploadJobsTest extends JobsTestBase {

    @Autowired private UploadService uploadService;
    @Autowired private StorageService storageService;
    @Autowired private StorageDao storageDao;
    @Autowired private UploadRecordDao uploadRecordDao;

    private School school;
    private final RecordingProcessor processor = new RecordingProcessor();
    private Map<Integer, ImportDataProcessService> processors;
    private ImportDataProcessService replaced;

    @SuppressWarnings("unchecked")
    @BeforeEach
    void logInAndTakeTheClueImport() throws Exception {
        String tag = tag();
        school = school("校区" + tag);
        login(user("导入" + tag, -1L, role("校长" + tag, RoleType.MASTER), school));
        processors = (Map<Integer, ImportDataProcessService>) ReflectionTestUtils
                .getField((Object) AopTestUtils.getTargetObject(uploadService), "dataProcessServiceMap");
        replaced = processors.put(ShowInfoType.CLUE.getCode(), processor);
    }

    @AfterEach
    void giveTheClueImportBack() {
        if (replaced == null) {
            processors.remove(ShowInfoType.CLUE.getCode());
        } else {
            processors.put(ShowInfoType.CLUE.getCode(), replaced);
        }
    }

    @Test
    void fileAndMapOfFilesAreStoredAndComeBackByTheirStorageId() throws Exception {
        File voice = file("voice.mp3", "声音");
        UploadResultDto one = storageService.storage(voice, 1L, false);
        assertEquals("声音", download(one.getStorageId()));
        assertEquals("audio/mpeg", storageDao.getById(one.getStorageId()).getMimetype());

        Map<String, File> files = new LinkedHashMap<>();
        files.put("a", file("a.png", "第一"));
        files.put("b", file("b.txt", "第二"));
        List<UploadResultDto> many = storageService.storage(files, 1L, false);
        assertEquals("第一", download(many.get(0).getStorageId()));
        assertEquals("第二", download(many.get(1).getStorageId()));

        BusinessException missing = assertThrows(BusinessException.class,
                () -> storageService.storage(new File(voice.getParent(), "none.mp3"), 1L, false));
        assertEquals("文件存储失败", missing.getMessage());
    }

    @Test
    void excelImportCountsRowsAndStoresTheFailedOnesInAnErrorWorkbook() throws Exception {
        Workbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet();
        row(sheet, 0, "姓名", "手机号");
        row(sheet, 1, "张三", "13800000001");
        Row noName = sheet.createRow(2);
        noName.createCell(0).setCellValue("");
        noName.createCell(1).setCellValue(13800000002.0);
        row(sheet, 3, "李四", "12");
        row(sheet, 4, "王五", "13800000005");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        long taskId = upload("clues.xlsx", out.toByteArray());

        TaskStatus status = finished(taskId);
        assertNull(status.getException());
        assertEquals(4, status.getTotalCount());
        assertEquals(2, status.getSuccessCount());
        assertEquals(2, status.getFailCount());
        assertEquals(100, status.getCompleteRate());
        assertArrayEquals(new Object[] { "", "13800000002" }, processor.rows.get(1));
        assertEquals(status.getErrorFileUrl(), uploadService.getErrorFileUrl(taskId));
        assertEquals(1, uploadRecordDao.getById(taskId).getStatus());
        assertEquals(4, uploadRecordDao.getById(taskId).getTotalCount());

        try (Workbook errors = WorkbookFactory.create(new URL(status.getErrorFileUrl()).openStream())) {
            Sheet failed = errors.getSheet("错误信息表");
            assertEquals(2, failed.getLastRowNum());
            assertEquals("错误原因", failed.getRow(0).getCell(2).getStringCellValue());
            assertEquals("", failed.getRow(1).getCell(0).getStringCellValue());
            assertEquals("手机号格式错误", failed.getRow(2).getCell(2).getStringCellValue());
        }
    }

    @Test
    void csvImportReadsQuotedCellsAndSkipsBlankRecords() throws Exception {
        long taskId = upload("clues.CSV", "姓名,手机号\n王五,13800000003\n,\n\"赵,六\",13800000004\n");

        TaskStatus status = finished(taskId);
        assertEquals(2, status.getSuccessCount());
        assertEquals(0, status.getFailCount());
        assertEquals("", uploadService.getErrorFileUrl(taskId));
        assertArrayEquals(new Object[] { "赵,六", "13800000004" }, processor.rows.get(1));
    }

    @Test
    void wrongHeaderEmptyFilesUnknownTypesAndTaskIdsAreRefused() throws Exception {
        TaskStatus wrongHeader = finished(upload("clues.csv", "名字,电话\n王五,13800000003\n"));
        assertEquals("上传文件的表头信息不正确!", wrongHeader.getException().getMessage());
        assertEquals(0, processor.rows.size());

        TaskStatus headerOnly = finished(upload("clues.xlsx", excelWithHeaderOnly()));
        assertEquals("文件数据为空", headerOnly.getException().getMessage());
        assertThrows(IllegalArgumentException.class, () -> upload("clues.csv", ""));
        assertThrows(BusinessException.class, () -> upload("clues.txt", "姓名,手机号\n"));

        long unknown = uploadRecordDao.getAll("id").stream().mapToLong(r -> r.getId()).max().getAsLong() + 1000;
        TaskStatus none = uploadService.getUploadStatus(unknown);
        assertNull(none.getHeaders());
        assertEquals(0, none.getTotalCount());
        assertThrows(IllegalArgumentException.class, () -> uploadService.getUploadStatus(0L));
    }

    private long upload(String name, String content) throws Exception {
        return upload(name, content.getBytes(StandardCharsets.UTF_8));
    }

    private long upload(String name, byte[] content) throws Exception {
        return uploadService.uploadFile(school.getId(), null, null, ShowInfoType.CLUE.getCode(),
                new MockMultipartFile("file", name, null, content));
    }

    /** Polls the task status kept in Redis until the task has ended, with an error or an error-file URL. */
    private TaskStatus finished(long taskId) throws Exception {
        for (int i = 0; i < 200; i++) {
            TaskStatus status = uploadService.getUploadStatus(taskId);
            if (status.getException() != null || status.getErrorFileUrl() != null) {
                return status;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("upload task " + taskId + " did not end");
    }

    private static byte[] excelWithHeaderOnly() throws Exception {
        Workbook wb = new XSSFWorkbook();
        row(wb.createSheet(), 0, "姓名", "手机号");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    private static void row(Sheet sheet, int index, String... cells) {
        Row row = sheet.createRow(index);
        for (int c = 0; c < cells.length; c++) {
            row.createCell(c).setCellValue(cells[c]);
        }
    }

    private static File file(String name, String content) throws Exception {
        File file = new File(Files.createTempDirectory("storage").toFile(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String download(Long storageId) throws Exception {
        Storage storage = storageDao.getById(storageId);
        URL url = new URL(StorageUtil.constructUrl(storage.getFid(), storage.getSn(), storage.getMimetype()));
        return new String(IOUtils.toByteArray(url), StandardCharsets.UTF_8);
    }

    /**
     * Takes the header 姓名,手机号; a row with a mobile that is not 11 digits throws, one without a name is
     * answered as failed, the others are saved. Keeps every row it is handed.
     */
    private static class RecordingProcessor implements ImportDataProcessService {
        final List<Object[]> rows = Lists.newCopyOnWriteArrayList();

        @Override
        public ShowInfoType getProcessType() {
            return ShowInfoType.CLUE;
        }

        @Override
        public boolean validateHeader(List<String> headers) {
            return Arrays.asList("姓名", "手机号").equals(headers);
        }

        @Override
        public SingleSaveErrorResult saveSingleData(Long orgId, Long taskId, Integer dataIndex, List<String> headers,
                Object[] rowData, Long operatorId) {
            rows.add(rowData);
            if (!String.valueOf(rowData[1]).matches("\\d{11}")) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "手机号格式错误");
            }
            if ("".equals(rowData[0])) {
                return new SingleSaveErrorResult("姓名不能为空");
            }
            return SingleSaveErrorResult.createSuccessResult("导入成功");
        }

        @Override
        public void initialData() {
        }
    }
}
