/*
 * Exception that carries a UniverseErrorCode and an optional message, both stored in fields
 * inherited from CustomException.
 */
package com.ixtavan.wedo.common.exception.wechat;

import com.ixtavan.wedo.common.errorcode.UniverseErrorCode;
import com.ixtavan.wedo.common.exception.CustomException;

public class WechatException extends CustomException {

    private static final long serialVersionUID = 5908057893941481390L;

    /**
     * Leaves the message field at its inherited default.
     */
    public WechatException(UniverseErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public WechatException(UniverseErrorCode errorCode, String message) {
        this.message = message;
        this.errorCode = errorCode;
    }
}
