/*
 * Holds the host, port, scheme, optional credentials and target index for publishing reports to
 * Elasticsearch. Picocli fills the fields from the --es-* options, or code can set them directly
 * through the setters. The getters return whatever the command line or a setter last stored.
 */
package com.telsavio.performanceautomation;

import picocli.CommandLine;

/**
 * Picocli argument group for publishing reports to Elasticsearch; the defaults apply only when the
 * group is used.
 */
public class ElasticsearchClientOptions {
    /**
     * Default points at a node on the local host.
     */
    @CommandLine.Option(names = "--es-hostname", defaultValue = "127.0.0.1", description = "Elasticsearch host name, default: ${DEFAULT-VALUE}.")
    private String hostname;

    /**
     * Picocli converts the text to an int, so a non-numeric value is refused as a parameter error;
     * neither the option nor setPort checks the range.
     */
    @CommandLine.Option(names = "--es-port", defaultValue = "9200", description = "Elasticsearch port, default: ${DEFAULT-VALUE}.")
    private int port;

    @CommandLine.Option(names = "--es-scheme", defaultValue = "http", description = "Elasticsearch scheme, default: ${DEFAULT-VALUE}.")
    private String scheme;

    /**
     * Credentials are sent only when both username and password are given.
     */
    @CommandLine.Option(names = "--es-username", description = "Elasticsearch user name, no default.")
    private String username;

    @CommandLine.Option(names = "--es-password", description = "Elasticsearch password, no default.")
    private String password;

    /**
     * Reports go to this index unless --es-index-name or setIndexName names another one.
     */
    @CommandLine.Option(names = "--es-index-name", defaultValue = "performance-automation-report", description = "Elasticsearch index to publish the report to, default: ${DEFAULT-VALUE}.")
    private String indexName;

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getScheme() {
        return scheme;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    /**
     * Lists every field but the password, as seen when a flow is logged.
     */
    @Override
    public String toString() {
        return new StringBuilder("ElasticsearchClientOptions(")
                .append("hostname=").append(getHostname())
                .append(", port=").append(getPort())
                .append(", scheme=").append(getScheme())
                .append(", username=").append(getUsername())
                .append(", indexName=").append(getIndexName())
                .append(")")
                .toString();
    }
}
