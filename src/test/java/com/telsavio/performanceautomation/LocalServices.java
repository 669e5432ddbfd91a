package com.telsavio.performanceautomation;

import io.github.embeddedkafka.EmbeddedK;
import io.github.embeddedkafka.EmbeddedKafka$;
import io.github.embeddedkafka.EmbeddedKafkaConfig$;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

/**
 * Real servers from Maven Central, started on loopback for the tests, or by hand for a manual run:
 * {@code mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.telsavio.performanceautomation.LocalServices -Dexec.args="kafka elasticsearch ftp s3"}.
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
     * An FTP server on 127.0.0.1:port with one user who may write into home.
     */
    public static FtpServer ftp(int port, String user, String password, Path home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.toString());
        account.setAuthorities(List.<Authority>of(new WritePermission()));
        factory.getUserManager().save(account);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /**
     * Adobe S3Mock (its executable jar from the local Maven repository) on http://127.0.0.1:port,
     * holding the given bucket; ready when this returns.
     */
    public static Process s3(int port, String bucket) throws Exception {
        Process process = new ProcessBuilder("java", "-jar", System.getProperty("s3mock.jar",
                System.getProperty("user.home") + "/.m2/repository/com/adobe/testing/s3mock/3.12.0/s3mock-3.12.0-exec.jar"),
                "--com.adobe.testing.s3mock.httpPort=" + port, "--server.port=" + freePort(), "--com.adobe.testing.s3mock.domain.initialBuckets=" + bucket)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "s3mock.log")).redirectErrorStream(true).start();
        for (int i = 0; i < 120; i++) {
            try {
                if (((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection()).getResponseCode() == 200) {
                    return process;
                }
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }
        process.destroy();
        throw new IllegalStateException("S3Mock did not start");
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
                case "ftp":
                    Path home = Files.createDirectories(Path.of("ftp-home"));
                    ftp(2121, "admin", "<FTP_PASSWORD>", home);
                    System.out.println("FTP on 127.0.0.1:2121, files in " + home.toAbsolutePath());
                    break;
                case "s3":
                    Process s3 = s3(9090, "performance-automation");
                    Runtime.getRuntime().addShutdownHook(new Thread(s3::destroy));
                    System.out.println("S3 on http://127.0.0.1:9090, bucket performance-automation");
                    break;
                default:
                    throw new IllegalArgumentException("Unknown service: " + service);
            }
        }
        Thread.currentThread().join();
    }
}
