package com.ixtavan.wedo.sal.login.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Failed logins of one mobile, kept in the cache under the login check key with the verification
 * code the user must then give.
 */
@Data
public class LoginRequestDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int errCount;
    private String verifyCode;
}
