/*
 * Builds an Elasticsearch high-level REST client for the host, port and scheme in the options. The
 * system property enableProxy chooses between a direct connection and one routed through a fixed
 * HTTP proxy. Basic credentials are attached only when both username and password are non-empty.
 * The returned client is Closeable, and the caller must close it.
 */
package com.telsavio.performanceautomation.utils;

import com.google.common.base.Strings;
import com.telsavio.performanceautomation.ElasticsearchClientOptions;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchUtils {

    private static final Logger log = LoggerFactory.getLogger(ElasticsearchUtils.class);

    /**
     * Private constructor because the class only offers a static factory.
     */
    private ElasticsearchUtils() {}

    public static RestHighLevelClient getClient(ElasticsearchClientOptions options) {

        // parseBoolean gives false for a missing property or any value other than "true" (any
        // case), so the direct path is the default.
        if (!Boolean.parseBoolean(System.getProperty("enableProxy"))) {
            RestClientBuilder restClientBuilder = RestClient.builder(
                    new HttpHost(options.getHostname(), options.getPort(), options.getScheme()));
            // Both values must be non-empty; if one is blank the client connects without
            // authentication.
            if (!Strings.isNullOrEmpty(options.getUsername()) && !Strings.isNullOrEmpty(options.getPassword())) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(options.getUsername(), options.getPassword()));
                // The callback runs when the client builds its underlying HTTP client, which then
                // sends these credentials.
                restClientBuilder.setHttpClientConfigCallback(httpClientBuilder -> {
                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                });
            }
            return new RestHighLevelClient(restClientBuilder);
        }
        // Proxy path, built from the same host and credential options as the direct path. The proxy
        // is set with or without credentials.
        RestClientBuilder restClientBuilder = RestClient.builder(
                new HttpHost(options.getHostname(), options.getPort(), options.getScheme()));
        // On the proxy path a credentials provider is always installed, empty when no username or
        // password is given.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        if (!Strings.isNullOrEmpty(options.getUsername()) && !Strings.isNullOrEmpty(options.getPassword())) {
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(options.getUsername(), options.getPassword()));
        }
        restClientBuilder.setHttpClientConfigCallback(httpClientBuilder -> {
            // The proxy host and port are fixed here and are not read from the options.
            return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider).setProxy(new HttpHost("proxy.example", 8088, "http"));
        });
        return new RestHighLevelClient(restClientBuilder);
    }


}
