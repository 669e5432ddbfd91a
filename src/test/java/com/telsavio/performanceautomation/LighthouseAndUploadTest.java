/*
 * Runs real browser flows against a local HTTP server, an S3Mock process and, in one test, an FTP
 * server. The tests check where Lighthouse HTML reports, failure screenshots and files fetched
 * from S3 end up. Static setup starts the HTTP server and S3Mock once for the class and sets the
 * system properties that the code under test reads for its S3 endpoint, bucket and public base
 * URL. Properties that choose a publishing route are set per test and cleared after each one. The
 * test's own S3 client reads the bucket back to confirm the uploads.
 */
package com.telsavio.performanceautomation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.sun.net.httpserver.HttpServer;
import com.telsavio.performanceautomation.model.SelectionType;
import com.telsavio.performanceautomation.model.report.Report;
import com.telsavio.performanceautomation.model.scriptedflow.ElementSelector;
import com.telsavio.performanceautomation.model.scriptedflow.OnFailureAction;
import com.telsavio.performanceautomation.model.scriptedflow.ScriptedFlow;
import com.telsavio.performanceautomation.model.scriptedflow.ScriptedFlowStep;
import com.telsavio.performanceautomation.utils.S3Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LighthouseAndUploadTest {

    private static final String BUCKET = "perf-bucket";
    private static HttpServer server;
    private static Process s3;
    private static AmazonS3 s3Client;
    private Path work;

    @BeforeAll
    static void setUp() throws Exception {
        // When a file is chosen on /upload, the page fetches /event/file-<name>, so a test can see
        // through TestSupport.REQUESTS that the browser received the file.
        server = TestSupport.serve(Map.of(
                "/home", "<html><head><title>Home</title></head><body><h1>home</h1><p>Some text.</p></body></html>",
                "/upload", "<html><body><input type='file' id='file' onchange=\"fetch('/event/file-'+this.files[0].name)\"></body></html>"));
        int port = LocalServices.freePort();
        s3 = LocalServices.s3(port, BUCKET);
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretKey", "test");
        System.setProperty("s3endpoint", "http://127.0.0.1:" + port);
        System.setProperty("s3bucket_name", BUCKET);
        System.setProperty("cloudFront_url", "https://cdn.example");
        // Path-style access puts the bucket name in the URL path instead of the host name, which a
        // bare loopback address needs.
        s3Client = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:" + port, "us-east-1")).build();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        s3.destroy();
        for (String p : List.of("s3endpoint", "s3bucket_name", "cloudFront_url")) {
            System.clearProperty(p);
        }
    }

    @AfterEach
    void clear() {
        // These three properties decide where a report or its link goes, so each test starts with
        // none of them set.
        for (String p : List.of("s3baseurl", "tomcatPrivateIP", "tomcatPublicIP")) {
            System.clearProperty(p);
        }
    }

    /**
     * Builds a one-step flow with Lighthouse on and runs it in debug with a one-second time limit
     * and the given device and cache modes. It then returns one row of the report file written
     * under Reports. Columns 9 to 14 must be non-negative, columns 9 and 15 positive, and the
     * callers check the link in column 16.
     */
    private List<String> runLighthouseFlow(String mode, String cache) throws Exception {
        work = TestSupport.workDir();
        TestSupport.singleStepFlow(work.resolve("audit.xlsx"), "Home", TestSupport.url(server, "/home"), "home", true);
        TestSupport.Run run = TestSupport.run("-a", "Shop", "-l", "Local", "-f", work.resolve("audit.xlsx").toString(),
                "-b", "Chrome", "-n", "Audit", "-T", "1", "-d", "-m", mode, "-c", cache);
        assertEquals(0, run.picocliExitCode);
        File[] reports = work.resolve("Reports").toFile().listFiles((d, n) -> n.startsWith("audit-Chrome-"));
        // get(1) takes the second row of the first matching report file, and its column 7 must
        // read Pass.
        List<String> row = TestSupport.readRows(reports[0]).get(1);
        assertEquals("Pass", row.get(7), row.toString());
        for (int col = 9; col <= 14; col++) {
            assertTrue(Double.parseDouble(row.get(col)) >= 0, "metric " + col + " in " + row);
        }
        assertTrue(Double.parseDouble(row.get(9)) > 0 && Double.parseDouble(row.get(15)) > 0, row.toString());
        return row;
    }

    @Test
    void lighthouseMetricsGoIntoTheReportAndItsHtmlIsPublishedByFtp() throws Exception {
        // The FTP user writes into a fresh temporary directory, so the uploaded HTML can be read
        // back there by its name.
        Path home = Files.createTempDirectory("ftp");
        FtpServer ftp = LocalServices.ftp(2121, "admin", "<FTP_PASSWORD>", home);
        try {
            // With both addresses set, the link must use the public one on port 8080 under
            // /reports/. The file name after its last slash, such as Light-House-Report-1a2b.html,
            // is then looked up in the FTP home.
            System.setProperty("tomcatPrivateIP", "127.0.0.1");
            System.setProperty("tomcatPublicIP", "reports.example");
            List<String> row = runLighthouseFlow("Desktop", "Cache");

            String link = row.get(16);
            assertTrue(link.matches("http://reports\\.example:8080/reports/Light-House-Report-[-0-9a-f]+\\.html"), link);
            Path uploaded = home.resolve(link.substring(link.lastIndexOf('/') + 1));
            assertTrue(Files.readString(uploaded).contains("Lighthouse Report"), uploaded.toString());
        } finally {
            ftp.stop();
        }
    }

    @Test
    void lighthouseHtmlIsUploadedToS3WhenS3BaseUrlIsSet() throws Exception {
        // With s3baseurl set, the link is expected to be that base followed by one folder and a
        // lighthouse-report_…report.html file name.
        System.setProperty("s3baseurl", "https://cdn.example");
        List<String> row = runLighthouseFlow("Mobile", "Incognito");

        String link = row.get(16);
        String[] parts = link.replace("https://cdn.example/", "").split("/");
        assertTrue(parts.length == 2 && parts[1].matches("lighthouse-report_.*\\.report\\.html"), link);
        // An empty object named after the folder with a trailing slash must exist, as well as the
        // report object under it.
        assertTrue(s3Client.doesObjectExist(BUCKET, parts[0] + "/"), "folder " + parts[0]);
        assertTrue(s3Client.getObjectAsString(BUCKET, parts[0] + "/" + parts[1]).contains("Lighthouse Report"));
    }

    private ScriptedFlow flow(Map<String, List<String>> data) throws Exception {
        work = TestSupport.workDir();
        // File matches the input on /upload and Missing matches nothing, so a Click on Missing
        // fails.
        ScriptedFlow flow = TestSupport.scriptedFlow(data, Map.of("File", new ElementSelector("id~file"), "Missing", new ElementSelector("id~missing")));
        flow.setName("Upload");
        // A nanoTime-based folder keeps each test's S3 keys apart within the shared bucket.
        flow.setTargetFolder("run-" + System.nanoTime());
        return flow;
    }

    @Test
    void screenshotOfAFailedActionIsUploadedToS3() throws Exception {
        ScriptedFlow flow = flow(Map.of("Page", List.of(TestSupport.url(server, "/upload"))));
        try {
            ScriptedFlowStep step = new ScriptedFlowStep(flow);
            step.addAction(step.new Action("OpenURL", SelectionType.Single, null, "Page", null, -1));
            // Continue lets the step go on after the failed click, and the screenshot of that
            // failure is expected in S3.
            step.addAction(step.new Action("Click", SelectionType.Single, "Missing", null, OnFailureAction.Continue, -1));
            Report report = step.execute().get(0);

            String prefix = "https://cdn.example/" + flow.getTargetFolder() + "/";
            assertTrue(report.getErrorImageUrl().startsWith(prefix) && report.getErrorImageUrl().endsWith(".png"), report.getErrorImageUrl());
            // The key is the target folder plus the part of the URL after the prefix. A stored
            // object over 1000 bytes shows that a real image was written rather than an empty
            // object.
            String key = flow.getTargetFolder() + "/" + report.getErrorImageUrl().substring(prefix.length());
            assertTrue(s3Client.getObjectMetadata(BUCKET, key).getContentLength() > 1000, key);
        } finally {
            flow.getWebDriver().quit();
        }
    }

    @Test
    void uploadFileFromS3DownloadsToTestDataAndTypesThePath() throws Exception {
        s3Client.putObject(BUCKET, "inputs/invoice.txt", "invoice body");
        // The Invoice value names the object as bucket/key.
        ScriptedFlow flow = flow(Map.of("Page", List.of(TestSupport.url(server, "/upload")), "Invoice", List.of(BUCKET + "/inputs/invoice.txt")));
        try {
            ScriptedFlowStep step = new ScriptedFlowStep(flow);
            step.addAction(step.new Action("OpenURL", SelectionType.Single, null, "Page", null, -1));
            step.addAction(step.new Action("UploadFileFromS3", SelectionType.Single, "File", "Invoice", null, -1));
            TestSupport.REQUESTS.clear();
            Report report = step.execute().get(0);

            // An empty error message means the step succeeded. The object is expected to be saved
            // under TestData in the work directory, keeping its file name.
            assertEquals("", report.getErrorMessage());
            assertEquals("invoice body", Files.readString(work.resolve("TestData").resolve("invoice.txt")));
            // The page's fetch runs asynchronously, so the test waits half a second before looking
            // for the request carrying the file's name.
            Thread.sleep(500);
            assertTrue(TestSupport.REQUESTS.stream().anyMatch(r -> r.startsWith("/event/file-invoice.txt")), TestSupport.REQUESTS.toString());
        } finally {
            flow.getWebDriver().quit();
        }
    }

    @Test
    void downloadCutOffMidwayLeavesNoLocalCopy() throws Exception {
        work = TestSupport.workDir();
        String endpoint = System.getProperty("s3endpoint");
        // An S3 that announces 1000 bytes, sends 7 and hangs up.
        try (ServerSocket broken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Accepts connections until the try-with-resources closes the server socket; accept
            // then throws, and the thread returns.
            new Thread(() -> {
                while (true) {
                    try (Socket socket = broken.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        while (!request.readLine().isEmpty()) {
                        }
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\npartial".getBytes());
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            // Points the S3 endpoint at the broken server; the finally block puts the S3Mock
            // endpoint back for the other tests.
            System.setProperty("s3endpoint", "http://127.0.0.1:" + broken.getLocalPort());
            assertThrows(Exception.class, () -> new S3Utils().downloadFileFromS3(BUCKET + "/inputs/cut.txt"));
        } finally {
            System.setProperty("s3endpoint", endpoint);
        }
        // After the failed download, no partial cut.txt may remain under TestData.
        assertFalse(Files.exists(work.resolve("TestData").resolve("cut.txt")));
    }
}
