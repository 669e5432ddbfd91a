package com.telsavio.performanceautomation;

import com.sun.net.httpserver.HttpServer;
import com.telsavio.performanceautomation.model.Browser;
import com.telsavio.performanceautomation.model.BrowserMode;
import com.telsavio.performanceautomation.model.CacheMode;
import com.telsavio.performanceautomation.model.scriptedflow.ElementSelector;
import com.telsavio.performanceautomation.model.scriptedflow.ScriptedFlow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import picocli.CommandLine;

/**
 * Shared test helpers: a working folder as the program expects it, workbooks, pages served on
 * loopback, and runs of the command line with their output.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Makes a fresh working folder (Drivers/chromedriver, Reports/, TestData/) and points user.dir
     * at it, as if the program had been started there.
     */
    public static Path workDir() throws Exception {
        Path dir = Files.createTempDirectory("pa-work");
        Files.createDirectories(dir.resolve("Drivers"));
        Files.createDirectories(dir.resolve("Reports"));
        Files.createDirectories(dir.resolve("TestData"));
        Files.createSymbolicLink(dir.resolve("Drivers").resolve("chromedriver"), Paths.get("/usr/bin/chromedriver"));
        System.setProperty("user.dir", dir.toString());
        return dir;
    }

    /**
     * Writes a workbook of the given sheets; each sheet is rows of cells, null leaving a cell (or a
     * whole row) out.
     */
    public static File workbook(Path file, Map<String, Object[][]> sheets) throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        sheets.forEach((name, rows) -> {
            XSSFSheet sheet = workbook.createSheet(name);
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] == null) {
                    continue;
                }
                XSSFRow row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    Object value = rows[i][j];
                    if (value instanceof Number) {
                        row.createCell(j).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(j).setCellValue(value.toString());
                    }
                }
            }
        });
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            workbook.write(out);
        }
        return file.toFile();
    }

    /**
     * Writes a simple-flow workbook of one step, named (as its transaction and data key too) by
     * name, that opens url once with the given URL string check.
     */
    public static File singleStepFlow(Path file, String name, String url, String check, boolean lighthouse) throws Exception {
        return workbook(file, Map.of(
                "Scenario", new Object[][]{
                        {"Steps", "Description", "Transaction", "Selection Type", "Data", "URLStringCheck", "Lighthouse"},
                        {1, name, name, "Single", name, check, lighthouse ? "yes" : "no"}},
                "Data", new Object[][]{{name}, {url}}));
    }

    /**
     * A scripted flow in Chrome (Desktop, Cache) holding data and elements, with its browser
     * started, for running steps through the program's own classes.
     */
    public static ScriptedFlow scriptedFlow(Map<String, List<String>> data, Map<String, ElementSelector> elements) {
        ScriptedFlow flow = new ScriptedFlow();
        flow.setBrowser(Browser.Chrome);
        flow.setBrowserMode(BrowserMode.Desktop);
        flow.setCacheMode(CacheMode.Cache);
        flow.setData(data);
        flow.setElements(elements);
        flow.setFlowWebDriver(flow.getWebDriver());
        return flow;
    }

    /**
     * Reads every row of the first sheet as text cells.
     */
    public static List<List<String>> readRows(File file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    cells.add(cell.toString());
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    /**
     * Every request served, as "path user-agent".
     */
    public static final Queue<String> REQUESTS = new ConcurrentLinkedQueue<>();

    /**
     * Serves the given pages (path to HTML) on loopback; any other path answers 404.
     */
    public static HttpServer serve(Map<String, String> pages) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            REQUESTS.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // One thread per connection, so a browser killed mid-request cannot hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The outcome of one command line: picocli's exit code, the program's exit code, and what was
     * written to the error stream (where the log goes) and to picocli's error writer.
     */
    public static final class Run {
        public int picocliExitCode;
        public int exitCode;
        public String log;
    }

    /**
     * Runs the command line as main() does, without ending the JVM.
     */
    public static Run run(String... args) {
        Run run = new Run();
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        StringWriter picocliErr = new StringWriter();
        System.setErr(new PrintStream(captured, true));
        try {
            ControllerMain.setExitCode(0);
            run.picocliExitCode = new CommandLine(new ControllerMain()).setErr(new PrintWriter(picocliErr)).execute(args);
            run.exitCode = ControllerMain.getExitCode();
        } finally {
            System.setErr(err);
        }
        run.log = captured.toString(StandardCharsets.UTF_8) + picocliErr;
        err.print(run.log);
        return run;
    }
}
