package com.zalneno.cas.client.session;

import javax.servlet.http.HttpSession;

/**
 * 
 * SessionManager 按ID查找容器中的session
 */
public interface SessionManager {
	/**
	 * Searches the session map for a matching {@link HttpSession} instance.
	 * 
	 * @param clientSessionID
	 *            the id of the client session to search for.
	 * @return the HttpSession associated with this key or null if not found.
	 */
	HttpSession findSession(String clientSessionID);

}
