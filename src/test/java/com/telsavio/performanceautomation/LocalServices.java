package com.telsavio.performanceautomation;

import io.github.embeddedkafka.EmbeddedK;
import io.github.embeddedkafka.EmbeddedKafka$;
import io.github.embeddedkafka.EmbeddedKafkaConfig$;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

/**
 * Real servers from Maven Central, started on loopback for the tests, or by hand for a manual run:
 * {@code mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.telsavio.performanceautomation.LocalServices -Dexec.args="kafka elasticsearch"}.
 */
public final class LocalServices {

    private LocalServices() {
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A free port in the range the Elasticsearch runner accepts (up to 9299).
     */
    public static int freeElasticsearchPort() {
        for (int port = 9250; port <= 9299; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (Exception e) {
                // taken, try the next one
            }
        }
        throw new IllegalStateException("No free port in 9250-9299");
    }

    /**
     * A Kafka broker (with its ZooKeeper) on 127.0.0.1:port.
     */
    public static EmbeddedK kafka(int port) throws Exception {
        scala.collection.immutable.Map<String, String> none = scala.collection.immutable.Map$.MODULE$.empty();
        return EmbeddedKafka$.MODULE$.start(EmbeddedKafkaConfig$.MODULE$.apply(port, freePort(), none, none, none));
    }

    /**
     * A one-node Elasticsearch 7.10.2 cluster answering HTTP on 127.0.0.1:port (9201 to 9299).
     */
    public static ElasticsearchClusterRunner elasticsearch(int port) throws Exception {
        ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
        runner.onBuild((index, settings) -> settings.put("network.host", "127.0.0.1").put("discovery.type", "single-node"))
                .build(ElasticsearchClusterRunner.newConfigs().numOfNode(1).baseHttpPort(port - 1)
                        .basePath(Files.createTempDirectory("es").toString()).clusterName("performance-automation"));
        runner.ensureYellow();
        return runner;
    }

    /**
     * Starts the named services on their usual ports and keeps them until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        for (String service : args) {
            switch (service) {
                case "kafka":
                    kafka(9092);
                    System.out.println("Kafka on 127.0.0.1:9092");
                    break;
                case "elasticsearch":
                    elasticsearch(9201);
                    System.out.println("Elasticsearch on http://127.0.0.1:9201");
                    break;
                default:
                    throw new IllegalArgumentException("Unknown service: " + service);
            }
        }
        Thread.currentThread().join();
    }
}
