/*
 * Tests the storage and upload services, run against the services, DAOs and file storage that the
 * test context wires. One test stores a single file and a map of files, then reads each one back
 * through the URL that its storage row yields. The other sends uploads that must be refused, and
 * reads task status for ids that have no task. uploadFile returns a task id, and some refusals
 * arrive later as that task's exception, which finished() polls for. logIn runs before each test,
 * so every upload acts for a new school and user.
 */
package com.ixtavan.wedo.sal.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.common.enums.AutoAllocClueType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.ShowInfoType;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.upload.StorageUtil;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.upload.dao.StorageDao;
import com.ixtavan.wedo.dal.upload.dao.UploadRecordDao;
import com.ixtavan.wedo.dal.upload.po.Storage;
import com.ixtavan.wedo.sal.upload.dto.TaskStatus;
import com.ixtavan.wedo.sal.upload.dto.UploadResultDto;
import com.ixtavan.wedo.sal.upload.service.StorageService;
import com.ixtavan.wedo.sal.upload.service.UploadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Upload and file storage through the start's context, MariaDB, Redis and the stand-in file storage.
 * Whole imports through the row processors of biz.student are tested with the clue and student imports;
 * here, the files that the pipeline refuses before any row is handed on.
 */
class UploadJobsTest extends JobsTestBase {

    @Autowired private UploadService uploadService;
    @Autowired private StorageService storageService;
    @Autowired private StorageDao storageDao;
    @Autowired private UploadRecordDao uploadRecordDao;

    /**
     * The school created by logIn for the current test; upload() sends its id, so those uploads
     * get past the school check that the Long.MAX_VALUE upload fails.
     */
    private School school;

    /**
     * Creates a school, and a user holding a MASTER role in that school, then logs that user in.
     * The school, role and user names share one tag() value.
     */
    @BeforeEach
    void logIn() throws Exception {
        String tag = tag();
        school = school("校区" + tag);
        login(user("导入" + tag, -1L, role("校长" + tag, RoleType.MASTER), school));
    }

    @Test
    void fileAndMapOfFilesAreStoredAndComeBackByTheirStorageId() throws Exception {
        // The bytes are plain text, so the audio/mpeg checked below must come from the .mp3 name.
        File voice = file("voice.mp3", "声音");
        UploadResultDto one = storageService.storage(voice, 1L, false);
        assertEquals("声音", download(one.getStorageId()));
        assertEquals("audio/mpeg", storageDao.getById(one.getStorageId()).getMimetype());

        // LinkedHashMap keeps the order a, b, c, and the checks below rely on the returned list
        // following it: many.get(0) must be a.png with "第一".
        Map<String, File> files = new LinkedHashMap<>();
        files.put("a", file("a.png", "第一"));
        files.put("b", file("b.txt", "第二"));
        files.put("c", file("c.xlsx", "第三"));
        List<UploadResultDto> many = storageService.storage(files, 1L, false);
        assertEquals("第一", download(many.get(0).getStorageId()));
        assertEquals("第二", download(many.get(1).getStorageId()));
        assertEquals("第三", download(many.get(2).getStorageId()));

        // none.mp3 is never written to the temp directory, so storing a file that does not exist
        // must fail with this BusinessException message.
        BusinessException missing = assertThrows(BusinessException.class,
                () -> storageService.storage(new File(voice.getParent(), "none.mp3"), 1L, false));
        assertEquals("文件存储失败", missing.getMessage());
    }

    @Test
    void emptyFilesUnknownTypesAndTaskIdsAreRefused() throws Exception {
        // A workbook with a header row and no data is accepted as an upload. The refusal comes
        // only as the task's exception, so it needs finished().
        TaskStatus headerOnly = finished(upload("clues.xlsx", excelWithHeaderOnly()));
        assertEquals("文件数据为空", headerOnly.getException().getMessage());
        // Empty content is refused by uploadFile itself with IllegalArgumentException, so no task
        // id comes back.
        assertThrows(IllegalArgumentException.class, () -> upload("clues.csv", ""));
        // A .txt name is refused at call time, even with a header line as content.
        assertThrows(BusinessException.class, () -> upload("clues.txt", "姓名,手机号\n"));
        // An unknown school stops the task before any row is imported.
        String name = "吴" + tag();
        // Unlike upload(), this call passes the TMK allocation type and a school id that no school
        // row has. The row's name is new, so the lookup below can show that no student was
        // imported.
        long noSchool = uploadService.uploadFile(Long.MAX_VALUE, null, AutoAllocClueType.TMK.getType(), ShowInfoType.CLUE.getCode(),
                new MockMultipartFile("file", "clues.csv", null, ("姓名,身份,手机号,来源渠道,来源明细,代理人,学员性别\n" + name
                        + ",学生," + mobile() + ",主动到校,网络,,男\n").getBytes(StandardCharsets.UTF_8)));
        assertEquals("校区不存在", finished(noSchool).getException().getMessage());
        assertTrue(studentDao.getfuzzyAllByName(name).isEmpty());

        // An id 1000 above the largest upload record id has no record. Its status comes back
        // empty, with null headers and a count of zero, and is not refused, whereas id 0 throws
        // IllegalArgumentException.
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
        // Uploads as the test school, with null for the second argument and for the allocation
        // type. The part has no content type, so only the file name tells the service the format.
        return uploadService.uploadFile(school.getId(), null, null, ShowInfoType.CLUE.getCode(),
                new MockMultipartFile("file", name, null, content));
    }

    /** Polls the task status kept in Redis until the task has ended, with an error or an error-file URL. */
    private TaskStatus finished(long taskId) throws Exception {
        // 200 polls, 50 ms apart, give a task about 10 seconds to report an end before the test
        // fails.
        for (int i = 0; i < 200; i++) {
            TaskStatus status = uploadService.getUploadStatus(taskId);
            // Only an exception or an error-file URL counts as the end of a task here.
            if (status.getException() != null || status.getErrorFileUrl() != null) {
                return status;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("upload task " + taskId + " did not end");
    }

    private static byte[] excelWithHeaderOnly() throws Exception {
        // Only row 0, holding the seven import headers, is written, which makes this the
        // data-empty case.
        Workbook wb = new XSSFWorkbook();
        row(wb.createSheet(), 0, "姓名", "身份", "手机号", "来源渠道", "来源明细", "代理人", "学员性别");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    private static void row(Sheet sheet, int index, String... cells) {
        Row row = sheet.createRow(index);
        // Column c takes cells[c], so the cells keep their argument order.
        for (int c = 0; c < cells.length; c++) {
            row.createCell(c).setCellValue(cells[c]);
        }
    }

    private static File file(String name, String content) throws Exception {
        // Each call makes its own temp directory, so files with the same name in different calls
        // don't collide, and the exact name, with its extension, reaches storage.
        File file = new File(Files.createTempDirectory("storage").toFile(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String download(Long storageId) throws Exception {
        Storage storage = storageDao.getById(storageId);
        // The URL is built from the stored fid, sn and mimetype, and its bytes are read and
        // decoded as UTF-8. Each check therefore covers the whole store-and-fetch round trip.
        URL url = new URL(StorageUtil.constructUrl(storage.getFid(), storage.getSn(), storage.getMimetype()));
        return new String(IOUtils.toByteArray(url), StandardCharsets.UTF_8);
    }
}
