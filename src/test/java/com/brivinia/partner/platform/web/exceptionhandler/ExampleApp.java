/*
 * Spring MVC configuration and controller whose endpoints always fail, choosing the exception from
 * the request, so the global handler can be exercised; the test context loads it and main serves
 * it from embedded Tomcat.
 */
package com.brivinia.partner.platform.web.exceptionhandler;

import com.brivinia.partner.platform.sal.exception.BaseSalException;
import com.brivinia.partner.platform.service.exception.BaseException;
import com.mysql.jdbc.exceptions.jdbc4.MySQLNonTransientConnectionException;

import org.apache.catalina.startup.Tomcat;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.view.BeanNameViewResolver;

/**
 * 示例应用，用Tomcat运行
 */
@Configuration
@EnableWebMvc
@Controller
public class ExampleApp {

	/**
	 * Binding target for the number parameter; the value is dropped, only its int type matters so
	 * non-numeric input fails binding.
	 */
	public static class Form {
		public void setNumber(int number) {
		}
	}

	@Bean
	public DefaultGlobalExceptionHandler exceptionHandler() {
		DefaultGlobalExceptionHandler handler = new DefaultGlobalExceptionHandler();
		handler.setOrder(Ordered.HIGHEST_PRECEDENCE); //排在Spring自带的异常处理之前
		// Names the View bean declared below, which BeanNameViewResolver finds by bean name.
		handler.setDefaultErrorView("error");
		return handler;
	}

	@Bean
	public BeanNameViewResolver viewResolver() {
		return new BeanNameViewResolver();
	}

	@Bean
	public View error() {
		// Writes the model's exception entry as plain text.
		return (model, request, response) -> response.getWriter().print("error: " + model.get("exception"));
	}

	@RequestMapping("/json")
	@ResponseBody
	public String json(Form form, String kind) throws Exception {
		// Each kind throws a different exception type so each handler branch has a trigger; the
		// values match the test's queries.
		switch (kind) {
		case "service":
			throw new BaseException("200001", "服务异常");
		case "sal":
			throw new BaseSalException("300001", "外部服务异常");
		case "db":
			throw new MySQLNonTransientConnectionException();
		case "sql":
			throw new BadSqlGrammarException("", "", null);
		default:
			throw new IllegalStateException("未知错误: " + kind);
		}
	}

	@RequestMapping("/page")
	public String page() {
		// No @ResponseBody here, so the failure takes the page path rather than JSON.
		throw new IllegalStateException("page failed");
	}

	public static void main(String[] args) throws Exception {
		AnnotationConfigWebApplicationContext app = new AnnotationConfigWebApplicationContext();
		app.register(ExampleApp.class);
		Tomcat tomcat = new Tomcat();
		// Port comes from the port system property, defaulting to 8080.
		tomcat.setPort(Integer.getInteger("port", 8080));
		tomcat.getConnector();
		// Root context without a document base; mapping to / sends every request through the
		// DispatcherServlet.
		Tomcat.addServlet(tomcat.addContext("", null), "app", new DispatcherServlet(app)).addMapping("/");
		tomcat.start();
		// Blocks the main thread until the server shuts down.
		tomcat.getServer().await();
	}
}
