/*
 * Holds the model of one array as seven maps, one per kind of component. Each map keeps insertion
 * order and is keyed by the string the caller passes when adding. For each kind, a getX method
 * only makes a fresh empty object and the matching addX stores it, so the caller fills the public
 * fields in between. Adding under a key that is already used replaces the earlier object but keeps
 * that key's first position in the order. The nested classes are plain holders whose fields stay
 * null until someone sets them.
 */
package com.me.opstor.utils.storageapi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The model of one array that modelRaid() builds. Each kind of entry is kept in insertion order
 * under the key it was added with.
 */
public class StorageObject {
	
	public final Map<String, RaidInfoObject> raidInfo = new LinkedHashMap<>();
	public final Map<String, DiskObject> disks = new LinkedHashMap<>();
	public final Map<String, NodeObject> nodes = new LinkedHashMap<>();
	public final Map<String, PortObject> ports = new LinkedHashMap<>();
	public final Map<String, VolumeObject> volumes = new LinkedHashMap<>();
	public final Map<String, HostObject> hosts = new LinkedHashMap<>();
	public final Map<String, HardwareObject> hardware = new LinkedHashMap<>();
	
	public RaidInfoObject getRaidInfoObject() {
		return new RaidInfoObject();
	}
	
	public void addRaidInfoObject(String key, RaidInfoObject raid) {
		raidInfo.put(key, raid);
	}
	
	public DiskObject getDiskObject() {
		return new DiskObject();
	}
	
	public void addDiskObject(String key, DiskObject disk) {
		disks.put(key, disk);
	}
	
	public NodeObject getNodeObject() {
		return new NodeObject();
	}
	
	public void addNodeObject(String key, NodeObject node) {
		nodes.put(key, node);
	}
	
	public PortObject getPortObject() {
		return new PortObject();
	}
	
	public void addPortObject(String key, PortObject port) {
		ports.put(key, port);
	}
	
	public VolumeObject getVolumeObject() {
		return new VolumeObject();
	}
	
	public void addVolumeObject(String key, VolumeObject volume) {
		volumes.put(key, volume);
	}
	
	public HostObject getHostDetailsobj() {
		return new HostObject();
	}
	
	public void addHostDetails(String key, HostObject host) {
		hosts.put(key, host);
	}
	
	public HardwareObject getHardwareObject() {
		return new HardwareObject();
	}
	
	public void addHardwareObject(String key, HardwareObject item) {
		hardware.put(key, item);
	}
	
	/**
	 * Capacities, counts and versions are all kept as text, such as "11544872091648", not as
	 * numbers.
	 */
	public static class RaidInfoObject {
		public String manufacturer;
		public String vendor;
		public String moName;
		public String name;
		public String configuredCapacity;
		public String rawCapacity;
		public String freeCapacity;
		public String usedCapacity;
		public String raidLevel;
		public String noOfDrives;
		public String version;
		public String systemInterface;
		/**
		 * This map is not created here, so it stays null unless the filler assigns one; fields
		 * without a member of their own go into it.
		 */
		public Map<String, String> additionalData;
	}
	
	public static class DiskObject {
		// The disk states: [0] a disk in use, [1] failed, [2] spare
		public static final String[] diskOnlineStatus = {"online", "failed", "spare"};
		public String id;
		public String name;
		public String rawCapacity;
		public String healthStatus;
		/**
		 * A disk whose state is never set reads as "online"; only the failed and spare cases need
		 * another entry of diskOnlineStatus.
		 */
		public String onlineStatus = diskOnlineStatus[0];
		public Map<String, String> additionalData;
	}
	
	public static class NodeObject {
		public String id;
		public String name;
		public String ipAddress;
		public Map<String, String> additionalData;
	}
	
	public static class PortObject {
		public String id;
		public String name;
		public String speed;
		public String wwn;
		public String status;
		// 4 for fc, 6 for fcoe, null for any other port type
		public Long type;
		public String parentName;
	}
	
	public static class VolumeObject {
		public String id;
		public String name;
		public String status;
		public String totalCapacity;
	}
	
	public static class HostObject {
		public String id;
		public String name;
		public String parentName;
		public String parentId;
		/**
		 * Unlike the other fields, this is a primitive int, so it reads 0 rather than null when
		 * never set.
		 */
		public int parentComponentType;
		public String connectionStatus;
		public Map<String, String> additionalData;
	}
	
	public static class HardwareObject {
		public String id;
		public String name;
		public String status;
		/**
		 * Boxed, so an unset type reads as null rather than 0.
		 */
		public Long hardwareType;
		public String currentValue;
		public Map<String, String> additionalData;
	}
}
