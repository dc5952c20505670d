// Starts the alarm events' cloud stand-in (stubs/cloud.js: dynalite and s3rver from the npm registry,
// installed with `npm ci --prefix stubs`) for the JVM it runs in, and stores what a device would upload:
// an alarm event row and its picture.
package com.valbevan.vssmobile.stubs;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.valbevan.vssmobile.s3.AmazonClientManager;
import com.valbevan.vssmobile.s3.PropertyLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class CloudStandIn {
	private static Process process;

	public static synchronized void start() throws Exception {
		if (process != null && process.isAlive()) {
			return;
		}
		File stubs = new File("stubs").exists() ? new File("stubs") : new File("../stubs");
		process = new ProcessBuilder("node", "cloud.js").directory(stubs).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String line;
		while ((line = out.readLine()) != null && !line.equals("ready")) {
			System.out.println("cloud.js: " + line);
		}
		if (line == null) {
			throw new IllegalStateException("stubs/cloud.js did not start (is `npm ci --prefix stubs` done?)");
		}
		final Process started = process;
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				started.destroy();
			}
		});
	}

	// one row of the events table as a device writes it; alarmtime is UTC "yyyy-MM-dd HH:mm:ss"
	public static void putEvent(AmazonClientManager clients, String devicesn, int channel, int alarmtype, String alarmtime,
			int medianum, String alarmdata) {
		Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
		item.put("devicesn", new AttributeValue().withS(devicesn));
		item.put("alarmtime", new AttributeValue().withS(alarmtime));
		item.put("mediakey", new AttributeValue().withS(devicesn + "_" + channel + "_" + alarmtype + "_" + alarmtime));
		item.put("expiretime", new AttributeValue().withS("2099-01-01 00:00:00"));
		item.put("mediaext", new AttributeValue().withS(".png"));
		item.put("alarmdata", new AttributeValue().withS(alarmdata));
		item.put("status", new AttributeValue().withN("0"));
		item.put("alarmtype", new AttributeValue().withN(String.valueOf(alarmtype)));
		item.put("alarmlevel", new AttributeValue().withN("1"));
		item.put("medianum", new AttributeValue().withN(String.valueOf(medianum)));
		item.put("channel", new AttributeValue().withN(String.valueOf(channel)));
		clients.ddb().putItem(PropertyLoader.getInstance().getTableName(), item);
	}

	// a picture in the media bucket, as a device uploads it
	public static void putPicture(AmazonClientManager clients, String key, byte[] png) {
		AmazonS3Client s3 = clients.s3();
		s3.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true).disableChunkedEncoding());
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(png.length);
		s3.putObject(PropertyLoader.getInstance().getBucketName(), key, new ByteArrayInputStream(png), metadata);
		s3.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
	}
}
