/*
 * Entity for upload_record summarising one uploaded file: its name, uploader, upload type and
 * status, counts of total, successful, failed and repeated items, and an error file URL.
 */
package com.ixtavan.wedo.dal.upload.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;

@Entity
@Data
@Table(name = "upload_record")
public class UploadRecord {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "error_file_url")
    private String errorFileUrl;
    /**
     * All counts are primitive int starting at 0, and this class does not check that success, fail
     * and repeat add up to total.
     */
    @Column(name = "fail_count")
    private int failCount;
    @Column(name = "file_name")
    private String fileName;
    @Column(name = "operator_id")
    private Long operatorId;
    @Column(name = "repeat_count")
    private int repeatCount;
    @Column(name = "status")
    private int status;
    @Column(name = "success_count")
    private int successCount;
    @Column(name = "total_count")
    private int totalCount;
    @Column(name = "upload_type")
    private int uploadType;
}
