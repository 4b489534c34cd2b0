/*
 * Spring factory bean that hands out one SessionManager wrapping the Tomcat session manager of the
 * web application it runs in. Spring calls setApplicationContext before getObject, and that
 * callback uses reflection to reach from the ServletContext facade down to Tomcat's
 * StandardContext and its Manager. If that fails, the error is only logged, and getObject returns
 * null.
 */
package com.zalneno.cas.client.session.tomcat;

import com.zalneno.cas.client.session.SessionManager;

import java.lang.reflect.Field;

import org.apache.catalina.core.ApplicationContextFacade;
import org.apache.catalina.core.StandardContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;
import org.springframework.web.context.WebApplicationContext;

/**
 * TomcatSessionManager 得到根据tomcat 中的session管理器 返回的session的真实类型是tomcat中的StandardSession
 * 
 * 
 * <br>
 * Module: Session Manager
 * 
 */
public class TomcatSessionManagerFactory implements
		FactoryBean<SessionManager>, ApplicationContextAware {
	/** Logger. */
	private static final Log log = LogFactory
			.getLog(TomcatSessionManager.class);

	/** The SessionManager for this class. */
	private SessionManager sessionManager;

	/**
	 * Constructor.
	 */
	public TomcatSessionManagerFactory() {

	}

	@Override
	public SessionManager getObject() throws Exception {
		return this.sessionManager;
	}

	@Override
	public Class<?> getObjectType() {
		return SessionManager.class;
	}

	@Override
	public boolean isSingleton() {
		// Every call returns the one wrapper built in setApplicationContext, which keeps the
		// singleton contract.
		return true;
	}

	// 通过反射从ServletContext取出tomcat的StandardContext及其session管理器
	@Override
	public void setApplicationContext(final ApplicationContext applicationContext)
			throws BeansException {
		// Only a web application context offers getServletContext; any other context fails here
		// with IllegalArgumentException before the try, so the error is not caught.
		Assert.isInstanceOf(WebApplicationContext.class, applicationContext);
		WebApplicationContext wac = (WebApplicationContext) applicationContext;
		try {
			// Tomcat's ServletContext is an ApplicationContextFacade whose private field context
			// holds Tomcat's own ApplicationContext; if the servlet context is some other type,
			// Field.get throws and the catch logs it.
			final Field applicationContextField = ApplicationContextFacade.class
					.getDeclaredField("context");
			applicationContextField.setAccessible(true);
			final org.apache.catalina.core.ApplicationContext tcApplicationContext = (org.apache.catalina.core.ApplicationContext) applicationContextField
					.get(wac.getServletContext());
			// A second private field, also named context, leads from Tomcat's ApplicationContext
			// to the StandardContext that owns the Manager.
			final Field standardContextField = org.apache.catalina.core.ApplicationContext.class
					.getDeclaredField("context");
			standardContextField.setAccessible(true);
			final StandardContext standardContext = (StandardContext) standardContextField
					.get(tcApplicationContext);
			this.sessionManager = new TomcatSessionManager(
					standardContext.getManager());
			if (log.isDebugEnabled()) {
				log.debug("Use Tomcat SessionManager: "
						+ standardContext.getManager().getClass().getName());
			}
		} catch (final Exception e) {
			log.error("Unexception throws when get Tomcat SessionManager.", e);
		}
	}
}
