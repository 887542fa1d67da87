/*
 * Unchecked service-layer exception holding an error code with its message, which getErrMessage
 * reads back through the standard getMessage.
 */
package com.brivinia.partner.platform.service.exception;

/**
 * 服务层异常基类
 */
@SuppressWarnings("serial")
public class BaseException extends RuntimeException {

	private final String errCode; //错误代码

	public BaseException(String errCode, String errMessage) {
		super(errMessage);
		this.errCode = errCode;
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrMessage() {
		return getMessage();
	}
}
