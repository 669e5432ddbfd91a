package com.telsavio.performanceautomation.utils;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lazily created singleton that caches key/value pairs read from Secrets Manager secrets.
 */
public class SecretManagerUtils {
	private static SecretManagerUtils secretManagerUtils=null;
	private static ConcurrentHashMap<String, String> secrets;

	private SecretManagerUtils() {
		
	}
	
	public static synchronized SecretManagerUtils getInstance(){
		if(secretManagerUtils==null) {
			secretManagerUtils = new SecretManagerUtils();
		}
		 // Every getInstance call replaces the cache with an empty map, so earlier lookups are
		 // fetched again.
		 secrets = new ConcurrentHashMap<String, String>();
		return secretManagerUtils;
	}

	/**
	 * Input is "secretName|key", for example "app-secrets|DB_PASSWORD". The cache is keyed by the
	 * whole "secretName|key".
	 */
	public synchronized String getSecretValue(String secretNameAndKey) throws Exception {

		// The pipe is escaped because split takes a regex. No pipe or more than one pipe is
		// rejected.
		String[] secretDetails = secretNameAndKey.trim().split("\\|");

		if (secretDetails.length != 2) {
			throw new Exception(
					"Invalid secret name and secret key. Secret name and secret key should be seperated with '|'. current secret details "
							+ secretNameAndKey);
		}
		String cached = secrets.get(secretDetails[0] + "|" + secretDetails[1]);
		if (cached != null) {
			return cached;
		}

		String secretsJson = getSecret(secretDetails[0]);

		if (secretsJson ==null) {
			throw new Exception("Unable to get the secret value from secret name = " + secretDetails[0]);
		}
		
		Type type = new TypeToken<Map<String, String>>() {
		}.getType();
		Gson gson = new Gson();
		Map<String, String> newSecrets = gson.fromJson(secretsJson, type);
		// Every key of the secret is cached, not just the requested one. The answer comes from the
		// secret just fetched, as getInstance() may replace the shared cache meanwhile.
		newSecrets.forEach((key, value) -> secrets.put(secretDetails[0] + "|" + key, value));

		if (newSecrets.containsKey(secretDetails[1])) {
			return newSecrets.get(secretDetails[1]);
		}

		throw new Exception("Unable to get the secret value from secret name = " + secretDetails[0] + " & secret key= "
				+ secretDetails[1]);
	}

	/**
	 * Returns null on any failure, which getSecretValue turns into an exception.
	 */
	private synchronized String getSecret(String secretName) {
		try {
			// region from REGION_CODE env variable, then system property, then the current region
			String region = System.getenv("REGION_CODE");
			if (region == null) {
				region = System.getProperty("REGION_CODE");
			}
			if (region == null) {
				region = Regions.getCurrentRegion().getName();
			}
			System.out.println("Secret manager region " + region);
			// The secretsmanager.endpoint property points the client at another endpoint, e.g. a
			// local stand-in; unset, the region's own endpoint is used.
			String endpoint = System.getProperty("secretsmanager.endpoint");
			AWSSecretsManager client = endpoint == null
					? AWSSecretsManagerClientBuilder.standard().withRegion(region).build()
					: AWSSecretsManagerClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(endpoint, region)).build();

			GetSecretValueRequest getSecretValueRequest = new GetSecretValueRequest().withSecretId(secretName);
			return client.getSecretValue(getSecretValueRequest).getSecretString();
		}  catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return null;
	}

}
