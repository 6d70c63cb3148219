package com.ixtavan.wedo.sal.upload.service;

import com.ixtavan.wedo.sal.upload.dto.TaskStatus;

import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

/**
* @Description: 上传服务
*/
public interface UploadService {


    /** 
     * File upload
     * @param orgId
     * @param file
     * @return Batch ID 批次号
     * @throws IOException 
     */
    long uploadFile(Long orgId, Long outLineId, Integer dataType, int rowLimit, MultipartFile file) throws IOException;
    
    //获取上传状态信息
    TaskStatus getUploadStatus(Long taskId);

    /**
     * Takes the batch id returned by uploadFile, the same id getUploadStatus accepts.
     */
    String getErrorFileUrl(Long taskId);

}
