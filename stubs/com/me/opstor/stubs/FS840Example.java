/*
 * Example that does the host program's part, which is not here: it fills a StorageInstanceBuilder
 * for one array, connects with IBMFS840ApiUtil and prints the model that modelRaid() returns.
 * Usage: FS840Example <array URL> <username> <password>
 */
package com.me.opstor.stubs;

import com.me.opstor.constants.StorageInstanceBuilder;
import com.me.opstor.utils.storageapi.IBMFS840ApiUtil;
import com.me.opstor.utils.storageapi.StorageObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

public class FS840Example {
	
	public static void main(String[] args) throws Exception {
		StorageInstanceBuilder builder = new StorageInstanceBuilder();
		builder.url = args[0];
		builder.deviceProps = new Properties();
		builder.deviceProps.setProperty("username", args[1]);
		builder.deviceProps.setProperty("password", args[2]);
		builder.timeout = 10000;
		builder.ipAddress = new URL(args[0]).getHost();
		builder.moName = builder.ipAddress;
		builder.moDisplayName = builder.ipAddress;
		
		IBMFS840ApiUtil apiUtil = new IBMFS840ApiUtil(builder);
		System.out.println("API prefix: " + builder.urlPrefix);
		if (builder.sessionToken == null) {
			System.out.println("No session token obtained");
			return;
		}
		System.out.println("Session token obtained");
		
		StorageObject object = apiUtil.modelRaid();
		print("Raid", object.raidInfo);
		print("Disk", object.disks);
		print("Node", object.nodes);
		print("Port", object.ports);
		print("Volume", object.volumes);
		print("Host", object.hosts);
		print("Hardware", object.hardware);
	}
	
	private static void print(String kind, Map<String, ?> entries) throws IllegalAccessException {
		for (Map.Entry<String, ?> entry : entries.entrySet()) {
			StringBuilder line = new StringBuilder(kind + " " + entry.getKey() + ":");
			for (Field field : entry.getValue().getClass().getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					line.append(' ').append(field.getName()).append('=').append(field.get(entry.getValue()));
				}
			}
			System.out.println(line);
		}
	}
}
