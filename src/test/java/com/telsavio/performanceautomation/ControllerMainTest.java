/*
 * Runs the command-line entry point through TestSupport.run and checks its picocli exit code and
 * logged text in three cases: a dry run from a control workbook, a dry run from single-flow
 * options, and a command line missing a required option. Each test gets a fresh work directory
 * holding a one-step Simple flow workbook and a Scripted flow workbook with Scenario, Element and
 * Data sheets.
 */
package com.telsavio.performanceautomation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ControllerMainTest {

    private Path work;

    @BeforeEach
    void setUp() throws Exception {
        work = TestSupport.workDir();
        // The data key HomeURL maps to a loopback address on port 1, and the final false is
        // expected back in the dry run as lighthouse=false.
        TestSupport.singleStepFlow(work.resolve("simple.xlsx"), "HomeURL", "http://127.0.0.1:1/home", "home", false);
        // Every sheet has a row that was never written, to be skipped.
        TestSupport.workbook(work.resolve("scripted.xlsx"), Map.of(
                "Scenario", new Object[][]{
                        {"Steps", "Description", "Transaction", "Action", "Element", "Data", "Selection Type", "InCaseOfFailure", "Timeout"},
                        null, {1, "Open", "Open page", "OpenURL", null, "PageURL", "Single", "Continue", 5}},
                "Element", new Object[][]{{"Element", "Locator"}, null, {"Query", "id~q"}},
                "Data", new Object[][]{{"PageURL"}, null, {"http://127.0.0.1:1/page"}}));
    }

    @Test
    void dryRunOfControlWorkbookPrintsOnlyEnabledFlowsInitialised() throws Exception {
        // The first flow row has Switch on, the null row is left unwritten, and the last row has
        // Switch off.
        TestSupport.workbook(work.resolve("control.xlsx"), Map.of("Scenarios", new Object[][]{
                {"Application", "Location", "FlowName", "FlowType", "Browser", "Mode", "Cache", "Time", "Debug", "Switch", "FlowScriptFile"},
                {"Shop", "Local", "HomeFlow", "Simple", "Chrome", "Tablet", "Incognito", 2, "yes", "on", "simple.xlsx"},
                null,
                {"Shop", "Local", "OffFlow", "Scripted", "Chrome", "Desktop", "Cache", 1, "no", "off", "scripted.xlsx"}}));

        TestSupport.Run run = TestSupport.run("--dry-run", work.resolve("control.xlsx").toString());

        assertEquals(0, run.picocliExitCode);
        // Only the text from the first ControllerMain log line onward is checked, so earlier log
        // lines cannot satisfy the assertions.
        String printed = run.log.substring(run.log.indexOf("ControllerMain - "));
        assertTrue(printed.contains("name=HomeFlow"), printed);
        // The Time cell 2 is expected as PT2M, while -T 30 in the next test is expected as PT30S;
        // the Debug cell "yes" is expected as true.
        assertTrue(printed.contains("browserMode=Tablet, cacheMode=Incognito, timeLimit=PT2M, debug=true"), printed);
        assertTrue(printed.contains("HomeURL=[http://127.0.0.1:1/home]"), printed);
        assertTrue(printed.contains("SimpleFlowStep(urlStringCheck=home, lighthouse=false, dataKey=HomeURL, selectionType=Single)"), printed);
        // A flow whose Switch is off must not be printed at all.
        assertFalse(printed.contains("OffFlow"), printed);
    }

    @Test
    void dryRunFromSingleFlowOptionsReadsTheScriptedWorkbook() {
        TestSupport.Run run = TestSupport.run("--dry-run", "-a", "Shop", "-l", "Local", "-f", work.resolve("scripted.xlsx").toString(),
                "-b", "Chrome", "-n", "Login", "-t", "Scripted", "-m", "Mobile", "-T", "30", "-d", "--kafka-topic", "reports");

        assertEquals(0, run.picocliExitCode);
        assertTrue(run.log.contains("ScriptedFlow(super=AbstractFlow(application=Shop, location=Local, name=Login, type=Scripted, enabled=true"), run.log);
        assertTrue(run.log.contains("timeLimit=PT30S, debug=true, kafkaClientOptions=KafkaClientOptions(topic=reports, bootstrapServer=127.0.0.1:9092)"), run.log);
        // The Element cell of the scenario row is empty, so elementKey is null, and its Timeout
        // cell 5 becomes PT5S.
        assertTrue(run.log.contains("name=OpenURL, selectionType=Single, elementKey=null, dataKey=PageURL, onFailureAction=Continue, timeout=PT5S"), run.log);
        assertTrue(run.log.contains("elements={Query="), run.log);
    }

    @Test
    void commandLineWithoutRequiredOptionIsRefused() {
        TestSupport.Run run = TestSupport.run("-a", "Shop", "-l", "Local", "-b", "Chrome", "-n", "Login");

        assertNotEquals(0, run.picocliExitCode);
        // -f is the option left out, and picocli names it in its refusal message.
        assertTrue(run.log.contains("Missing required argument(s): --flow-xls-file=<flowXlsFile>"), run.log);
    }
}
