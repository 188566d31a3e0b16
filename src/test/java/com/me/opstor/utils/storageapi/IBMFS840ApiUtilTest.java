/*
 * Runs IBMFS840ApiUtil end to end against FS840ArrayStandIn, a loopback HTTP server that serves a
 * JSON data file and checks credentials and tokens. Each test starts its own server through
 * startArray, which also fills a StorageInstanceBuilder as the host would, and the @After method
 * stops it. Tests that need other data copy the sample through sampleWith into a temporary file
 * with one change. The tests expect the constructor itself to connect and set urlPrefix and
 * sessionToken on the builder; modelRaid then yields the StorageObject that they inspect.
 */
package com.me.opstor.utils.storageapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.me.opstor.constants.StorageInstanceBuilder;
import com.me.opstor.stubs.FS840ArrayStandIn;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IBMFS840ApiUtilTest {
	
	/**
	 * A relative path, resolved against the working directory, so the tests must run from the
	 * folder that holds stubs.
	 */
	private static final String SAMPLE = "stubs/fs840-sample.json";
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private HttpServer array;
	
	@After
	public void stopArray() {
		// A delay of 0 makes stop close the server at once, without waiting for exchanges still
		// running.
		array.stop(0);
	}
	
	// Starts the array stand-in on a free port and fills a builder for it, as the host does
	private StorageInstanceBuilder startArray(String dataFile, String password) throws Exception {
		array = FS840ArrayStandIn.start(0, "admin", "passw0rd", dataFile);
		StorageInstanceBuilder builder = new StorageInstanceBuilder();
		// Port 0 lets the system pick a free port, so the real port is read back from the server's
		// address.
		builder.url = "http://127.0.0.1:" + array.getAddress().getPort();
		builder.ipAddress = "127.0.0.1";
		builder.moDisplayName = "fs840";
		builder.timeout = 5000;
		builder.deviceProps = new Properties();
		builder.deviceProps.setProperty("username", "admin");
		builder.deviceProps.setProperty("password", password);
		return builder;
	}
	
	// The sample data with one change, in a file of the test's own
	private String sampleWith(Consumer<JSONObject> change) throws Exception {
		JSONObject data = new JSONObject(Files.readString(Paths.get(SAMPLE)));
		change.accept(data);
		// newFile gives a fresh, empty, uniquely named file, which the TemporaryFolder rule
		// deletes after the test.
		Path file = folder.newFile().toPath();
		Files.writeString(file, data.toString());
		return file.toString();
	}
	
	@Test
	public void connectTakesNewestVersionAndKeepsToken() throws Exception {
		StorageInstanceBuilder builder = startArray(SAMPLE, "passw0rd");
		new IBMFS840ApiUtil(builder);
		// Expects the chosen version with a leading slash, as the later "/1.2/system" request
		// shows.
		assertEquals("/1.2", builder.urlPrefix);
		assertNotNull(builder.sessionToken);
		Properties headers = new Properties();
		headers.setProperty("X-Auth-Token", builder.sessionToken);
		assertNotNull(StorageAPIUtil.getInstance().sendGET(builder.url + "/1.2/system", headers, 5000));
	}
	
	@Test
	public void connectFallsBackToFirstVersionWhenProbeFails() throws Exception {
		// Only "1.0" and "v2" are served, and "v2" is not purely numeric. The test expects the
		// first entry, "/1.0", to be used and a token still to be obtained.
		StorageInstanceBuilder builder = startArray(sampleWith(data -> data.put("versions", List.of("1.0", "v2"))), "passw0rd");
		new IBMFS840ApiUtil(builder);
		assertEquals("/1.0", builder.urlPrefix);
		assertNotNull(builder.sessionToken);
	}
	
	@Test
	public void connectWithWrongPasswordLeavesNoTokenAndModelsNothing() throws Exception {
		StorageInstanceBuilder builder = startArray(SAMPLE, "wrong");
		// modelRaid is still called after the refused login, and it is expected to return an empty
		// model rather than throw.
		StorageObject object = new IBMFS840ApiUtil(builder).modelRaid();
		assertNull(builder.sessionToken);
		assertTrue(object.raidInfo.isEmpty());
	}
	
	@Test
	public void modelRaidReadsEveryPart() throws Exception {
		StorageObject object = new IBMFS840ApiUtil(startArray(SAMPLE, "passw0rd")).modelRaid();
		
		// The raid entry is expected under "fs840", the value startArray gives moDisplayName;
		// moName is left null there.
		StorageObject.RaidInfoObject raid = object.raidInfo.get("fs840");
		assertEquals("IBM", raid.vendor);
		assertEquals("11544872091648", raid.rawCapacity);
		assertEquals("7146825580544", raid.usedCapacity);
		assertEquals("raid5", raid.raidLevel);
		assertEquals("online", raid.additionalData.get("status"));
		assertEquals("4", raid.noOfDrives);
		assertEquals("1.6.1.2", raid.version);
		assertEquals("FC", raid.systemInterface);
		
		// List.copyOf of the keySet keeps the map's insertion order, so this also checks the order
		// in which disks were added.
		assertEquals(List.of("0", "1", "2", "3"), List.copyOf(object.disks.keySet()));
		assertEquals("Disk 0", object.disks.get("0").name);
		assertEquals("online", object.disks.get("0").onlineStatus);
		assertEquals("spare", object.disks.get("2").onlineStatus);
		assertEquals("failed", object.disks.get("3").onlineStatus);
		assertEquals("offline", object.disks.get("3").healthStatus);
		assertEquals("6", object.disks.get("3").additionalData.get("slotId"));
		
		assertEquals("192.0.2.11", object.nodes.get("01-1").ipAddress);
		assertEquals("2001:db8::12", object.nodes.get("01-2").ipAddress);
		assertEquals("no", object.nodes.get("01-2").additionalData.get("config_node"));
		
		// These are the codes that PortObject documents: 4 for fc, 6 for fcoe and null for any
		// other type.
		assertEquals(Long.valueOf(4), object.ports.get("1").type);
		assertEquals(Long.valueOf(6), object.ports.get("2").type);
		assertNull(object.ports.get("3").type);
		assertEquals("500507605E8C1A01", object.ports.get("1").wwn);
		assertEquals("127.0.0.1", object.ports.get("1").parentName);
		
		assertEquals("vol_logs", object.volumes.get("6005076801A1000000000000000000A1").name);
		
		StorageObject.HostObject host = object.hosts.get("1");
		assertEquals("esx02", host.name);
		assertEquals("vol_logs", host.parentName);
		assertEquals("6005076801A1000000000000000000A1", host.parentId);
		assertEquals("degraded", host.connectionStatus);
		assertEquals("io_grp0", host.additionalData.get("IO_group_name"));
		assertNull(object.hosts.get("2").connectionStatus);
		
		// The key order is checked as well as the key set; "5" is not among the expected keys.
		assertEquals(List.of("1", "2", "3", "4", "6", "7"), List.copyOf(object.hardware.keySet()));
		assertEquals("Fan 2", object.hardware.get("2").name);
		assertEquals("no", object.hardware.get("2").status);
		assertEquals("Power Supply unit 3", object.hardware.get("3").name);
		assertEquals("87", object.hardware.get("7").currentValue);
		assertEquals("charging", object.hardware.get("7").additionalData.get("charging_status"));
	}
	
	@Test
	public void modelRaidCollectsBatteriesWhenHwhealthFails() throws Exception {
		String dataFile = sampleWith(data -> data.getJSONObject("endpoints").remove("system/hwhealth"));
		StorageObject object = new IBMFS840ApiUtil(startArray(dataFile, "passw0rd")).modelRaid();
		assertFalse(object.hardware.containsKey("1"));
		assertEquals("Battery 6", object.hardware.get("6").name);
	}
}
