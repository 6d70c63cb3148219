/*
 * Entity for user_school pairing a userId with a schoolId, one pair per row.
 */
package com.ixtavan.wedo.dal.user.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;

@Entity
@Data
@Table(name = "user_school")
public class UserSchool {

    /**
     * The pairing has its own generated id rather than a key made of the two ids.
     */
    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "school_id")
    private Long schoolId;
    @Column(name = "user_id")
    private Long userId;
}
