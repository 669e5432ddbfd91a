/*
 * Runs a one-step Simple flow from the command line against a local page and checks that its
 * reports reach Kafka or Elasticsearch. Each of those servers is started inside its test and
 * stopped in finally. The flow workbook and HTTP server are built once for the class. flow()
 * appends the publishing options to a fixed command line, and assertReports checks the JSON that
 * each sink received. The Elasticsearch test also writes a batch directly through SimpleFlow and
 * checks the proxy route of ElasticsearchUtils.getClient.
 */
package com.telsavio.performanceautomation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.telsavio.performanceautomation.model.report.Report;
import com.telsavio.performanceautomation.model.simpleflow.SimpleFlow;
import com.telsavio.performanceautomation.utils.ElasticsearchUtils;

import io.github.embeddedkafka.EmbeddedK;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportPublishingTest {

    private static HttpServer server;
    private static Path work;

    @BeforeAll
    static void setUp() throws Exception {
        server = TestSupport.serve(Map.of("/home", "<html><body>home</body></html>"));
        work = TestSupport.workDir();
        TestSupport.singleStepFlow(work.resolve("home.xlsx"), "Home", TestSupport.url(server, "/home"), "home", false);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String[] flow(String... reportOptions) {
        List<String> args = new ArrayList<>(List.of("-a", "Shop", "-l", "Local", "-f", work.resolve("home.xlsx").toString(),
                "-b", "Chrome", "-n", "Home", "-T", "6"));
        args.addAll(List.of(reportOptions));
        return args.toArray(new String[0]);
    }

    /**
     * Each report has the serialized names and one iteration id; together they number 1..n.
     */
    private static void assertReports(List<JsonObject> reports) {
        // At least two reports are required, so the id check below covers more than one iteration.
        assertTrue(reports.size() >= 2, reports.toString());
        for (int i = 0; i < reports.size(); i++) {
            JsonObject report = reports.get(i);
            assertEquals("USM", report.get("Tool").getAsString());
            assertEquals("Shop", report.get("Application").getAsString());
            assertEquals("Home", report.get("FlowName").getAsString());
            assertEquals("Simple", report.get("FlowType").getAsString());
            assertEquals("Pass", report.get("Status").getAsString());
            assertEquals(TestSupport.url(server, "/home"), report.get("URL").getAsString());
            assertTrue(report.get("ResponseTime").getAsDouble() > 0 && report.has("TimeStamp") && report.has("TTFB"), report.toString());
        }
        // Ids are sorted as numbers, not text: "2", "10", "1" become 1, 2, 10, where text order
        // would give "1", "10", "2".
        List<String> ids = reports.stream().map(r -> r.get("IterationID").getAsString()).sorted((a, b) -> Integer.parseInt(a) - Integer.parseInt(b)).toList();
        for (int i = 0; i < ids.size(); i++) {
            // Position i must hold i + 1, which fails on a gap, a repeat or a start other than 1.
            assertEquals(String.valueOf(i + 1), ids.get(i));
        }
    }

    @Test
    void reportsArePublishedToKafka() throws Exception {
        int port = LocalServices.freePort();
        EmbeddedK kafka = LocalServices.kafka(port);
        try {
            TestSupport.Run run = TestSupport.run(flow("--kafka-topic", "perf-reports", "--kafka-bootstrap-server", "127.0.0.1:" + port));
            assertEquals(0, run.picocliExitCode);

            Properties props = new Properties();
            props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:" + port);
            props.put(ConsumerConfig.GROUP_ID_CONFIG, "test");
            // The earliest reset makes this new group read from the start of the topic, so records
            // written before it subscribed are still seen.
            props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
            List<JsonObject> reports = new ArrayList<>();
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
                consumer.subscribe(List.of("perf-reports"));
                // Polls for up to 15 seconds and leaves early once reports have arrived and every
                // assigned partition has been read to its end offset.
                long end = System.currentTimeMillis() + 15000;
                while (System.currentTimeMillis() < end) {
                    for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                        reports.add(new Gson().fromJson(record.value(), JsonObject.class));
                    }
                    // Reports must be non-empty first: until the group has an assignment the set
                    // of partitions is empty, and allMatch on an empty stream is true.
                    if (!reports.isEmpty() && consumer.assignment().stream().allMatch(p -> consumer.position(p) >= consumer.endOffsets(List.of(p)).get(p))) {
                        break;
                    }
                }
            }
            assertReports(reports);
        } finally {
            kafka.stop(true);
        }
    }

    private static JsonObject search(int port, String index) throws Exception {
        // size=100 lets one page hold the 50-document batch as well as the flow's reports; the
        // returned hits object holds both the total and the hit array.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/" + index + "/_search?size=100")).build(), HttpResponse.BodyHandlers.ofString());
        return new Gson().fromJson(response.body(), JsonObject.class).getAsJsonObject("hits");
    }

    @Test
    void reportsAreIndexedInElasticsearch() throws Exception {
        int port = LocalServices.freeElasticsearchPort();
        ElasticsearchClusterRunner elasticsearch = LocalServices.elasticsearch(port);
        try {
            TestSupport.Run run = TestSupport.run(flow("--es-hostname", "127.0.0.1", "--es-port", String.valueOf(port), "--es-index-name", "perf-reports"));
            assertEquals(0, run.picocliExitCode);

            // The refresh makes the newly indexed documents visible to the search below.
            elasticsearch.refresh();
            JsonArray hits = search(port, "perf-reports").getAsJsonArray("hits");
            List<JsonObject> reports = new ArrayList<>();
            for (JsonElement hit : hits) {
                reports.add(hit.getAsJsonObject().getAsJsonObject("_source"));
            }
            assertReports(reports);

            // Every report of a batch is indexed by the time writeReports returns.
            SimpleFlow flow = new SimpleFlow();
            ElasticsearchClientOptions options = new ElasticsearchClientOptions();
            options.setHostname("127.0.0.1");
            options.setPort(port);
            options.setScheme("http");
            options.setIndexName("batch");
            flow.setElasticsearchClientOptions(options);
            // The same empty Report is passed 50 times, and the expected total of 50 shows that
            // each entry becomes its own document.
            flow.writeReportsBuffer(Collections.nCopies(50, new Report()), null);
            elasticsearch.refresh();
            assertEquals(50, search(port, "batch").getAsJsonObject("total").get("value").getAsInt());

            // With the proxy on, the client goes through it even without credentials.
            System.setProperty("enableProxy", "true");
            try (RestHighLevelClient proxied = ElasticsearchUtils.getClient(options)) {
                IOException e = assertThrows(IOException.class, () -> proxied.info(RequestOptions.DEFAULT));
                // An error naming the proxy host shows the request went to the proxy instead of
                // the local node.
                assertTrue(e.getMessage().contains("proxy.example"), e.toString());
            } finally {
                // Cleared in finally, so later clients are built without the proxy.
                System.clearProperty("enableProxy");
            }
        } finally {
            // The cluster is closed in finally, so its port is freed even when an assertion fails.
            elasticsearch.close();
        }
    }
}
