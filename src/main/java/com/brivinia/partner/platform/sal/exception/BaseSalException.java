/*
 * Unchecked exception for failures when calling external services, carrying an error code beside
 * the message, which getErrMessage reads back through getMessage.
 */
package com.brivinia.partner.platform.sal.exception;

/**
 * 服务访问层（调用外部服务）异常基类
 */
@SuppressWarnings("serial")
public class BaseSalException extends RuntimeException {

	private final String errCode; //错误代码

	public BaseSalException(String errCode, String errMessage) {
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
