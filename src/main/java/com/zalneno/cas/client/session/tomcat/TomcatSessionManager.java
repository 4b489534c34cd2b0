/*
 * Adapts Tomcat's Catalina Manager to the SessionManager interface, so callers can get an
 * HttpSession by id without depending on Catalina types.
 */
package com.zalneno.cas.client.session.tomcat;

import com.zalneno.cas.client.session.SessionManager;

import javax.servlet.http.HttpSession;

import org.apache.catalina.Manager;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * 
 * 包装tomcat的session管理器，查找失败时输出日志
 * 
 */
public class TomcatSessionManager implements SessionManager {
	/** Logger. */
	private static final Log log = LogFactory
			.getLog(TomcatSessionManager.class);

	/**
	 * Session Manager.
	 */
	private Manager manager;

	/**
	 * Constructor.
	 * 
	 * @param manager
	 *            the Session Manager
	 * @throws Exception
	 *             thrown if there is a problem.
	 */
	public TomcatSessionManager(final Manager manager) throws Exception {
		this.manager = manager;
	}

	/**
	 * @see SessionManager#findSession(String)
	 */
	@Override
	public HttpSession findSession(String clientSessionID) {
		// This check sits outside the try, so a null or empty id throws IllegalArgumentException
		// to the caller instead of returning null.
		Assert.hasLength(clientSessionID);
		try {
			return (HttpSession) this.manager.findSession(clientSessionID);
		} catch (Exception e) {
			// Errors from the Catalina lookup are logged and turned into a null result, the same
			// as for an unknown id.
			log.error("Error when fetch session. ", e);
		}
		return null;
	}
}
