/*
 * Resolves exceptions thrown while Spring MVC handles a request. Controller methods that answer
 * with @ResponseBody, marked on the method or on its class, get a JSON map with success false and
 * an error code and message; the code and message are picked by exception type. Other handlers
 * fall back to the view mappings of SimpleMappingExceptionResolver. A subclass can take over
 * first: if interceptException returns true, handlerException builds the result.
 */
package com.brivinia.partner.platform.web.exceptionhandler;

import com.brivinia.partner.platform.sal.exception.BaseSalException;
import com.brivinia.partner.platform.service.exception.BaseException;
import com.mysql.jdbc.exceptions.jdbc4.MySQLNonTransientConnectionException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * 全局异常处理，必须注册成bean
 *
 */

public class DefaultGlobalExceptionHandler extends SimpleMappingExceptionResolver {

	/**
	 * A map whose typed accessors read and write fixed keys, so Jackson renders it as a flat JSON
	 * object. getSuccess needs the success key to be set first, since unboxing an absent value
	 * throws NullPointerException.
	 */
	@SuppressWarnings("serial")
	public static class Result extends HashMap<String, Object> {

		private static final String SUCCESS = "success"; //是否成功

		private static final String ERR_CODE = "err_code"; //错误代码
		private static final String ERR_MSG = "err_msg";   //错误信息

		public boolean getSuccess() {
			return (boolean)this.get(SUCCESS);
		}

		public void setSuccess(boolean success) {
			this.put(SUCCESS, success);
		}

		public String getErrCode() {
			return (String)this.get(ERR_CODE);
		}

		public void setErrCode(String errCode)  {
			this.put(ERR_CODE, errCode);
		}

		public String getErrMsg() {
			return (String)this.get(ERR_MSG);
		}

		public void setErrMsg(String errMsg) {
			this.put(ERR_MSG, errMsg);
		}

	}

	@Override
	protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		//子类可以拦截对异常的处理
		if(interceptException(ex)) {
			return handlerException(request,response,handler,ex);
		}

		//不是控制器方法（如静态资源或无处理器），用父类方式处理
		if (!(handler instanceof HandlerMethod)) {
			// A null handler, or one such as a static resource handler, ends up here.
			return super.doResolveException(request, response, handler, ex);
		}

		HandlerMethod handlerMethod = (HandlerMethod)handler;
		ResponseBody responseBodyAnn = handlerMethod.getMethodAnnotation(ResponseBody.class);
		
		//不是用@ResponseBody方式响应
		if (responseBodyAnn == null && !AnnotatedElementUtils.hasAnnotation(handlerMethod.getBeanType(), ResponseBody.class)) {
			return super.doResolveException(request, response, handler, ex);
		}

		MappingJackson2JsonView jsonView = new MappingJackson2JsonView();
		Result resp = new Result();
		// Every JSON error response carries success false.
		resp.put(Result.SUCCESS, false);

		// The first matching branch wins. Business and SAL exceptions supply their own code and
		// are logged at warn; bind errors use 100000; all other cases use 999999 and are logged at
		// error.
		if(ex instanceof BaseException) {
			BaseException baseException = (BaseException)ex;
			resp.put(Result.ERR_CODE, baseException.getErrCode());
			resp.put(Result.ERR_MSG, baseException.getErrMessage());
			logger.warn("warn", ex);
		} else if(ex instanceof BaseSalException) {
			BaseSalException baseSalException = (BaseSalException)ex;
			resp.put(Result.ERR_CODE, baseSalException.getErrCode());
			resp.put(Result.ERR_MSG, baseSalException.getErrMessage());
			logger.warn("warn", ex); 
		} else if(ex instanceof BindException) {
			resp.put(Result.ERR_CODE, "100000");
			resp.put(Result.ERR_MSG, ex.getMessage());			
			logger.warn("warn", ex); 
		} else if(ex instanceof MySQLNonTransientConnectionException) {
			resp.put(Result.ERR_CODE, "999999");
			resp.put(Result.ERR_MSG, "数据库访问异常，请联系管理员检查数据库运行情况");			
			logger.error("err", ex); 
		} else if(ex instanceof BadSqlGrammarException) {
			resp.put(Result.ERR_CODE, "999999");
			resp.put(Result.ERR_MSG, "数据库访问异常，请联系管理员检查数据库版本");			
			logger.error("err", ex); 
		} else {
			resp.put(Result.ERR_CODE, "999999");
			// If the exception has no message, err_msg is null.
			resp.put(Result.ERR_MSG, ex.getMessage());			
			logger.error("err", ex); 
		}
		//返回结果
		return new ModelAndView(jsonView, resp);
	
	}

	/**
	 * 直接用父类的方式处理异常，一般用于不是ajax调用的场景下
	 */
	protected ModelAndView immediateDoResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		// Skips both interceptException and the JSON branch.
		return super.doResolveException(request, response, handler, ex);
	}
	
	/**
	 * 对异常的处理进行拦截
	 * 子类可以覆盖此方法，并可以调用handlerException方法
	 */
	protected boolean interceptException(Exception e) {
		// The default false sends every exception down the standard path.
		return false;
	};
	
	/**
	 * 默认使用父类的处理方式，也可以覆盖此方法自定义处理方式
	 */
	protected ModelAndView handlerException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		return super.doResolveException(request, response, handler, ex);
	}
}
