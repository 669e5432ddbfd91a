package com.telsavio.performanceautomation.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.secretsmanager.model.PutSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.SecretsManagerException;

/**
 * Writes a changed key back into an existing Secrets Manager secret.
 */
public class UpdateSecret {
	
	/**
	 * Sets GIT_TOKEN to the second argument in the secret named by the first; region, credentials
	 * and endpoint come from the SDK's default settings (aws.region, aws.accessKeyId,
	 * aws.endpointUrl, ...).
	 */
	public static void main(String[] args) throws JsonMappingException, AwsServiceException, JsonProcessingException, SdkClientException {
		updateMySecret(SecretsManagerClient.create(), args[0], args[1]);
	}

	/**
	 * Reads the secret's JSON map, sets GIT_TOKEN to secretValue and writes the whole map back, so
	 * other keys are kept. A change made between the read and the put is overwritten.
	 */
	public static void updateMySecret(SecretsManagerClient secretsClient, String secretName, String secretValue) throws JsonMappingException, AwsServiceException, JsonProcessingException, SdkClientException {
     try {
            // Read the current secret string as a JSON map.
            ObjectMapper objectMapper = new ObjectMapper();
            GetSecretValueRequest valueRequest = GetSecretValueRequest.builder()
                .secretId(secretName)
                .build();

            GetSecretValueResponse valueResponse = secretsClient.getSecretValue(valueRequest);
            String  secret = valueResponse.secretString();

            HashMap<String, String> map = objectMapper.readValue(secret, HashMap.class);
            map.put("GIT_TOKEN", secretValue);

            String  updatedSecret = objectMapper.writeValueAsString(map);

           PutSecretValueRequest secretValueRequest = PutSecretValueRequest.builder()
                .secretId(secretName)
                .secretString(updatedSecret)
                .build();
    
            secretsClient.putSecretValue(secretValueRequest);
           
        } catch (SecretsManagerException e) {
            // Only SecretsManagerException ends the JVM with status 1. Other exceptions propagate
            // to the caller.
            System.err.println(e.awsErrorDetails().errorMessage());
            System.exit(1);
        }
  }


}
