package com.ixtavan.wedo.sal.upload.dto;

import lombok.Data;

/**
 * A file kept in the file storage: the id of its row in the storage table.
 */
@Data
public class UploadResultDto {

    private Long storageId;
}
