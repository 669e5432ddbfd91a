/*
 * Tests that secrets are fetched from a Secrets Manager stub and a password-safe stub and typed
 * into page fields. They also test that a run records its job status in a PostgreSQL table. Setup
 * starts both stubs as Python processes on free ports and points system properties at them and at
 * the database. It then seeds secrets through the test's own client and resets the job and bot
 * tables. Job status tests start the program in a separate JVM and read the status rows back with
 * sql. Typing tests build a scripted flow in process through typeInto.
 */
package com.telsavio.performanceautomation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telsavio.performanceautomation.model.SelectionType;
import com.telsavio.performanceautomation.model.report.Report;
import com.telsavio.performanceautomation.model.scriptedflow.ElementSelector;
import com.telsavio.performanceautomation.model.scriptedflow.ScriptedFlow;
import com.telsavio.performanceautomation.model.scriptedflow.ScriptedFlowStep;
import com.telsavio.performanceautomation.utils.SecretManagerUtils;
import com.telsavio.performanceautomation.utils.UpdateSecret;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

class SecretsAndJobStatusTest {

    /**
     * Expects a PostgreSQL server on the local default port with the stated credentials.
     */
    private static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
    /**
     * Every stub process started, so that stop can destroy them all.
     */
    private static final List<Process> STUBS = new ArrayList<>();
    private static HttpServer server;
    private static SecretsManagerClient secrets;
    /**
     * Port of the password-safe stub; the bot_users row later uses it as the hostname.
     */
    private static int safePort;

