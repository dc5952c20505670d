/*
 * Loads the settings resource once, on the first getInstance() call, and keeps its six values as
 * strings from then on.
 */
package com.valbevan.vssmobile.s3;

import java.io.InputStream;
import java.util.Properties;

// The cloud's settings (AwsCredentials.properties beside this class)
public class PropertyLoader {
	private static PropertyLoader instance = null;

	private String accessKey;
	private String secretKey;
	private String tableName;
	private String bucketName;
	private String dynamoDBEndpoint;
	private String s3Endpoint;

	/**
	 * Synchronized, so concurrent first calls still create a single loader.
	 */
	public static synchronized PropertyLoader getInstance() {
		if (instance == null) {
			instance = new PropertyLoader();
		}
		return instance;
	}

	private PropertyLoader() {
		Properties properties = new Properties();
		try {
			// Resolved relative to this class's package. If the resource is missing or unreadable,
			// the exception is only printed and every value stays null.
			InputStream stream = getClass().getResourceAsStream("AwsCredentials.properties");
			properties.load(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// getProperty also gives null for any key absent from the file.
		accessKey = properties.getProperty("ACCESS_KEY_ID");
		secretKey = properties.getProperty("SECRET_KEY");
		tableName = properties.getProperty("TABLE_NAME");
		bucketName = properties.getProperty("BUCKET_NAME");
		dynamoDBEndpoint = properties.getProperty("DYNAMODB_ENDPOINT");
		s3Endpoint = properties.getProperty("S3_ENDPOINT");
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getTableName() {
		return tableName;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getDynamoDBEndpoint() {
		return dynamoDBEndpoint;
	}

	public String getS3Endpoint() {
		return s3Endpoint;
	}
}
