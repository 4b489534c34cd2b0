/*
 * Runs single sign-out end to end: the example app runs in embedded Tomcat, and the tests call it
 * over HTTP while reading memcached at localhost:11211 directly, so memcached must already be
 * running there. A request with a ticket opens a session whose id is stored under
 * "SESSION_STORAGE_" plus the ticket. A back-channel logout POST for that ticket should delete the
 * key and end the session. The Tomcat and memcached client fields are shared by all tests, created
 * once before them and shut down after.
 */
package com.zalneno.cas.client.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The single sign-out flow through the example web app, in embedded Tomcat, against memcached.
 */
public class SingleSignOutFlowTest {
	private static Tomcat tomcat;
	private static MemcachedClient memcached;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets Tomcat pick a free port; request reads the bound one back from the
		// connector.
		tomcat = ExampleLauncher.start(0);
		memcached = new XMemcachedClientBuilder(
				AddrUtil.getAddresses("localhost:11211")).build();
	}

	@AfterClass
	public static void stop() throws Exception {
		memcached.shutdown();
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void logoutRemovesTheMappingAndEndsTheSession() throws Exception {
		// nanoTime keeps the ticket unique per run, so keys left by earlier runs can't match.
		final String ticket = "ST-" + System.nanoTime();
		final String key = "SESSION_STORAGE_" + ticket;
		final String cookie = request("?ticket=" + ticket, null, null);
		// The mapping's value is the session id, so it must equal the JSESSIONID part of the
		// cookie.
		assertEquals(cookie, "JSESSIONID=" + memcached.get(key));
		// 30 minutes in applicationContext.xml
		final int ttl = ttl(key);
		// The TTL must be at most 1800 seconds and above 1790, allowing up to ten seconds between
		// storing and reading it.
		assertTrue("ttl " + ttl, ttl > 1790 && ttl <= 1800);

		request("", ticket, null);
		assertNull(memcached.get(key));
		// The old cookie with a new ticket must get a different Set-Cookie, showing the old
		// session was ended rather than reused.
		final String next = request("?ticket=" + ticket + "-2", null, cookie);
		assertNotNull(next);
		assertNotEquals(cookie, next);
	}

	@Test
	public void logoutOfAnUnknownTicketLeavesSessionsAlone() throws Exception {
		final String cookie = request("?ticket=ST-" + System.nanoTime(), null, null);
		request("", "ST-unknown-" + System.nanoTime(), null);
		// A null result means no Set-Cookie was sent, so the existing session is still valid.
		assertNull(request("?ticket=ST-" + System.nanoTime(), null, cookie));
	}

	/**
	 * Sends a GET, or with a ticket to log out a back-channel logout POST, and returns
	 * the new session cookie, if any.
	 */
	private static String request(final String query, final String logoutTicket,
			final String cookie) throws IOException {
		final HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:"
				+ tomcat.getConnector().getLocalPort() + "/" + query).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (logoutTicket != null) {
			c.setDoOutput(true);
			// The body is a form parameter logoutRequest carrying a SAML LogoutRequest whose
			// SessionIndex is the ticket.
			c.getOutputStream().write(("logoutRequest=" + URLEncoder.encode(
					"<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
							+ "<samlp:SessionIndex>" + logoutTicket
							+ "</samlp:SessionIndex></samlp:LogoutRequest>", "UTF-8"))
					.getBytes(StandardCharsets.UTF_8));
			// getResponseCode also sends the request and waits for the reply.
			assertEquals(200, c.getResponseCode());
		}
		final String setCookie = c.getHeaderField("Set-Cookie");
		// Keeps only the text before the first ';', so "JSESSIONID=ABC; Path=/" becomes
		// "JSESSIONID=ABC".
		return setCookie == null ? null : setCookie.substring(0, setCookie.indexOf(';'));
	}

	/** The remaining lifetime of a key in seconds, by memcached's meta get. */
	private static int ttl(final String key) throws IOException {
		try (Socket socket = new Socket("localhost", 11211)) {
			// The meta get with flag t asks memcached for the key's remaining TTL.
			socket.getOutputStream().write(("mg " + key + " t\r\n").getBytes(StandardCharsets.US_ASCII));
			final String line = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			// For a reply such as "HD t1799", the text after " t" parses to 1799.
			return Integer.parseInt(line.substring(line.indexOf(" t") + 2));
		}
	}
}
