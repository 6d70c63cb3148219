/*
 * Signals a failed message send as a business exception that carries an error code and,
 * optionally, a custom message. Both constructors pass their arguments straight to the parent
 * class.
 */
package com.ixtavan.wedo.common.exception.wechat;

import com.ixtavan.wedo.common.errorcode.UniverseErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;

/**
 * 消息发送异常
 */
public class MsgSendException extends BusinessException {

	private static final long serialVersionUID = 4760118521477068513L;

    public MsgSendException(UniverseErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public MsgSendException(UniverseErrorCode errorCode) {
        super(errorCode);
    }

}
