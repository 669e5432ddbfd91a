/*
 * Runs simple flows, which open URLs from a workbook step by step, and checks the per-step report
 * each run writes. The first test drives one workbook through the command-line options for eight
 * seconds. It then checks that the report holds whole passes of six rows, one per step, with
 * statuses, timings and iteration numbers. Another test starts several flows from one control
 * workbook and checks that each enabled flow emulates its device. A third checks the driver paths
 * Firefox and Edge set up. All pages come from one local HTTP server shared by the class.
 */
package com.telsavio.performanceautomation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telsavio.performanceautomation.model.Browser;
import com.telsavio.performanceautomation.model.BrowserMode;
import com.telsavio.performanceautomation.model.CacheMode;
import com.telsavio.performanceautomation.model.simpleflow.SimpleFlow;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SimpleFlowTest {

    /**
     * Started before all tests and stopped after them; serves the five pages below.
     */
    private static HttpServer server;

    @BeforeAll
    static void serve() throws Exception {
        server = TestSupport.serve(Map.of(
                "/home", "<html><body>home</body></html>",
                "/a", "<html><body>a</body></html>",
                "/b", "<html><body>b</body></html>",
                "/mobile", "<html><body>mobile</body></html>",
                "/tablet", "<html><body>tablet</body></html>"));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void simpleFlowFromOptionsMeasuresChecksAndReportsEachStepUntilTheTimeLimit() throws Exception {
        Path work = TestSupport.workDir();
        String home = TestSupport.url(server, "/home");
        String a = TestSupport.url(server, "/a");
        String b = TestSupport.url(server, "/b");
        // Not served, so the step gets a 404. Port 1 for dead is expected to refuse the
        // connection.
        String missing = TestSupport.url(server, "/missing");
        String dead = "http://127.0.0.1:1/dead";
        // Data sheet columns list values down their rows, so Pages offers a and b while the others
        // have one value. URLStringCheck is text the loaded URL must contain.
        TestSupport.workbook(work.resolve("shop-flow.xlsx"), Map.of(
                "Scenario", new Object[][]{
                        {"Steps", "Description", "Transaction", "Selection Type", "Data", "URLStringCheck", "Lighthouse"},
                        {1, "Home", "Home", "Single", "Home", "home", "no"},
                        {2, "Pages in turn", "Sequential", "Sequential", "Pages", "127.0.0.1", "no"},
                        {3, "Any page", "Random", "Random", "Pages", "127.0.0.1", "no"},
                        {4, "Missing", "Missing", "Single", "Missing", "missing", "no"},
                        {5, "Dead", "Dead", "Single", "Dead", "dead", "no"},
                        {6, "Wrong check", "Check", "Single", "Home", "absent", "no"}},
                "Data", new Object[][]{
                        {"Home", "Pages", "Missing", "Dead"},
                        {home, a, missing, dead},
                        {null, b, null, null}}));

        // Wall-clock time around the run proves that it lasts the full -T 8 seconds.
        long start = System.currentTimeMillis();
        TestSupport.Run run = TestSupport.run("-a", "Shop", "-l", "Local", "-f", work.resolve("shop-flow.xlsx").toString(),
                "-b", "Chrome", "-n", "Shop", "-T", "8", "-d");
        long elapsed = System.currentTimeMillis() - start;

        // The failing steps show up in the report, not in picocli's exit code.
        assertEquals(0, run.picocliExitCode);
        assertTrue(elapsed >= 8000, "ran " + elapsed + " ms");
        // The report name is the workbook name, the browser and a number.
        File[] reports = work.resolve("Reports").toFile().listFiles((d, n) -> n.matches("shop-flow-Chrome-\\d+\\.xlsx"));
        assertEquals(1, reports.length);
        List<List<String>> rows = TestSupport.readRows(reports[0]);
        // The first eight header cells are fixed; column 19 holds the iteration number.
        assertEquals(List.of("Runid", "Executionid", "TransactionName", "URL", "URLStringCheck Present", "Error Message", "HttpStatus", "Status"),
                rows.get(0).subList(0, 8));
        assertEquals("IterationId", rows.get(0).get(19));
        List<List<String>> data = rows.subList(1, rows.size());
        // At least two passes, and only whole passes of six rows.
        assertTrue(data.size() >= 12 && data.size() % 6 == 0, "rows: " + data.size());
        // Each block of six rows is one pass; the block starting at i = 6 is iteration 2.
        for (int i = 0; i < data.size(); i += 6) {
            String iteration = String.valueOf(i / 6 + 1);
            List<List<String>> pass = data.subList(i, i + 6);
            pass.forEach(r -> assertEquals(iteration, r.get(19), r.toString()));
            assertRow(pass.get(0), "Home", home, "200.0", "Pass", "");
            // Sequential alternates through Pages: i % 12 == 0 holds for iterations 1, 3 and 5,
            // which load a, and iterations 2 and 4 load b.
            assertRow(pass.get(1), "Sequential", i % 12 == 0 ? a : b, "200.0", "Pass", "");
            assertTrue(List.of(a, b).contains(pass.get(2).get(3)), pass.get(2).toString());
            assertRow(pass.get(3), "Missing", missing, "404.0", "Fail", "Http status: 404");
            // A connection failure has no HTTP status and is reported as -1.0.
            assertRow(pass.get(4), "Dead", dead, "-1.0", "Fail", "I/O error for url: " + dead);
            assertRow(pass.get(5), "Check", home, "200.0", "Fail", "URL string check failed, absent was not found in URL " + home + ".");
            double ttfb = Double.parseDouble(pass.get(0).get(17));
            double fullLoad = Double.parseDouble(pass.get(0).get(18));
            // Columns 17 and 18 are time to first byte and full load; full load is positive and
            // not below the first byte.
            assertTrue(ttfb >= 0 && fullLoad > 0 && fullLoad >= ttfb, pass.get(0).toString());
            // Lighthouse is "no" for every step, so its column reads NA.
            assertEquals("NA", pass.get(0).get(16));
        }
    }

    @Test
    void firefoxAndEdgeLookForTheirOwnDriversWithoutExeOffWindows() throws Exception {
        // The driver paths are expected under a Drivers folder in the work directory.
        Path drivers = TestSupport.workDir().resolve("Drivers");
        for (Browser browser : List.of(Browser.Firefox, Browser.Edge)) {
            SimpleFlow flow = new SimpleFlow();
            flow.setBrowser(browser);
            flow.setBrowserMode(BrowserMode.Desktop);
            flow.setCacheMode(CacheMode.Cache);
            // Creating the driver is expected to fail, since no driver binary is there, but only
            // after the driver property is set.
            assertThrows(Exception.class, flow::getWebDriver);
        }
        // The paths have no .exe suffix.
        assertEquals(drivers.resolve("geckodriver").toString(), System.getProperty("webdriver.gecko.driver"));
        assertEquals(drivers.resolve("msedgedriver").toString(), System.getProperty("webdriver.edge.driver"));
    }

    private static void assertRow(List<String> row, String transaction, String url, String httpStatus, String status, String error) {
        // Compares transaction (2), URL (3), HTTP status (6), status (7) and error message (5) in
        // one assertion, so a mismatch shows them all together.
        assertEquals(List.of(transaction, url, httpStatus, status, error),
                List.of(row.get(2), row.get(3), row.get(6), row.get(7), row.size() > 5 ? row.get(5) : ""), row.toString());
    }

    @Test
    void controlWorkbookRunsEnabledFlowsInParallelWithDeviceEmulation() throws Exception {
        Path work = TestSupport.workDir();
        for (String mode : List.of("mobile", "tablet")) {
            TestSupport.singleStepFlow(work.resolve(mode + ".xlsx"), "Page", TestSupport.url(server, "/" + mode), mode, false);
        }
        TestSupport.workbook(work.resolve("control.xlsx"), Map.of("Scenarios", new Object[][]{
                {"Application", "Location", "FlowName", "FlowType", "Browser", "Mode", "Cache", "Time", "Debug", "Switch", "FlowScriptFile"},
                {"Shop", "Local", "Mobile", "Simple", "Chrome", "Mobile", "Incognito", 1, "yes", "on", "mobile.xlsx"},
                {"Shop", "Local", "Tablet", "Simple", "Chrome", "Tablet", "Cache", 1, "yes", "on", "tablet.xlsx"},
                {"Shop", "Local", "Off", "Simple", "Chrome", "Desktop", "Cache", 1, "yes", "off", "off.xlsx"}}));
        TestSupport.REQUESTS.clear();

        // The only argument is the control workbook path.
        TestSupport.Run run = TestSupport.run(work.resolve("control.xlsx").toString());

        assertEquals(0, run.picocliExitCode);
        List<String> names = List.of(work.resolve("Reports").toFile().list()).stream().filter(n -> n.endsWith(".xlsx")).sorted().collect(Collectors.toList());
        // Only the two switched-on flows write reports.
        assertEquals(2, names.size(), names.toString());
        assertTrue(names.get(0).startsWith("mobile-Chrome-") && names.get(1).startsWith("tablet-Chrome-"), names.toString());
        for (String name : names) {
            List<List<String>> rows = TestSupport.readRows(work.resolve("Reports").resolve(name).toFile());
            assertTrue(rows.size() > 2, name);
            // Incognito starts a browser per iteration; on a slow machine one may hang and rightly
            // report Fail, so only the first iteration must pass.
            assertEquals("Pass", rows.get(1).get(7), rows.get(1).toString());
        }
        // Each request log entry starts with the path and a space, and also contains the request's
        // user agent. iPhone and iPad there show the mobile and tablet emulation.
        assertTrue(TestSupport.REQUESTS.stream().anyMatch(r -> r.startsWith("/mobile ") && r.contains("iPhone")), TestSupport.REQUESTS.toString());
        assertTrue(TestSupport.REQUESTS.stream().anyMatch(r -> r.startsWith("/tablet ") && r.contains("iPad")), TestSupport.REQUESTS.toString());
    }
}
