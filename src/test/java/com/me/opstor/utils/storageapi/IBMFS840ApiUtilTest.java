package com.me.opstor.utils.storageapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.me.opstor.constants.StorageInstanceBuilder;
import com.me.opstor.stubs.FS840ArrayStandIn;
import com.sun.net.httpserver.HttpServer;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class IBMFS840ApiUtilTest {
	
	private HttpServer array;
	
	@After
	public void stopArray() {
		array.stop(0);
	}
	
	// Starts the array stand-in on a free port and fills a builder for it, as the host does
	private StorageInstanceBuilder startArray(String dataFile, String password) throws Exception {
		array = FS840ArrayStandIn.start(0, "admin", "passw0rd", dataFile);
		StorageInstanceBuilder builder = new StorageInstanceBuilder();
		builder.url = "http://127.0.0.1:" + array.getAddress().getPort();
		builder.ipAddress = "127.0.0.1";
		builder.moDisplayName = "fs840";
		builder.timeout = 5000;
		builder.deviceProps = new Properties();
		builder.deviceProps.setProperty("username", "admin");
		builder.deviceProps.setProperty("password", password);
		return builder;
	}
	
	@Test
	public void connectTakesNewestVersionAndKeepsToken() throws Exception {
		StorageInstanceBuilder builder = startArray("stubs/fs840-sample.json", "passw0rd");
		new IBMFS840ApiUtil(builder);
		assertEquals("/1.2", builder.urlPrefix);
		assertNotNull(builder.sessionToken);
		Properties headers = new Properties();
		headers.setProperty("X-Auth-Token", builder.sessionToken);
		assertNotNull(StorageAPIUtil.getInstance().sendGET(builder.url + "/1.2/system", headers, 5000));
	}
}
