package com.telsavio.performanceautomation.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a managed account's password from the password safe's public API, for the bot user named
 * in hp_usm.bot_users.
 */
public class EPAMUtils {

	private static final Logger log = LoggerFactory.getLogger(EPAMUtils.class);

	/**
	 * The safe's session is kept in a cookie, so each call uses its own client.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	private final Gson gson = new Gson();

	/**
	 * Looks up the bot user by email, signs in to the safe with the API key held in Secrets
	 * Manager under sm_name ("secretName|key"), running as username, then requests the password of
	 * accountname on systemname, releases the request and signs out.
	 */
	public String getPasswordFromSafe(String emailAddress) throws Exception {
		HashMap<String, String> user = new DataBaseUtils().getEPAMUserDetails(emailAddress);
		String apiKey = SecretManagerUtils.getInstance().getSecretValue(user.get("sm_name"));
		// A host name without a scheme is reached over https.
		String host = user.get("hostname");
		String baseUrl = (host.contains("://") ? host : "https://" + host) + "/BeyondTrust/api/public/v3/";
		String auth = "PS-Auth key=" + apiKey + "; runas=" + user.get("username") + ";";

		send(HttpRequest.newBuilder(URI.create(baseUrl + "Auth/SignAppin")).header("Authorization", auth)
				.POST(HttpRequest.BodyPublishers.noBody()), 200);
		try {
			String accounts = send(HttpRequest.newBuilder(URI.create(baseUrl + "ManagedAccounts?systemName="
					+ URLEncoder.encode(user.get("systemname"), StandardCharsets.UTF_8) + "&accountName="
					+ URLEncoder.encode(user.get("accountname"), StandardCharsets.UTF_8))).GET(), 200);
			// The safe answers one account as an object; a list is taken at its first entry.
			JsonObject account = accounts.trim().startsWith("[")
					? gson.fromJson(accounts, JsonArray.class).get(0).getAsJsonObject()
					: gson.fromJson(accounts, JsonObject.class);
			JsonObject request = new JsonObject();
			request.add("SystemID", account.get("SystemId"));
			request.add("AccountID", account.get("AccountId"));
			request.addProperty("DurationMinutes", 5);
			request.addProperty("Reason", "performance-automation");
			String requestId = send(HttpRequest.newBuilder(URI.create(baseUrl + "Requests"))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(request.toString())), 201).trim();
			String password = gson.fromJson(send(HttpRequest.newBuilder(URI.create(baseUrl + "Credentials/" + requestId)).GET(), 200), String.class);
			send(HttpRequest.newBuilder(URI.create(baseUrl + "Requests/" + requestId + "/Checkin"))
					.header("Content-Type", "application/json")
					.PUT(HttpRequest.BodyPublishers.ofString("{}")), 204);
			return password;
		} finally {
			try {
				send(HttpRequest.newBuilder(URI.create(baseUrl + "Auth/Signout")).POST(HttpRequest.BodyPublishers.noBody()), 200);
			} catch (Exception e) {
				log.error("Failed to sign out of the password safe.", e);
			}
		}
	}

	/**
	 * Any status other than the expected one fails with the safe's answer in the message.
	 */
	private String send(HttpRequest.Builder request, int expectedStatus) throws Exception {
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != expectedStatus) {
			throw new Exception("Password safe request " + response.request().uri().getPath() + " failed with status "
					+ response.statusCode() + ": " + response.body());
		}
		return response.body();
	}
}
