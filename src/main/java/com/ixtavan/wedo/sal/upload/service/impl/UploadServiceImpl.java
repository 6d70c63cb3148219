/*
 * Takes a spreadsheet or CSV upload, saves an upload record and returns its id at once, then
 * imports the rows on a background pool. A reader chosen by file extension yields the header row
 * first and then one data row per call. Each row goes to the ImportDataProcessService registered
 * for the upload type. A TaskStatus tracks the counts and is serialized to the cache under the
 * task id after every row, and getUploadStatus reads it back from there. Progress and the final
 * result, including the URL of an uploaded spreadsheet of failed rows, are written back to the
 * same upload record.
 */
package com.ixtavan.wedo.sal.upload.service.impl;

import com.ixtavan.wedo.common.cache.CacheClient;
import com.ixtavan.wedo.common.enums.AutoAllocClueType;
import com.ixtavan.wedo.common.enums.OpRecordType;
import com.ixtavan.wedo.common.enums.ShowInfoType;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.model.UploadResult;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.common.util.upload.ExcelExporterUtils;
import com.ixtavan.wedo.common.util.upload.FileUploadUtils;
import com.ixtavan.wedo.common.util.upload.StorageUtil;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.upload.dao.UploadRecordDao;
import com.ixtavan.wedo.dal.upload.po.UploadRecord;
import com.ixtavan.wedo.sal.oprecord.service.OpRecordService;
import com.ixtavan.wedo.sal.upload.dto.TaskStatus;
import com.ixtavan.wedo.sal.upload.service.ImportDataProcessService;
import com.ixtavan.wedo.sal.upload.service.UploadFileReaderService;
import com.ixtavan.wedo.sal.upload.service.UploadService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class UploadServiceImpl implements UploadService, InitializingBean, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(UploadServiceImpl.class);
    /**
     * Maps each processor's process-type code to the processor. It is filled in afterPropertiesSet
     * and looked up by uploadType inside each background task.
     */
    private Map<Integer, ImportDataProcessService> dataProcessServiceMap;
    /**
     * Set by Spring in setApplicationContext, which runs before afterPropertiesSet reads it.
     */
    private ApplicationContext context;

    @Resource
    private CacheClient cacheClient;

    @Autowired
    private OpRecordService opRecordService;

    /**
     * Ten fixed worker threads run the imports, named UPLOAD_TASK_1, UPLOAD_TASK_2 and so on.
     * Uploads beyond ten wait in the pool's queue.
     */
    private ExecutorService uploadTaskExecutor = Executors.newFixedThreadPool(10, new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "UPLOAD_TASK_" + threadNumber.getAndIncrement());
        }
    });

    @PreDestroy
    private void shutdownUploadTaskExecutor() {
        // shutdown() stops new tasks from being accepted, but tasks already queued or running
        // still finish.
        uploadTaskExecutor.shutdown();
    }

    @Resource
    private UploadRecordDao uploadRecordsDao;

    @Resource
    private SchoolDao schoolDao;

    @Override
    public long uploadFile(final Long schoolId, final Long marketId, final Integer autoAllocClueType,final int uploadType, MultipartFile file) throws IOException {
        Preconditions.checkArgument(schoolId != null && schoolId > 0, "schoolId is illegal");
        Preconditions.checkNotNull(uploadType, "upload type can not be null");
        Preconditions.checkArgument(file != null && !file.isEmpty(), "upload file is null");

        BaseLoginUser currentUser = LoginUtil.getCurrentUser();
        final Long operatorId = currentUser.getUserId();

        // The record is saved with status 0 before the task starts, so its generated id can serve
        // as the task id and cache key.
        final UploadRecord uploadRecord = new UploadRecord();
        uploadRecord.setFileName(file.getOriginalFilename());
        uploadRecord.setStatus(0);
        uploadRecord.setOperatorId(operatorId);
        uploadRecord.setUploadType(uploadType);
        uploadRecordsDao.save(uploadRecord);

        final IdAndNameDto opUser = new IdAndNameDto(operatorId, currentUser.getUserName());
        final Long taskId = uploadRecord.getId();
        // The reader is built on the calling thread, so an unsupported extension fails the request
        // itself rather than the background task.
        final UploadFileReaderService service = getUploadFileService(file);

        uploadTaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                log.info("start to execute upload task:{}", taskId);
                ImportDataProcessService processService = dataProcessServiceMap.get(uploadType);
                TaskStatus taskStatus = new TaskStatus();
                // Caches an empty status right away so that polling by task id finds an entry
                // before any row is read.
                storeCache(taskId, taskStatus);

                try {
                    // The school id and the allocation type are checked inside the task. A failure
                    // sets the exception and returns, and the finally block still caches it.
                    if (schoolDao.querySchoolById(schoolId) == null) {
                        taskStatus.setException(new BusinessException(CommonErrorCode.BUSINESS_ERROR, "校区不存在"));
                        return;
                    }
                    if (autoAllocClueType != null && AutoAllocClueType.get(autoAllocClueType) == null) {
                        taskStatus.setException(new BusinessException(CommonErrorCode.BUSINESS_ERROR, "数据导入流转方式不存在"));
                        return;
                    }

                    // Each processor is prepared before any row reaches saveSingleData.
                    processService.initialData();
                    // The reader's first row is the header row, and every later readData call
                    // returns one data row until it returns null.
                    Object[] headerObjs = service.readData();
                    List<String> headers = tranHeader(headerObjs);
                    taskStatus.setHeaders(headers);
                    // The reader's length includes the header row, which is why processResultStore
                    // subtracts one for progress updates.
                    taskStatus.setTotalCount(service.getDataLength());
                    log.debug("procesService:{},map:{},headers:{}", processService, dataProcessServiceMap, headers);

                    if (CollectionUtils.isEmpty(headers) || !processService.validateHeader(headers)) {
                        taskStatus.setException(new BusinessException(CommonErrorCode.PARAM_ERROR, "上传文件的表头信息不正确!"));
                        log.warn("upload file header:{} is invalidate", taskStatus);
                        storeCache(taskId, taskStatus);
                        return;
                    }

                    Object[] lineData = null;
                    ImportDataProcessService.SingleSaveErrorResult saveResult = null;
                    List<Object[]> failDatas = Lists.newArrayList();
                    List<Object[]> repeatDatas = Lists.newArrayList();
                    int i = 0;
                    while ((lineData = service.readData()) != null) {
                        try {
                            saveResult = processService.saveSingleData(schoolId,marketId,autoAllocClueType, headers, lineData, operatorId);
                            // A row counts as failed only when the result is non-null, has a
                            // non-blank message and is not successful. A null result counts as a
                            // success.
                            if (saveResult != null && !StringUtils.isBlank(saveResult.getErrorMsg()) && !saveResult.isSuccess()) {
                                taskStatus.increaseFailCount();
                                // The failed row is kept with its error message appended, for the
                                // error spreadsheet.
                                failDatas.add(arrayCopy(lineData, saveResult.getErrorMsg()));
                            } else {
                                taskStatus.increaseSuccessCount();
                            }
                        } catch (BusinessException e) {
                            log.warn("save data:{} ,catch error:{}", ToStringBuilder.reflectionToString(lineData), e.getMessage());
                            Object[] eData = arrayCopy(lineData, e.getMessage());
                            failDatas.add(eData);
                            log.error("save data catch error:", e);
                            taskStatus.increaseFailCount();
                        } catch (Exception e) {
                            log.warn("save data:{} ,catch error:{}", ToStringBuilder.reflectionToString(lineData), e.getMessage());
                            // Unexpected exceptions record a generic unknown reason instead of
                            // their message.
                            Object[] eData = arrayCopy(lineData, "未知");
                            failDatas.add(eData);
                            log.error("save data catch error:", e);
                            taskStatus.increaseFailCount();
                        }
                        i++;

                        // The database is updated only on every tenth row, and only while rows
                        // remain. For example, with a reader length of 51, rows 10 through 50
                        // trigger updates, and each stores a total of 50.
                        if (i % 10 == 0 && taskStatus.getCompleteCount() < taskStatus.getTotalCount()) {
                            processResultStore(uploadRecord, taskStatus, null, false);
                        }
                        // The cache is refreshed after every row, so polling sees finer progress
                        // than the database record does.
                        storeCache(taskId, taskStatus);
                    }
                    // A file with a header but no data rows gets an empty-data exception, but it
                    // still goes through the final store.
                    if (taskStatus.getCompleteCount() == 0) {
                        taskStatus.setException(new BusinessException(CommonErrorCode.PARAM_ERROR, "文件数据为空"));
                    }

                    log.info("upload.totalCount:{}", taskStatus.getCompleteCount());

                    // A failure to add the operation record is only logged, so it never turns a
                    // finished import into a read error.
                    try {
                        if (taskStatus.getCompleteCount() > 0 && uploadType == ShowInfoType.CLUE.getCode()) {
                            addImportOpRecord(OpRecordType.IMPORT_CLUE, taskStatus.getCompleteCount(), opUser);
                        }
                    } catch (Exception e) {
                        log.warn("save import clue op record failed");
                    }

                    // The final total becomes the number of rows actually processed, replacing the
                    // reader's length that included the header.
                    taskStatus.setTotalCount(taskStatus.getCompleteCount());
                    // Added after the loop so that header validation and row saving see only the
                    // file's own columns. It labels the extra trailing column that arrayCopy
                    // appends to failed rows.
                    headers.add("错误原因");
                    processResultStore(uploadRecord, taskStatus, generateErrorExcel(operatorId, headers, repeatDatas, failDatas), true);
                } catch (Exception e) {
                    log.warn("read data catch error:", e);
                    taskStatus.setException(new BusinessException(CommonErrorCode.BUSINESS_ERROR, "读取文件错误"));
                } finally {
                    // Runs on every path, including the early returns, so the last status is
                    // always cached and the reader always closed.
                    storeCache(taskId, taskStatus);
                    service.close();
                }
            }

        });
        return taskId;
    }

    /**
     * Returns a new array one longer than the row, with the message in the last slot. For example,
     * ["a","b","c"] with "m" gives ["a","b","c","m"]. The input row is left unchanged.
     */
    Object[] arrayCopy(Object[] lineData, String addData) {
        Object[] eData = new Object[lineData.length + 1];
        System.arraycopy(lineData, 0, eData, 0, lineData.length);
        eData[lineData.length] = addData;
        return eData;
    }

    void addImportOpRecord(OpRecordType opType, int totalCount, IdAndNameDto opUser) {
        // The operation type's content is a format template that receives the processed row count.
        String content = String.format(opType.getContent(), totalCount);
        log.info("addImportOpRecord.opUser:{}, opType:{}, content:{}", opUser, opType, content);
        opRecordService.addOpRecord(0l, opType, content, opUser);
    }

    private void storeCache(Long taskId, TaskStatus taskStatus) {
        try {
            // The cache value is the status as JSON, keyed by the task id as a string, which is
            // the same key getUploadStatus reads.
            cacheClient.set(taskId.toString(), JacksonUtil.obj2Str(taskStatus));
        } catch (Exception e) {
            // Cache failures are only logged, so a cache outage does not stop the import.
            log.warn("store cache catch error:{}", e);
        }
    }

    /**
     * 生成错误处理文件,并上传返回url
     * 
     * @param headers
     * @param repeatDatas
     * @param failDatas
     * @return
     * @throws IOException
     */
    private String generateErrorExcel(Long operatorId, List<String> headers, List<Object[]> repeatDatas, List<Object[]> failDatas) throws IOException {
        // With nothing to report no file is built, and an empty string is returned, which ends up
        // as the stored error URL.
        if (CollectionUtils.isEmpty(repeatDatas) && CollectionUtils.isEmpty(failDatas)) {
            return "";
        }
        Workbook workBook = null;
        OutputStream os = null;
        File excelFile = null;
        try {
            // The streaming workbook keeps only 100 rows in memory and flushes older rows to
            // temporary files, which dispose() later deletes.
            workBook = new SXSSFWorkbook(100);
            Map<String, CellStyle> cellStyleMap = Maps.newHashMap();

            // Each non-empty list gets its own sheet with the same headers, including the appended
            // error-reason column.
            if (CollectionUtils.isNotEmpty(repeatDatas)) {
                Sheet sheet = workBook.createSheet("重复信息表");
                ExcelExporterUtils.fillSheet(sheet, headers, repeatDatas, cellStyleMap);
            }
            if (CollectionUtils.isNotEmpty(failDatas)) {
                Sheet sheet = workBook.createSheet("错误信息表");
                ExcelExporterUtils.fillSheet(sheet, headers, failDatas, cellStyleMap);
            }

            File execelFolder = new File("/tmp/tianxiao-export");
            if (!execelFolder.exists()) {
                execelFolder.mkdirs();
            }
            // The millisecond prefix with createTempFile's random suffix gives each export a
            // distinct name in the shared folder.
            excelFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".xlsx", execelFolder);
            os = new FileOutputStream(excelFile);
            workBook.write(os);

            // The file is pushed to remote storage and a full URL is built from the returned path.
            // The local copy is then no longer needed.
            UploadResult.UploadFile uploadFile = FileUploadUtils.uploadToRemote(operatorId, excelFile, false);
            return StorageUtil.constructUrl(uploadFile.getUrl());
        } catch (IOException e) {
            log.error("write error data to excel catch error:", e);
            throw e;
        } finally {
            // Cleanup runs even after a failure: the stream is closed, the workbook's temporary
            // files are removed, then the workbook and the local spreadsheet.
            IOUtils.closeQuietly(os);
            if (workBook instanceof SXSSFWorkbook) {
                ((SXSSFWorkbook) workBook).dispose();
            }
            IOUtils.closeQuietly(workBook);
            if (excelFile != null) {
                // The local file is deleted when this method returns.
                excelFile.delete();
            }
        }

    }

    /**
     * Copies the status counts onto the same record object that was saved at the start, then
     * updates it. It is called both for progress updates and for the final result.
     */
    private void processResultStore(UploadRecord uploadRecord, TaskStatus taskStatus, String fileUrl, boolean isComplete) {
        uploadRecord.setFailCount(taskStatus.getFailCount());
        uploadRecord.setRepeatCount(taskStatus.getRepeatCount());
        uploadRecord.setSuccessCount(taskStatus.getSuccessCount());
        // While rows remain the status total is the reader's length, header row included, so the
        // record takes one less. At completion it was just set to the processed row count.
        uploadRecord.setTotalCount(isComplete ? taskStatus.getTotalCount() : taskStatus.getTotalCount() - 1);
        // Only the final call sets the error URL and marks the record done with status 1. A null
        // URL is stored as empty, and the URL is copied into the status so the final cached entry
        // carries it too.
        if (isComplete) {
            String errorFileUrl = fileUrl==null?"":fileUrl;
            uploadRecord.setErrorFileUrl(errorFileUrl);
            taskStatus.setErrorFileUrl(errorFileUrl);
            uploadRecord.setStatus(1);
        }
        uploadRecordsDao.update(uploadRecord);
    }

    /**
     * 转换表头信息为String.
     * 
     * @param headerObjs
     * @return
     */
    private List<String> tranHeader(Object[] headerObjs) {
        // An empty or null header row throws IllegalArgumentException, which the task's outer
        // catch reports as a file-read error.
        Preconditions.checkArgument(ArrayUtils.isNotEmpty(headerObjs), "头信息为空");
        List<String> headers = Lists.newArrayList();
        for (Object obj : headerObjs) {
            // Null header cells become "-" so positions still line up with data columns. For
            // example, [Name, null, Phone] becomes [Name, -, Phone].
            if (obj != null) {
                headers.add(obj.toString());
            } else {
                headers.add("-");
            }
        }
        return headers;
    }

    /**
     * 获取业务实现.
     * 
     * @param file
     * @return
     */
    private UploadFileReaderService getUploadFileService(MultipartFile file) {
        UploadFileReaderService service = null;
        String fileName = file.getOriginalFilename();
        // The extension check ignores case, so "DATA.XLSX" uses the Excel reader. Both .xls and
        // .xlsx use the same reader.
        if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")) {
            service = new ExcelUploadFileReaderServiceImpl(file);
        } else if (fileName.toLowerCase().endsWith(".csv")) {
            // The extension match takes priority; the file's content is not inspected when
            // choosing a reader.
            service = new CsvUploadFileReaderServiceImpl(file, false);
        } else {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, fileName + "文件类型不支持,只支持CSV和excel文件");
        }
        return service;
    }

    @Override
    public TaskStatus getUploadStatus(Long taskId) {
        // Reads the cached JSON written by storeCache. A missing or blank entry yields a fresh
        // status built from null and 0 rather than an error.
        Preconditions.checkArgument(taskId != null && taskId > 0, "taskId is illegal");
        String value = (String) cacheClient.get(taskId.toString());
        if (StringUtils.isBlank(value)) {
            return new TaskStatus(null, 0);
        }
        TaskStatus taskStatus = null;
        try {
            taskStatus = JacksonUtil.str2Obj(value, TaskStatus.class);
            taskStatus.getCompleteRate();
            return taskStatus;
        } catch (IOException e) {
            // A cached value that cannot be parsed is reported as a runtime deserialization
            // failure.
            log.error("deserilize error:", e);
            throw new RuntimeException("反序列化失败");
        }

    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Each ImportDataProcessService bean in the context is keyed by its process type's code.
        // If two beans share a code, the one iterated last replaces the earlier one.
        this.dataProcessServiceMap = Maps.newHashMap();
        Map<String, ImportDataProcessService> serviceMap = context.getBeansOfType(ImportDataProcessService.class);
        for (ImportDataProcessService service : serviceMap.values()) {
            dataProcessServiceMap.put(service.getProcessType().getCode(), service);
        }
    }

    @Override
    public String getErrorFileUrl(Long taskId) {
        // Reads the URL from the stored upload record, passing the field name, rather than from
        // the cache, so it is available after the cache entry is gone. It is empty until the final
        // store, or when no rows failed.
        Preconditions.checkArgument(taskId != null && taskId > 0, "taskId is illegal");
        UploadRecord uploadRecord = uploadRecordsDao.getById(taskId, "errorFileUrl");
        return uploadRecord.getErrorFileUrl();
    }

}
