/*
 * Checks that afterPropertiesSet throws IllegalArgumentException naming whichever required
 * property is missing, with only one of the two properties set each time.
 */
package com.zalneno.cas.client.session;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.code.ssm.config.DefaultAddressProvider;

import org.junit.Test;

/**
 * The storage's required properties.
 */
public class MemcachedBackedSessionMappingStorageTest {

	@Test
	public void afterPropertiesSetNamesTheMissingProperty() {
		final MemcachedBackedSessionMappingStorage storage = new MemcachedBackedSessionMappingStorage();
		storage.setSessionManager(id -> null);
		assertTrue(assertThrows(IllegalArgumentException.class, storage::afterPropertiesSet)
				.getMessage().contains("'addressProvider'"));
		// Clearing sessionManager while setting addressProvider leaves sessionManager as the only
		// missing property, so the message must name it.
		storage.setSessionManager(null);
		storage.setAddressProvider(new DefaultAddressProvider("localhost:11211"));
		assertTrue(assertThrows(IllegalArgumentException.class, storage::afterPropertiesSet)
				.getMessage().contains("'sessionManager'"));
	}
}
