package com.ixtavan.wedo.common.model;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

/**
 * The logged-in user kept in the login cache and in LoginUtil's thread local.
 */
@Data
public class BaseLoginUser implements Serializable {

    private static final long serialVersionUID = 6502361488201354178L;

    private Long userId;

    private String userName;

    private String mobile;

    /**
     * Names of the permissions the user's roles grant.
     */
    private Set<String> permissions;

}
