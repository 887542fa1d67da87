/*
 * Checks how DefaultGlobalExceptionHandler turns exceptions from ExampleApp's endpoints into JSON
 * results or error views, both through MockMvc on the ExampleApp web context and by calling
 * resolveException directly with a hand-built HandlerMethod.
 */
package com.brivinia.partner.platform.web.exceptionhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.brivinia.partner.platform.service.exception.BaseException;
import com.brivinia.partner.platform.web.exceptionhandler.DefaultGlobalExceptionHandler.Result;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;

@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = ExampleApp.class)
public class DefaultGlobalExceptionHandlerTest {

	@Autowired
	private WebApplicationContext context;

	@RestController
	public static class Rest {
		public void run() {
		}
	}

	private Result json(String query, String errCode) throws Exception {
		// Builds a fresh MockMvc on each call, sends a GET to /json with the given query and reads
		// the raw body into Result; every case must report failure.
		Result result = new ObjectMapper().readValue(MockMvcBuilders.webAppContextSetup(context).build().perform(get("/json?" + query)).andReturn().getResponse().getContentAsByteArray(), Result.class);
		assertFalse(result.getSuccess());
		assertEquals(errCode, result.getErrCode());
		return result;
	}

	private ModelAndView resolve(DefaultGlobalExceptionHandler handler) throws Exception {
		// Calls the handler directly, bypassing the dispatcher, with a service exception coded
		// 200001 as if thrown by Rest.run.
		return handler.resolveException(new MockHttpServletRequest(), new MockHttpServletResponse(), new HandlerMethod(new Rest(), "run"), new BaseException("200001", "x"));
	}

	@Test
	public void responseBodyMethodGetsJsonResultPerExceptionKind() throws Exception {
		assertEquals("服务异常", json("kind=service", "200001").getErrMsg());
		assertEquals("外部服务异常", json("kind=sal", "300001").getErrMsg());
		// abc cannot bind to Form's int setter, so the request fails during binding; the expected
		// code is 100000 and the message names the field.
		assertTrue(json("number=abc", "100000").getErrMsg().contains("'number'"));
		assertEquals("数据库访问异常，请联系管理员检查数据库运行情况", json("kind=db", "999999").getErrMsg());
		assertEquals("数据库访问异常，请联系管理员检查数据库版本", json("kind=sql", "999999").getErrMsg());
		// Other kinds reach the default branch; code 999999 is expected with the thrown message
		// unchanged.
		assertEquals("未知错误: x", json("kind=x", "999999").getErrMsg());
	}

	@Test
	public void restControllerMethodGetsJsonResult() throws Exception {
		// For a @RestController method the result is expected in the model, with the code under
		// err_code.
		assertEquals("200001", resolve(new DefaultGlobalExceptionHandler()).getModel().get("err_code"));
	}

	@Test
	public void pageMethodFallsBackToErrorView() throws Exception {
		// The /page method has no @ResponseBody on a plain @Controller, so its failure is expected
		// to render the default error view.
		assertEquals("error", MockMvcBuilders.webAppContextSetup(context).build().perform(get("/page")).andReturn().getModelAndView().getViewName());
	}

	@Test
	public void subclassInterceptsException() throws Exception {
		DefaultGlobalExceptionHandler handler = new DefaultGlobalExceptionHandler() {
			@Override
			protected boolean interceptException(Exception e) {
				return true;
			}
		};
		handler.setDefaultErrorView("error");
		assertEquals("error", resolve(handler).getViewName());
	}
}