    private static Process stub(String script, String... args) throws Exception {
        // The stub scripts live in the stubs folder under the basedir property, or under the
        // working directory when it is unset.
        List<String> command = new ArrayList<>(List.of("python3", Path.of(System.getProperty("basedir", "."), "stubs", script).toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        STUBS.add(process);
        // Gives the stub a second to start listening before it is used; there is no readiness
        // check.
        Thread.sleep(1000);
        return process;
    }

    @BeforeAll
    static void setUp() throws Exception {
        // Four empty inputs a to d that typeInto reads back after typing.
        server = TestSupport.serve(Map.of("/form", "<html><body><input id='a'><input id='b'><input id='c'><input id='d'></body></html>"));
        int secretsPort = LocalServices.freePort();
        stub("secretsmanager.py", String.valueOf(secretsPort));
        safePort = LocalServices.freePort();
        // Arguments are the port, the key it accepts and a system/account=password entry. These
        // match the safe-keys secret and the bot_users row inserted later.
        stub("password_safe.py", String.valueOf(safePort), "k-123", "app-server/bot=S3cret!");
        // AWS credentials, region, the Secrets Manager endpoint and the database settings, all set
        // as JVM-wide system properties. Some settings are set under two names, such as the stub's
        // endpoint.
        for (String[] p : new String[][]{{"aws.accessKeyId", "test"}, {"aws.secretKey", "test"}, {"aws.secretAccessKey", "test"},
                {"aws.region", "us-east-1"}, {"REGION_CODE", "us-east-1"}, {"secretsmanager.endpoint", "http://127.0.0.1:" + secretsPort},
                {"aws.endpointUrl", "http://127.0.0.1:" + secretsPort},
                {"dbUrl", DB_URL}, {"dbUsername", "postgres"}, {"dbPassword", "postgres"}}) {
            System.setProperty(p[0], p[1]);
        }
        // The test's own client points straight at the stub with anonymous credentials and is used
        // only by put to seed secrets.
        secrets = SecretsManagerClient.builder().region(Region.US_EAST_1).credentialsProvider(AnonymousCredentialsProvider.create())
                .endpointOverride(URI.create("http://127.0.0.1:" + secretsPort)).build();
        put("app-secrets", "{\"USER\":\"alice\",\"TOKEN\":\"t0k3n\",\"PIN\":\"4711\"}");
        put("safe-keys", "{\"API_KEY\":\"k-123\"}");
        try (Connection connection = DriverManager.getConnection(DB_URL, "postgres", "postgres")) {
            // Applies the schema script from the test classpath before the tables are emptied.
            connection.createStatement().execute(new String(SecretsAndJobStatusTest.class.getResourceAsStream("/db/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
            // Empties both tables so rows from earlier runs cannot match the run ids used here.
            connection.createStatement().execute("DELETE FROM hp_usm.run; DELETE FROM hp_usm.bot_users");
        }
    }

    private static void put(String name, String value) {
        secrets.putSecretValue(b -> b.secretId(name).secretString(value));
    }

    /**
     * Binds the values as strings in order and returns the first column of the first row. It
     * returns null when the statement yields no result set, such as an insert, or no rows. Each
     * call opens its own connection.
     */
    private static String sql(String query, String... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(DB_URL, "postgres", "postgres");
             PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            if (!statement.execute()) {
                return null;
            }
            ResultSet rs = statement.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        STUBS.forEach(Process::destroy);
        // Only the endpoint and database properties are cleared; the AWS credentials and region
        // stay set.
        for (String p : List.of("secretsmanager.endpoint", "aws.endpointUrl", "dbUrl", "dbUsername", "dbPassword")) {
            System.clearProperty(p);
        }
    }

    /**
     * Starts the program in its own JVM, in dir, for job run-id on node-1 of the test database.
     */
    private static Process startMain(Path dir, String runId, String... args) throws Exception {
        // The child reuses this JVM's java binary and classpath. Running it in dir lets a relative
        // -f path such as home.xlsx resolve inside the work directory.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").toString(), "-cp",
                System.getProperty("java.class.path"), "-DRunid=" + runId, "-DNodeName=node-1", "-DdbUrl=" + DB_URL,
                "-DdbUsername=postgres", "-DdbPassword=postgres", ControllerMain.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
    }

    private static String status(String runId, String node) throws Exception {
        // A run's status is kept per node, so run id and node together select the row.
        return sql("SELECT status FROM hp_usm.run WHERE run_id = ? AND nodes = ?", runId, node);
    }

    @Test
    void runMarksItsJobInProgressThenCompleted() throws Exception {
        Path work = TestSupport.workDir();
        // The same run is queued on two nodes; only node-1's row may change.
        sql("INSERT INTO hp_usm.run (run_id, nodes, status) VALUES (?, ?, ?), (?, ?, ?)", "run-7", "node-1", "Queued", "run-7", "node-2", "Queued");
        TestSupport.singleStepFlow(work.resolve("home.xlsx"), "Form", TestSupport.url(server, "/form"), "form", false);
        Process main = startMain(work, "run-7", "-a", "Shop", "-l", "Local", "-f", "home.xlsx", "-b", "Chrome", "-n", "Form", "-T", "4", "-d");
        String seen = "Queued";
        // Polls every 100 ms while the child lives; the first status other than Queued must be In
        // Progress. If the child ends before that, seen stays Queued and the assertion fails.
        while (main.isAlive() && "Queued".equals(seen)) {
            seen = status("run-7", "node-1");
            Thread.sleep(100);
        }
        assertEquals("In Progress", seen);
        assertEquals(0, main.waitFor());
        assertEquals("Completed", status("run-7", "node-1"));
        // The row for node-2 belongs to another node and must stay Queued.
        assertEquals("Queued", status("run-7", "node-2"));
    }

    @Test
    void refusedCommandLineMarksItsJobFailedAndEndsNonZero() throws Exception {
        sql("INSERT INTO hp_usm.run (run_id, nodes, status) VALUES (?, ?, ?)", "run-8", "node-1", "Queued");
        // No -f workbook is given, so the command line is refused.
        Process main = startMain(TestSupport.workDir(), "run-8", "-a", "Shop", "-l", "Local", "-b", "Chrome", "-n", "Form");

        // Exit code 2 is picocli's usual code for invalid input; the job row must still turn
        // Failed.
        assertEquals(2, main.waitFor());
        assertEquals("Failed", status("run-8", "node-1"));
    }

    /**
     * Each entry is action, element and data name, added after an OpenURL of the form page. A data
     * value like "app-secrets|USER" names a secret and its key. The driver is quit in finally, so
     * the browser closes even when an assertion fails.
     */
    private static String[] typeInto(List<String[]> actions) throws Exception {
        TestSupport.workDir();
        ScriptedFlow flow = TestSupport.scriptedFlow(Map.of("Page", List.of(TestSupport.url(server, "/form")), "User", List.of("app-secrets|USER"),
                "Token", List.of("app-secrets|TOKEN"), "Pin", List.of("app-secrets|PIN"), "Bot", List.of("bot@example.com")),
                Map.of("A", new ElementSelector("id~a"), "B", new ElementSelector("id~b"),
                        "C", new ElementSelector("id~c"), "D", new ElementSelector("id~d")));
        flow.setDebug(true);
        try {
            ScriptedFlowStep step = new ScriptedFlowStep(flow);
            step.addAction(step.new Action("OpenURL", SelectionType.Single, null, "Page", null, -1));
            for (String[] a : actions) {
                step.addAction(step.new Action(a[0], SelectionType.Single, a[1], a[2], null, -1));
            }
            // A single step gives one report; an empty error message means every action succeeded.
            Report report = step.execute().get(0);
            assertEquals("", report.getErrorMessage());
            String[] values = new String[4];
            for (int i = 0; i < 4; i++) {
                // ('a' + i) yields the ids a to d in turn, so values[0] is field a and values[3]
                // is field d.
                values[i] = flow.getWebDriver().findElement(By.id(String.valueOf((char) ('a' + i)))).getAttribute("value");
            }
            return values;
        } finally {
            flow.getWebDriver().quit();
        }
    }

    @Test
    void secretsFromSecretsManagerAreTyped() throws Exception {
        String[] values = typeInto(List.of(new String[]{"GetSecretAndEnterText", "A", "User"},
                new String[]{"GetSecretAndEnterTextJS", "B", "Token"}, new String[]{"GetSecretAndEnterTextByCharacters", "C", "Pin"}));

        // Field D has no action, so its value stays empty.
        assertEquals(List.of("alice", "t0k3n", "4711", ""), List.of(values));
    }

    @Test
    void sameKeyOfTwoSecretsGivesEachSecretsOwnValue() throws Exception {
        // Both secrets share the key PASSWORD, so a lookup keyed on the key alone would return the
        // same value for both.
        put("secret-A", "{\"PASSWORD\":\"a-pass\"}");
        put("secret-B", "{\"PASSWORD\":\"b-pass\"}");
        SecretManagerUtils utils = SecretManagerUtils.getInstance();

        assertEquals("a-pass", utils.getSecretValue("secret-A|PASSWORD"));
        assertEquals("b-pass", utils.getSecretValue("secret-B|PASSWORD"));
    }

    @Test
    void passwordFromThePasswordSafeIsTyped() throws Exception {
        // The email matches the Bot data value, and the hostname points at the safe stub.
        // systemname and accountname match the stub's app-server/bot entry, and sm_name resolves
        // to k-123, the key the stub accepts.
        sql("INSERT INTO hp_usm.bot_users (email, username, accountname, hostname, systemname, sm_name) VALUES (?, ?, ?, ?, ?, ?)",
                "bot@example.com", "svc-runner", "bot", "http://127.0.0.1:" + safePort, "app-server", "safe-keys|API_KEY");

        String[] values = typeInto(List.<String[]>of(new String[]{"getPasswordFromEpam", "D", "Bot"}));

        assertEquals("S3cret!", values[3]);
    }

    @Test
    void updateSecretSetsGitTokenAndKeepsTheOtherKeys() throws Exception {
        put("git-creds", "{\"GIT_TOKEN\":\"old\",\"USER\":\"ci\"}");

        // The arguments are the secret name and the new token.
        UpdateSecret.main(new String[]{"git-creds", "n3w-t0k3n"});

        assertEquals("n3w-t0k3n", SecretManagerUtils.getInstance().getSecretValue("git-creds|GIT_TOKEN"));
        // The other key in the same secret must survive the update.
        assertEquals("ci", SecretManagerUtils.getInstance().getSecretValue("git-creds|USER"));
    }
}
