/*
 * Builds one DynamoDB client and one S3 client on first request from PropertyLoader's keys and
 * endpoints, and returns the same objects until clearClients() drops both. All three public
 * methods lock the manager, so two threads never build two clients at once.
 */
package com.valbevan.vssmobile.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

// Creates the DynamoDB and S3 clients on first use; clearClients() makes the next call create them anew
public class AmazonClientManager {
	private AmazonDynamoDBClient ddbClient = null;
	private AmazonS3Client s3Client = null;

	public synchronized AmazonDynamoDBClient ddb() {
		if (ddbClient == null) {
			PropertyLoader properties = PropertyLoader.getInstance();
			ddbClient = new AmazonDynamoDBClient(credentials());
			ddbClient.setEndpoint(properties.getDynamoDBEndpoint());
		}
		return ddbClient;
	}

	public synchronized AmazonS3Client s3() {
		if (s3Client == null) {
			PropertyLoader properties = PropertyLoader.getInstance();
			// S3 requests are signed with the V4 signer and, below, addressed path-style, with the
			// bucket in the path.
			s3Client = new AmazonS3Client(credentials(), new ClientConfiguration().withSignerOverride("AWSS3V4SignerType"));
			s3Client.setEndpoint(properties.getS3Endpoint());
			s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
		}
		return s3Client;
	}

	public synchronized void clearClients() {
		ddbClient = null;
		s3Client = null;
	}

	private BasicAWSCredentials credentials() {
		PropertyLoader properties = PropertyLoader.getInstance();
		return new BasicAWSCredentials(properties.getAccessKey(), properties.getSecretKey());
	}
}
