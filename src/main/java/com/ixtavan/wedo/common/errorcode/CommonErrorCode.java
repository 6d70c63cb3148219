/*
 * Enumerates the shared error codes, each pairing an error side with a numeric code and a Chinese
 * message, while subsystem and platform are UNKNOW for every constant. The getters expose these
 * fixed values through UniverseErrorCode, and fromCode maps a number back to its constant.
 */
package com.ixtavan.wedo.common.errorcode;

public enum CommonErrorCode implements UniverseErrorCode {
    UNKNOW(ErrorSide.UNKNOW, Subsystem.UNKNOW, Platform.UNKNOW, 1, "未知类型错误"),
	
	PARAM_ERROR(ErrorSide.CLIENT, Subsystem.UNKNOW, Platform.UNKNOW, 400, "请求参数不合法"),
	REQUIRE_PARAM(ErrorSide.CLIENT, Subsystem.UNKNOW, Platform.UNKNOW, 401, "缺少必要的请求参数"),
	SIGN_INVALIDATE(ErrorSide.CLIENT, Subsystem.UNKNOW, Platform.UNKNOW, 402, "参数检验不通过"),
	INVALIDATE_CLIENTID(ErrorSide.CLIENT, Subsystem.UNKNOW, Platform.UNKNOW, 403, "clientId不合法"),
	TOKEN_ERROR(ErrorSide.CLIENT, Subsystem.UNKNOW, Platform.UNKNOW, 408, "TOKEN不合法"),
	NO_LOGIN(ErrorSide.CLIENT, Subsystem.UNKNOW, Platform.UNKNOW, 500, "用户未登录"),


	REQUEST_EXCEED(ErrorSide.SERVER, Subsystem.UNKNOW, Platform.UNKNOW, 300, "超出请求次数限制"),
	NOT_FOUND(ErrorSide.SERVER, Subsystem.UNKNOW, Platform.UNKNOW, 404, "所请求资源不存在"),
	IO_ERROR(ErrorSide.SERVER, Subsystem.UNKNOW, Platform.UNKNOW, 600, "后台处理IO异常"),
	NOT_EXISTS_OR_DELETED(ErrorSide.SERVER, Subsystem.UNKNOW, Platform.UNKNOW, 666, "资源不存在或已被删除"),
	PERMISSION_DENY(ErrorSide.SERVER, Subsystem.UNKNOW, Platform.UNKNOW, 700, "无请求该资源权限"),
	BUSINESS_ERROR(ErrorSide.SERVER, Subsystem.UNKNOW, Platform.UNKNOW, 800, "业务处理异常"),
    SYSTEM_ERROR(ErrorSide.SERVER, Subsystem.UNKNOW, Platform.UNKNOW, 9999, "系统处理异常");
	
	private ErrorSide errorSide;
	private Subsystem subsystem;
	private Platform platform;
	private int code;
	private String message;
	
    CommonErrorCode(ErrorSide errorSide, Subsystem subsystem, Platform platform, int code, String msg) {
    	this.errorSide = errorSide;
    	this.subsystem = subsystem;
        this.platform = platform;
        this.code = code;
        this.message = msg;
    }

	@Override
	public ErrorSide getErrorSide() {
		return this.errorSide;
	}

	@Override
	public Subsystem getSystem() {
		return this.subsystem;
	}

	@Override
	public Platform getPlatform() {
		return this.platform;
	}

	@Override
	public int getSubsystemErrorCode() {
		return this.code;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	/**
	 * Scans the constants in declaration order and returns the one whose numeric code matches, or
	 * UNKNOW if none does. For example, fromCode(404) gives NOT_FOUND and fromCode(123) gives
	 * UNKNOW. The codes here are all distinct, so a match is unique. Because this is an instance
	 * method, it can be called on any constant, such as UNKNOW.fromCode(700).
	 */
	@Override
	public CommonErrorCode fromCode(int code) {
		for (CommonErrorCode errorCode : CommonErrorCode.values()) {
			if (errorCode.getSubsystemErrorCode() == code) {
				return errorCode;
			}
		}
		return CommonErrorCode.UNKNOW;
	}
}
