package com.ixtavan.wedo.sal.login.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * One permission the user holds: its name and the tag the front end keys on.
 */
@Data
public class BasePermissionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String tag;
}
