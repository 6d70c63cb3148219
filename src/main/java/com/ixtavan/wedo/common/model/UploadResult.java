package com.ixtavan.wedo.common.model;

import lombok.Data;

/**
 * The file storage's answer to an upload: {"code":0,"msg":..,"data":{"fid":..,"sn":..,"url":..}}.
 */
public class UploadResult extends RestfulResult<UploadResult.UploadFile> {

    @Data
    public static class UploadFile {
        private String fid;
        private String sn;
        private String url;
    }
}
