/*
 * Checks that getLatestVersion orders versions part by part as numbers, so "1.10" beats "1.9" and
 * "1.0.1" beats "1.0", and that a null or empty side yields the other.
 */
package com.me.opstor.utils.storageapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StorageAPIUtilTest {
	
	private final StorageAPIUtil util = StorageAPIUtil.getInstance();
	
	@Test
	public void getLatestVersionComparesPartsAsNumbers() {
		assertEquals("1.2", util.getLatestVersion("1.2", "1.1"));
		assertEquals("1.10", util.getLatestVersion("1.9", "1.10"));
		assertEquals("1.0.1", util.getLatestVersion("1.0.1", "1.0"));
	}
	
	@Test
	public void getLatestVersionTakesTheOtherOfNullOrEmpty() {
		assertEquals("1.1", util.getLatestVersion(null, "1.1"));
		assertEquals("1.1", util.getLatestVersion("1.1", ""));
	}
}
