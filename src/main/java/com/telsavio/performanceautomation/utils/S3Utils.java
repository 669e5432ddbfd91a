package com.telsavio.performanceautomation.utils;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * The bucket comes from the s3bucket_name property and the region is fixed to us-east-1 (or the
 * s3endpoint property names the endpoint). Each call builds a new client and shuts it down.
 */
public class S3Utils {

	/**
	 * With the s3endpoint property set (e.g. http://127.0.0.1:9090), the client talks to that
	 * endpoint with path-style access; unset, to AWS in us-east-1.
	 */
	private static AmazonS3 buildClient() {
		String endpoint = System.getProperty("s3endpoint");
		if (endpoint == null) {
			return AmazonS3ClientBuilder.standard().withRegion(Regions.US_EAST_1).build();
		}
		return AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, Regions.US_EAST_1.getName())).build();
	}

	/**
	 * S3 has no real folders. A zero-length object whose key ends in "/" is shown as one.
	 */
	public static void createFolder(String folderName) {
		System.out.println("Folder Name: "+folderName);
		System.out.println(System.getProperty("s3bucket_name"));
		AmazonS3 s3client = buildClient();
		// create meta-data for your folder and set content-length to 0
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(0);
		// create empty content
		InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
		// create a PutObjectRequest passing the folder name suffixed by /
		PutObjectRequest putObjectRequest = new PutObjectRequest(System.getProperty("s3bucket_name"), folderName
				+ "/", emptyContent, metadata);
		// send request to S3 to create folder
		s3client.putObject(putObjectRequest);
		s3client.shutdown();
	}

	/**
	 * Uploads the given file into the given folder of the configured bucket.
	 */
	public synchronized static boolean uploadFileToS3(String folderName, String fileToUpload) {
		// Reports failure as false instead of throwing. The key is folderName/fileName.
		// Synchronized, so only one upload runs at a time across threads.
		try {
			System.out.println("Folder Name: "+folderName);
			System.out.println("Bucket Name: "+System.getProperty("s3bucket_name"));
			System.out.println("File to upload: "+fileToUpload);

			File file = new File(fileToUpload);
			AmazonS3 s3Client = buildClient();
			s3Client.putObject(
					new PutObjectRequest(System.getProperty("s3bucket_name"), folderName + "/" + file.getName(), file));
			s3Client.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Expects "bucket/key". The local copy goes to TestData under the last path segment and is
	 * reused whenever that file exists. Any failure surfaces as a generic Exception naming the
	 * location, and a partly written local copy is deleted.
	 */
	public String downloadFileFromS3(String fileLocation) throws Exception {
		String localFileLocation = null;
		S3Object fullObject = null;

		try {

			// location is given as bucket/key, e.g. bucket-name/folder/file.data
			String[] s3FileLocation = fileLocation.split("/");

			localFileLocation = System.getProperty("user.dir") + File.separator + "TestData" + File.separator
					+ s3FileLocation[s3FileLocation.length - 1];
			File localFile = new File(localFileLocation);
			if (localFile.exists()) {
				System.out.println("File already exists. Skipping downlaod :)");
				return localFileLocation;
			}

			AmazonS3 s3client = buildClient();
			System.out.println("Downloading an object");
			fullObject = s3client.getObject(
					new GetObjectRequest(s3FileLocation[0], fileLocation.replace(s3FileLocation[0] + "/", "")));
			System.out.println("Content-Type: " + fullObject.getObjectMetadata().getContentType());
			S3ObjectInputStream inputStream = fullObject.getObjectContent();
			FileUtils.copyInputStreamToFile(inputStream, localFile);
			s3client.shutdown();
		} catch (Exception e) {
			if (localFileLocation != null) {
				FileUtils.deleteQuietly(new File(localFileLocation));
			}
			throw new Exception("Unable to download file from the locaction " + fileLocation);
		} finally {
			if (fullObject != null) {
				fullObject.close();
			}
		}
		return localFileLocation;
	}

}
