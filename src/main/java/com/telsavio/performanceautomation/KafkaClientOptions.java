/*
 * Holds the Kafka topic and bootstrap server that picocli fills from the --kafka-* options, using
 * the declared defaults for any option left out once the group is present. The getters expose
 * these values to the flows that receive this object.
 */
package com.telsavio.performanceautomation;

import picocli.CommandLine;

public class KafkaClientOptions {
    @CommandLine.Option(names = "--kafka-topic", defaultValue = "performance-automation-report", description = "Kafka topic to publish the report to, default: ${DEFAULT-VALUE}.")
    private String topic;

    @CommandLine.Option(names = "--kafka-bootstrap-server", defaultValue = "127.0.0.1:9092", description = "Kafka bootstrap server, default: ${DEFAULT-VALUE}.")
    private String bootstrapServer;

    public String getTopic() {
        return topic;
    }

    public String getBootstrapServer() {
        return bootstrapServer;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setBootstrapServer(String bootstrapServer) {
        this.bootstrapServer = bootstrapServer;
    }

    @Override
    public String toString() {
        return new StringBuilder("KafkaClientOptions(")
                .append("topic=").append(getTopic())
                .append(", bootstrapServer=").append(getBootstrapServer())
                .append(")")
                .toString();
    }
}
