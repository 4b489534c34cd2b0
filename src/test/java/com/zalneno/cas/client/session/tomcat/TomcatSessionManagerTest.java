/*
 * Covers the error paths of the Tomcat session manager and its factory. A StandardManager whose
 * lookup always throws shows how the manager handles lookup failures. The factory is tried with a
 * plain application context and with a web one.
 */
package com.zalneno.cas.client.session.tomcat;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.apache.catalina.Session;
import org.apache.catalina.session.StandardManager;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Error paths of the Tomcat session manager and its factory.
 */
public class TomcatSessionManagerTest {

	@Test
	public void findSessionRejectsAnEmptyIdAndGivesNullOnLookupErrors() throws Exception {
		// Every lookup throws, so any non-empty id goes through the failure path.
		final TomcatSessionManager manager = new TomcatSessionManager(new StandardManager() {
			@Override
			public Session findSession(final String id) throws IOException {
				throw new IOException("store unreadable");
			}
		});
		assertThrows(IllegalArgumentException.class, () -> manager.findSession(""));
		// The IOException is not passed on; the manager returns null instead.
		assertNull(manager.findSession("ABC"));
	}

	@Test
	public void factoryNeedsTomcatsWebApplicationContext() throws Exception {
		final TomcatSessionManagerFactory factory = new TomcatSessionManagerFactory();
		// A context that is not a web application context is rejected when set.
		assertThrows(IllegalArgumentException.class,
				() -> factory.setApplicationContext(new StaticApplicationContext()));
		factory.setApplicationContext(new GenericWebApplicationContext(new MockServletContext()));
		// A web context over a mock servlet context is accepted, but getObject then gives null.
		assertNull(factory.getObject());
	}
}
