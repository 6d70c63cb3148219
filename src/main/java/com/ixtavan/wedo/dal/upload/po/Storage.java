/*
 * Entity for storage holding a fid, a mimetype and an sn string per row.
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
@Table(name = "storage")
public class Storage {

    /**
     * Only id is generated; fid, mimetype and sn are set by whoever creates the row.
     */
    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "fid")
    private String fid;
    @Column(name = "mimetype")
    private String mimetype;
    @Column(name = "sn")
    private String sn;
}
