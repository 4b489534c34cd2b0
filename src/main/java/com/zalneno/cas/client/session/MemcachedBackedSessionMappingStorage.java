/*
 * Keeps the link from a CAS mapping id to a container session id in memcached, under a key made of
 * a fixed prefix plus the mapping id, and finds the session object itself through a
 * SessionManager. Spring must set the address provider and session manager and then call
 * afterPropertiesSet, which builds the client; destroy shuts it down. Adding stores the session
 * id, and removing by mapping id reads it back, finds the live session, and deletes the key.
 */
package com.zalneno.cas.client.session;

import com.google.code.ssm.config.AddressProvider;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.session.SessionMappingStorage;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * @see SessionMappingStorage that is backed by memcached.
 * 
 * 该session 存储模式是采用外部存储模式实现的。mappingId与sessionId的映射存放在memcached中，
 * session对象本身通过SessionManager从容器中查找。
 * 
 * 
 */
public class MemcachedBackedSessionMappingStorage implements
		SessionMappingStorage, InitializingBean, DisposableBean {
	/** Log instance for logging event, info, warnings, errors, etc. */
	private final Log log = LogFactory.getLog(this.getClass());

	/**
	 * Put in front of each mapping id to form the memcached key, so mapping id ST-1 becomes
	 * SESSION_STORAGE_ST-1.
	 */
	private static final String CACHE_KEY_PREFIX = "SESSION_STORAGE_";

	private SessionManager manager;
	private AddressProvider addressProvider;
	// 单位：秒
	private int sessionTimeout = 216000;
	/**
	 * Set only by createCacheClient and null before afterPropertiesSet has run, so every other
	 * method depends on that call order.
	 */
	private MemcachedClient client;

	public void createCacheClient() {
		try {
			// An IOException while building the client is rethrown unchecked, so bean start-up
			// fails.
			this.client = new XMemcachedClientBuilder(addressProvider
					.getAddresses()).build();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public HttpSession removeSessionByMappingId(final String mappingId) {
		try {
			// A missing key gives null here; with TomcatSessionManager the null id fails its
			// length check, which lands in the catch below and yields null.
			final String sessionId = this.client
					.get(CACHE_KEY_PREFIX + mappingId);

			// session存储的是tomcat中的session对象
			final HttpSession session = this.manager.findSession(sessionId);
			if (session != null) {
				// This call only logs, and the memcached key is deleted on the next line; when no
				// live session is found, the key is kept.
				removeBySessionById(session.getId());
				// 清理memcached中没用的key-value
				client.delete(CACHE_KEY_PREFIX + mappingId);
			}
			return session;
		} catch (Exception e) {
			log.error("Cannot remove session mapping from memcached.", e);
		}
		return null;
	}

	// 这种方式只记录日志，不做任何清理
	public synchronized void removeBySessionById(final String sessionId) {
		if (log.isDebugEnabled())
			log.debug("Attempting to remove Session=[" + sessionId + "]");
	}

	public void addSessionById(final String mappingId,
			final HttpSession session) {
		try {
			// Memcached add writes only when the key is absent, so a second add for the same
			// mapping id keeps the first session id; the entry expires after sessionTimeout
			// seconds.
			this.client.add(CACHE_KEY_PREFIX + mappingId, this.sessionTimeout,
					session.getId());
		} catch (Exception e) {
			log.error("Cannot save session mapping to memcached.", e);
		}
	}

	public void afterPropertiesSet() throws Exception {
		Assert.notNull(this.addressProvider,
				"'addressProvider' is required and cannot be null");
		Assert.notNull(this.manager,
				"'sessionManager' is required and cannot be null");
		createCacheClient();
	}

	public void destroy() throws Exception {
		this.client.shutdown();
	}

	public void setSessionManager(final SessionManager manager) {
		this.manager = manager;
	}

	public void setAddressProvider(final AddressProvider addressProvider) {
		this.addressProvider = addressProvider;
	}

	// timeout 单位为分钟，转换为秒
	public void setSessionTimeout(final int timeout) {
		// Converts minutes to seconds, so 30 becomes 1800; the default of 216000 seconds equals
		// 3600 minutes.
		this.sessionTimeout = timeout * 60;
	}
}
