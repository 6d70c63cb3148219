/*
 * Entity for back_log_user_list attaching a user, by id, name and role, to a BackLog through
 * backLogId.
 */
package com.ixtavan.wedo.dal.system.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@NoArgsConstructor
@Table(name = "back_log_user_list")
public class BackLogUserList {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "back_log_id")
    private Long backLogId;
    @Column(name = "type")
    private int type;
    @Column(name = "user_id")
    private Long userId;
    @Column(name = "user_role")
    private int userRole;
    @Column(name = "user_name")
    private String userName;

    /**
     * Fills only backLogId, userId and userName; id stays null and type and userRole stay 0.
     */
    public BackLogUserList(Long backLogId, Long userId, String userName) {
        this.backLogId = backLogId;
        this.userId = userId;
        this.userName = userName;
    }
}
