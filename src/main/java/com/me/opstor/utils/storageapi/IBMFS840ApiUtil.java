/*
 * Collects a storage array's inventory over its REST interface and fills one StorageObject with
 * RAID, disk, node, port, volume, host and hardware entries. The constructor chooses the API
 * version path and logs in, writing urlPrefix and sessionToken onto the shared builder. Every
 * later request URL is built from builder.url plus that prefix and carries that token, so
 * modelRaid only works after construction. modelRaid sends the header to each collector in a fixed
 * order; the collectors parse JSON into maps and lists. Each collector that sends a request
 * catches and logs its own exceptions, so a failing endpoint leaves only its part unfilled and
 * later collectors still run.
 */
package com.me.opstor.utils.storageapi;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.me.opstor.common.SANLogger;
import com.me.opstor.constants.StorageInstanceBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class IBMFS840ApiUtil {
	
	private final SANLogger out = new SANLogger(IBMFS840ApiUtil.class.getName());
	
	/**
	 * Shared state: supplies url, timeout, deviceProps, moName, moDisplayName and ipAddress, and
	 * receives urlPrefix and sessionToken from getSessionToken.
	 */
	public StorageInstanceBuilder builder = null;
	private StorageAPIUtil util = null;
	private APIUtil apiUtil = null;


	/**
	 * Login happens here, and getSessionToken swallows its own errors, so construction can succeed
	 * with no token set.
	 */
	public IBMFS840ApiUtil(StorageInstanceBuilder builder) throws Exception {
		this.builder = builder;
		this.util = StorageAPIUtil.getInstance();
		this.apiUtil = APIUtil.getInstance();
		getSessionToken();
	}

	/**
	 * Version discovery and login are in separate try blocks, so a failed version query still lets
	 * login proceed against the default prefix.
	 */
	private void getSessionToken() {
		
		// Use the newest API version reported by the device, falling back to /1.0
		builder.urlPrefix = "/1.0";	
		List versionList = null;
		String latestVersion = null;
		String apiVersionResponse;
		try   {
			// The root path is parsed as a JSON array of version strings; a JSON object or other
			// body throws and is logged.
			apiVersionResponse = util.sendGET(builder.url+ "/", null, builder.timeout);
			if (apiVersionResponse != null && !apiVersionResponse.isEmpty()) {
				JSONArray resultArray = new JSONArray(apiVersionResponse);
				versionList = apiUtil.JSONArrayToList(resultArray);
				if (versionList != null && !versionList.isEmpty()) {
					latestVersion = util.getStringFromList(versionList, 0);
					// Reduces the list pairwise, keeping whatever getLatestVersion returns for the
					// running winner and the next entry, so every entry is compared once.
					for (int i = 1; i < versionList.size(); i++) {
						String version = util.getStringFromList(versionList, i);
						latestVersion = util.getLatestVersion(latestVersion, version);
					}
					// A null or empty winner keeps the prefix already set instead of producing a
					// bare "/".
					builder.urlPrefix = (latestVersion != null && !latestVersion.isEmpty()) ? "/" + latestVersion : builder.urlPrefix;			
				}
			}
		}
		catch(Exception ex) {
			// Logged only, not rethrown, so control falls through to the login step.
			out.throwing(ex);
		}
	
		try {
			Properties requestHeader = new Properties();
			// Credentials come from deviceProps keys "username" and "password".
			requestHeader.setProperty("X-Auth-Username", builder.deviceProps.getProperty("username"));
			requestHeader.setProperty("X-Auth-Password", builder.deviceProps.getProperty("password"));
			requestHeader.setProperty("Content-Type", "application/json");
			// Credentials go in request headers on a GET. Any later request without the returned
			// token carries no X-Auth-Token.
			String authResponse = util.sendGET(builder.url + builder.urlPrefix + "/auth", requestHeader, builder.timeout);
			if (authResponse != null && !authResponse.isEmpty()) {
				Map tokenMap = apiUtil.JSONObjectToMap(new JSONObject(authResponse));
				// The token is read from the "token" field of the JSON object; an empty auth
				// response leaves sessionToken unchanged.
				builder.sessionToken = util.getStringFromMap(tokenMap, "token");
			}
		}
		catch(Exception ex) {
			out.throwing(ex);
		}
	}
	
	/**
	 * Builds one header set and shares it with every collector, then returns the object even if
	 * some or all requests failed.
	 */
	public StorageObject modelRaid() {
		
		StorageObject object =  new StorageObject();
		Properties requestHeader = new Properties();
		// Without a token the header is omitted, not sent empty, so requests go out
		// unauthenticated.
		if (builder.sessionToken != null) {
			requestHeader.setProperty("X-Auth-Token", builder.sessionToken);
		}
		requestHeader.setProperty("Content-Type", "application/json");
		// The RAID entry is only registered with the object inside getArrayDetails, and
		// getSystemDetails later fills more fields on this same reference.
		StorageObject.RaidInfoObject raid =  object.getRaidInfoObject();
		
		getArrayDetails(object,raid,requestHeader);
		
		getSystemDetails(object,raid,requestHeader);
		
		getPortDetails(object,requestHeader);
		
		getVDiskDetails(object,requestHeader);
		
		getHostVDiskRelationDetails(object,requestHeader);
		
		// Also collects batteries, since getHardwareDetails calls getBatteryDetails at its end.
		getHardwareDetails(object,requestHeader);
		
		return object;
	}
	
	private void getArrayDetails(StorageObject object, StorageObject.RaidInfoObject raid, Properties requestHeader) {
		
		String arrayDetails;
		Map arrayMap = null;
		try {
			arrayDetails = util.sendGET(builder.url+builder.urlPrefix+"/array/detail", requestHeader, builder.timeout);
			if (arrayDetails != null && !arrayDetails.isEmpty()) {
				arrayMap = apiUtil.JSONObjectToMap(new JSONObject(arrayDetails));
				
				// The RAID entry is registered under the display name as soon as the response is
				// non-empty, before any parsing that could fail.
				raid.manufacturer = "IBM";
				raid.vendor = "IBM";
				raid.moName = builder.moName;
				raid.name = builder.moDisplayName;
				object.addRaidInfoObject(raid.name, raid);
				if (arrayMap != null && !arrayMap.isEmpty()) {
					// Long.parseLong throws on a missing or non-numeric value; the catch then
					// skips every remaining field, including disk collection.
					long totalCapacity = Long.parseLong(util.getStringFromMap(arrayMap, "size"));
					long freeCapacity = Long.parseLong(util.getStringFromMap(arrayMap, "free_capacity"));
					raid.configuredCapacity = totalCapacity + "";
					raid.rawCapacity = totalCapacity + "";
					raid.freeCapacity = freeCapacity + "";
					// Used capacity is derived, e.g. size 1000 and free_capacity 400 give 600.
					raid.usedCapacity = (totalCapacity - freeCapacity) + "";
					raid.raidLevel = util.getStringFromMap(arrayMap, "raid_level");
					
					raid.additionalData = new HashMap();
					raid.additionalData.put("status", util.getStringFromMap(arrayMap, "status"));
					
					List diskList = util.getListFromMap(arrayMap, "members");
					// noOfDrives counts only member entries that parsed to non-empty maps.
					int diskCount = getDiskDetails(object,diskList);
					
					raid.noOfDrives = diskCount+"";
				}
			}
		}
		catch(Exception ex) {
			out.throwing(ex);
		}	
	}
	
	/**
	 * Turns each non-empty member map into a DiskObject keyed by its id and returns how many were
	 * made; null or empty lists return 0.
	 */
	private int getDiskDetails(StorageObject object, List diskList) {
		int diskCount = 0;
		if (diskList != null && !diskList.isEmpty()){
			for (int i = 0; i < diskList.size(); i++) {
				Map diskMap = util.getMapFromList(diskList, i);
				if (diskMap != null && !diskMap.isEmpty()) {
					diskCount++;
					StorageObject.DiskObject disk =  object.getDiskObject();
					disk.id = util.getStringFromMap(diskMap, "id");
					disk.name = "Disk " + disk.id;
					object.addDiskObject(disk.id, disk);
					disk.rawCapacity = util.getStringFromMap(diskMap, "size");
					disk.healthStatus = util.getStringFromMap(diskMap, "status");
					String onlineState = util.getStringFromMap(diskMap, "use");
					// Only "spare" and "failed" are mapped, to indexes 2 and 1 of
					// diskOnlineStatus; any other use value leaves onlineStatus as getDiskObject
					// created it.
					if ("spare".equals(onlineState)) {
						disk.onlineStatus = disk.diskOnlineStatus[2];
					}
					else if ("failed".equals(onlineState)) {
						disk.onlineStatus = disk.diskOnlineStatus[1];
					}
					disk.additionalData = new HashMap();
					disk.additionalData.put("slotId", util.getStringFromMap(diskMap, "slot_id"));
				}
				
			}
		}
		return diskCount;
	}
	
	private void getSystemDetails(StorageObject object, StorageObject.RaidInfoObject raid, Properties requestHeader)  {
		
		String systemDetails;
		Map systemMap = null;
		try {
			systemDetails = util.sendGET(builder.url+builder.urlPrefix+"/system", requestHeader, builder.timeout);
			if (systemDetails != null && !systemDetails.isEmpty()) {
				systemMap = apiUtil.JSONObjectToMap(new JSONObject(systemDetails));
				
				// Firmware version and interface type are written onto the RAID entry passed in
				// from modelRaid.
				raid.version = util.getStringFromMap(systemMap, "firmware_version");
				raid.systemInterface = util.getStringFromMap(systemMap, "interface_type");
				
				List nodeList = util.getListFromMap(systemMap, "nodes");
				// Nodes are built from the "nodes" list of the same response, not a separate
				// request.
				getNodeDetails(object,nodeList);
				
			}
		}catch(Exception ex) {
			out.throwing(ex);
		}
	}
	
	private void getNodeDetails(StorageObject object, List nodeList) {
		if (nodeList != null && !nodeList.isEmpty()) {
			for (int i = 0; i < nodeList.size(); i++) {
				 Map nodeMap = util.getMapFromList(nodeList, i);
				if (nodeMap != null && !nodeMap.isEmpty()) {
					StorageObject.NodeObject node =  object.getNodeObject();
					// The panel name serves as both id and display name, so it is the key in the
					// node collection.
					node.id = util.getStringFromMap(nodeMap, "panel_name");
					node.name = node.id;
					String ipAddress =  util.getStringFromMap(nodeMap, "service_IP_address");
					// The IPv4 service address is preferred; the IPv6 field is used only when it
					// is null or empty.
					ipAddress = (ipAddress != null && !ipAddress.isEmpty()) ? ipAddress : util.getStringFromMap(nodeMap, "service_IP_address_6");
					node.ipAddress = ipAddress;
					object.addNodeObject(node.id, node);
					node.additionalData = new HashMap();
					node.additionalData.put("config_node", util.getStringFromMap(nodeMap,"config_node"));
				}
			}
		}
	}
	
	private void getPortDetails(StorageObject object, Properties requestHeader) {
		
		String portResponse;
		List portList = null;
		Map portMap = null;
		
		try {
			portResponse = util.sendGET(builder.url+builder.urlPrefix+"/port", requestHeader, builder.timeout);
			if (portResponse != null && !portResponse.isEmpty()) {
				portList = apiUtil.JSONArrayToList(new JSONArray(portResponse));
				if (portList != null && !portList.isEmpty()) {
					for (int i = 0; i < portList.size(); i++) {
						 // Unlike the disk and node loops, entries are not checked for emptiness,
						 // so every array element yields a port.
						 portMap = util.getMapFromList(portList, i);
						 StorageObject.PortObject port = object.getPortObject();
						 port.id = util.getStringFromMap(portMap, "id");
						 object.addPortObject(port.id, port);
						 port.speed = util.getStringFromMap(portMap, "speed");
						 port.wwn = util.getStringFromMap(portMap, "wwpn");
						 port.status = util.getStringFromMap(portMap, "status");
						 String type = util.getStringFromMap(portMap, "fc_type");
						 // Matching is case-insensitive; a type other than fc or fcoe leaves
						 // port.type unset.
						 if ("fc".equalsIgnoreCase(type)) {
							 port.type = 4L;
						 }
						 else if ("fcoe".equalsIgnoreCase(type)) {
							 port.type = 6L;
						 }
						 port.name = "Port " + port.id;
						 // Ports are parented to the builder's IP address rather than the RAID
						 // name.
						 port.parentName = builder.ipAddress;
					}
				}
			}
		}
		catch(Exception ex) {
			out.throwing(ex);
		}
	}
	
	private void getVDiskDetails(StorageObject object, Properties requestHeader) {
		
		String vDiskResponse;
		List vDiskList = null;
		Map vDiskMap = null;
		
		try {
			vDiskResponse = util.sendGET(builder.url+builder.urlPrefix+"/vdisk", requestHeader, builder.timeout);
			if (vDiskResponse != null && !vDiskResponse.isEmpty()) {
				vDiskList = apiUtil.JSONArrayToList(new JSONArray(vDiskResponse));
				if (vDiskList != null && !vDiskList.isEmpty()) {
					for (int i = 0; i < vDiskList.size(); i++) {
						 vDiskMap = util.getMapFromList(vDiskList, i);
						 StorageObject.VolumeObject volume = object.getVolumeObject();
						 // Volumes are keyed by the "uid" field; host mappings later link back to
						 // them through vdisk_UID.
						 volume.id = util.getStringFromMap(vDiskMap, "uid");
						 object.addVolumeObject(volume.id, volume);
						 volume.name = util.getStringFromMap(vDiskMap, "name");
						 volume.status = util.getStringFromMap(vDiskMap, "status");
						 volume.totalCapacity = util.getStringFromMap(vDiskMap, "size");
					}
				}
			}
		}catch(Exception ex) {
			out.throwing(ex);
		}
	}
	
	private void getHostVDiskRelationDetails(StorageObject object, Properties requestHeader) {
		
		// Fetched first so each mapping row can look up its host's status; if this fails the map
		// is empty and statuses stay null.
		Map<String, Map<String,String>> hostListMap = getHostDetails(requestHeader);
		
		String hostResponse;
		List hostList = null;
		Map hostMap = null;
		
		try {
			hostResponse = util.sendGET(builder.url+builder.urlPrefix+"/hostvdiskmap", requestHeader, builder.timeout);
			if (hostResponse != null && !hostResponse.isEmpty()) {
				hostList = apiUtil.JSONArrayToList(new JSONArray(hostResponse));
				if (hostList != null && !hostList.isEmpty()) {
					for (int i = 0; i < hostList.size(); i++) {
						 hostMap = util.getMapFromList(hostList, i);
						 // One HostObject per mapping row, keyed by host id, so a host mapped to
						 // several vdisks passes the same key to addHostDetails more than once.
						 StorageObject.HostObject host = object.getHostDetailsobj();
						 host.name = util.getStringFromMap(hostMap, "name");
						 host.id = util.getStringFromMap(hostMap, "id");
						 object.addHostDetails(host.id, host);
						 host.parentName = util.getStringFromMap(hostMap, "vdisk_name");
						 host.parentId = util.getStringFromMap(hostMap, "vdisk_UID");
						 // The parent of a host entry is the mapped vdisk, identified by its name
						 // and UID.
						 host.parentComponentType = 9;
						 // getOrDefault with a fresh map makes an unknown host id yield a null
						 // status instead of a NullPointerException.
						 Map<String,String> hostIdMap = hostListMap.getOrDefault(host.id, new HashMap());
						 host.connectionStatus = hostIdMap.get("status");
						 host.additionalData = new HashMap();
						 host.additionalData.put("IO_group_name", util.getStringFromMap(hostMap, "IO_group_name"));
					}
				}
			}
		}catch(Exception ex) {
			out.throwing(ex);
		}
	}
	
	/**
	 * Returns host id to a map of name and status, never null; on a failure it returns whatever
	 * was collected before the exception.
	 */
	private Map<String, Map<String, String>> getHostDetails(Properties requestHeader){
		
		String hostResponse;
		List hostList = null;
		Map hostMap = null;
		Map<String, Map<String,String>> hostListMap = new HashMap();
		
		try {
			hostResponse = util.sendGET(builder.url+builder.urlPrefix+"/host", requestHeader, builder.timeout);
			if (hostResponse != null && !hostResponse.isEmpty()) {
				hostList = apiUtil.JSONArrayToList(new JSONArray(hostResponse));
				if (hostList != null && !hostList.isEmpty()) {
					for (int i = 0; i < hostList.size(); i++) {
						 hostMap = util.getMapFromList(hostList, i);
						 String id = util.getStringFromMap(hostMap, "id");
						 // A repeated id reuses its existing entry, so later rows overwrite name
						 // and status.
						 Map<String,String>  hostIdMap = hostListMap.getOrDefault(id, new HashMap());
						 hostIdMap.put("name", util.getStringFromMap(hostMap, "name"));
						 hostIdMap.put("status", util.getStringFromMap(hostMap, "status"));
						 hostListMap.put(id, hostIdMap);
					}
				}
			}
		}catch(Exception ex) {
			out.throwing(ex);
		}
		return hostListMap;
	}
	
	private void getHardwareDetails(StorageObject object, Properties requestHeader) {
		
		String hardwareDetails;
		Map hardwareListMap = null;
		List hardwareList = null;
		Map hardwareMap = null;
		
		try {
			hardwareDetails = util.sendGET(builder.url+builder.urlPrefix+"/system/hwhealth", requestHeader, builder.timeout);
			if (hardwareDetails != null && !hardwareDetails.isEmpty()) {
				hardwareListMap = apiUtil.JSONObjectToMap(new JSONObject(hardwareDetails));
				if (hardwareListMap != null && !hardwareListMap.isEmpty()) {
					// The health response is a JSON object whose "items" list holds one entry per
					// component.
					hardwareList = util.getListFromMap(hardwareListMap, "items");
					if (hardwareList != null && !hardwareList.isEmpty()) {
						for (int i = 0; i < hardwareList.size(); i++) {
							hardwareMap = util.getMapFromList(hardwareList, i);
							String component = util.getStringFromMap(hardwareMap, "component");
							String id = util.getStringFromMap(hardwareMap, "id");
							// The component's "pass" field is stored directly as its status.
							String pass = util.getStringFromMap(hardwareMap, "pass");
							// Only fan and psu components become hardware entries; all other
							// components are skipped.
							if ("fan".equalsIgnoreCase(component)) {
								StorageObject.HardwareObject hardware = object.getHardwareObject();
								hardware.id = id;
								hardware.name = "Fan " + id;
								hardware.status = pass;
								hardware.hardwareType = 2L; 
								object.addHardwareObject(id, hardware);
							}
							else if("psu".equalsIgnoreCase(component)) {
								StorageObject.HardwareObject hardware = object.getHardwareObject();
								hardware.id = id;
								hardware.name = "Power Supply unit " + id;
								hardware.status = pass;
								hardware.hardwareType = 3L; 
								object.addHardwareObject(id, hardware);
							}
						}
					}
				}
			}
		}
		catch(Exception ex) {
			out.throwing(ex);
		}
		// Outside the try block, so batteries are still collected when the health request fails.
		getBatteryDetails(object,requestHeader);
	}
	
	private void getBatteryDetails(StorageObject object, Properties requestHeader) {
		
		String batteryResponse;
		List batteryList = null;
		Map batteryMap = null;
		
		try {
			batteryResponse = util.sendGET(builder.url+builder.urlPrefix+"/battery", requestHeader, builder.timeout);
			if (batteryResponse != null && !batteryResponse.isEmpty()) {
				batteryList = apiUtil.JSONArrayToList(new JSONArray(batteryResponse));
				if (batteryList != null && !batteryList.isEmpty()) {
					for (int i = 0; i < batteryList.size(); i++) {
						 batteryMap = util.getMapFromList(batteryList, i);
						 StorageObject.HardwareObject hardware = object.getHardwareObject();
						 // Battery ids go into the same hardware collection as fan and power
						 // supply ids.
						 hardware.id = util.getStringFromMap(batteryMap, "battery_id");
						 hardware.name = "Battery "+ hardware.id;
						 hardware.status = util.getStringFromMap(batteryMap, "status");
						 hardware.hardwareType = 5L;
						 // The charge percentage becomes the entry's current value, and charging
						 // status is kept in additionalData.
						 hardware.currentValue = util.getStringFromMap(batteryMap, "percent_charged");
						 object.addHardwareObject(hardware.id, hardware);
						 hardware.additionalData = new HashMap();
						 hardware.additionalData.put("charging_status", util.getStringFromMap(batteryMap, "charging_status"));
					}
				}
			}
		}
		catch(Exception ex) {
			out.throwing(ex);
		}
	}
}
