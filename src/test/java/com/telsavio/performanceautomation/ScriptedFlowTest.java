/*
 * Runs the program end to end against a local HTTP server whose test page reports each effective
 * action by fetching /event/<name>. The server's request log therefore shows which scripted
 * actions really reached the browser. Each workbook test writes Scenario, Element and Data sheets
 * into a fresh work directory and clears the request log. It then runs the program with a
 * one-second time limit and checks the events, the exit code and the report rows written under
 * Reports. The last test parses element selectors directly, with no browser.
 */
package com.telsavio.performanceautomation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telsavio.performanceautomation.model.scriptedflow.ElementSelector;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScriptedFlowTest {

    /**
     * Every control calls ev, so a request for /event/<name> is proof that the action fired.
     * report() sends the text box as value-<text>, so typing "abc" then running report() logs
     * /event/value-abc. The hide and later buttons act only after 300 ms, which makes the wait
     * actions really wait. The iframe loads /frame, whose inner button logs /event/inner.
     */
    static final String ACTIONS_PAGE = "<html><head><title>Actions</title><script>"
            + "function ev(e){fetch('/event/'+e)}"
            + "function report(){ev('value-'+document.getElementById('t').value)}</script></head><body>"
            + "<input id='t'>"
            + "<button id='click' onclick=\"ev('click')\">c</button><button id='clickjs' onclick=\"ev('clickjs')\">j</button>"
            + "<button id='builder' onclick=\"ev('builder')\">b</button>"
            + "<div id='dbl' ondblclick=\"ev('dbl')\">d</div><div id='dbljs' ondblclick=\"ev('dbljs')\">dj</div>"
            + "<div id='hover' onmouseover=\"ev('hover')\">h</div><div id='move' onmouseover=\"ev('move')\">m</div>"
            + "<form onsubmit=\"ev('enter');return false\"><input id='enter'></form>"
            + "<select id='sel' onchange=\"ev('sel-'+this.value)\"><option value='x'>X</option><option value='y'>Y</option></select>"
            + "<button id='alert' onclick=\"alert('hi');ev('alert-done')\">a</button>"
            + "<button id='confirm' onclick=\"ev(confirm('sure?')?'ok':'cancel')\">f</button>"
            + "<div id='gone'>gone</div><button id='hide' onclick=\"setTimeout(function(){gone.style.display='none'},300)\">x</button>"
            + "<button id='later' onclick=\"setTimeout(function(){var p=document.createElement('p');p.id='late';document.body.appendChild(p)},300)\">l</button>"
            + "<button id='open' onclick=\"window.open('/child')\">o</button>"
            + "<iframe id='frame' src='/frame'></iframe></body></html>";

    /**
     * Shared by all tests in the class; started once before them and stopped once after them.
     */
    static HttpServer server;

    @BeforeAll
    static void serve() throws Exception {
        // Maps each path to the HTML served for it; the same server also records requests in
        // TestSupport.REQUESTS.
        server = TestSupport.serve(Map.of(
                "/actions", ACTIONS_PAGE,
                "/child", "<html><head><title>Child</title></head><body>child</body></html>",
                "/frame", "<html><body><button id='inner' onclick=\"fetch('/event/inner')\">i</button></body></html>"));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Builds one nine-cell Scenario row in header order. A null step leaves step, description and
     * transaction null, so the row continues the step above it. Step 2 gives "Step 2" and "T2".
     * The Timeout cell is always null.
     */
    static Object[] row(Object step, String action, String element, String data, String selection, String onFailure) {
        // The transaction name "T" + step is what the report later shows, as in the T1 check
        // below.
        return new Object[]{step, step == null ? null : "Step " + step, step == null ? null : "T" + step, action, element, data, selection, onFailure, null};
    }

    /**
     * Element sheet rows in "type~value" form. Missing points at an id the page lacks and is used
     * to force failures.
     */
    static final Object[][] ELEMENTS = {
            {"Element", "Locator"},
            {"Text", "id~t"}, {"Click", "id~click"}, {"ClickJS", "css~#clickjs"}, {"Builder", "xpath~//button[@id='builder']"},
            {"Dbl", "id~dbl"}, {"DblJS", "id~dbljs"}, {"Hover", "id~hover"}, {"Move", "id~move"}, {"Enter", "id~enter"},
            {"Select", "id~sel"}, {"Alert", "id~alert"}, {"Confirm", "id~confirm"}, {"Gone", "id~gone"}, {"Hide", "id~hide"},
            {"Later", "id~later"}, {"Late", "id~late"}, {"Open", "id~open"}, {"Frame", "id~frame"}, {"Inner", "id~inner"},
            {"Missing", "id~missing"}};

    @Test
    void scriptedFlowReplaysEveryActionAndReportsEachStep() throws Exception {
        Path work = TestSupport.workDir();
        // The script writes node-ran.txt beside itself, so that file's existence proves
        // ExecuteNodeJS ran mark.js from the work directory.
        Files.writeString(work.resolve("mark.js"), "require('fs').writeFileSync(__dirname + '/node-ran.txt', 'ran')");
        String page = TestSupport.url(server, "/actions");
        // The Data cells of Scenario rows are names, such as Page or Report, that look up the
        // values in the Data sheet's second row.
        TestSupport.workbook(work.resolve("actions.xlsx"), Map.of(
                "Scenario", new Object[][]{
                        {"Steps", "Description", "Transaction", "Action", "Element", "Data", "Selection Type", "InCaseOfFailure", "Timeout"},
                        row(1, "Start", null, null, null, null), row(null, "OpenURL", null, "Page", null, null),
                        row(null, "GetPageLoadTimeAndEnd", null, null, null, null),
                        row(2, "Start", null, null, null, null),
                        row(null, "NavigateTo", null, "PageWithQuery", "Single", null), row(null, "CheckURLContains", null, "q=1", null, null),
                        row(null, "EnterText", "Text", "Typed", "Single", null), row(null, "ExecuteJS", null, "Report", "Single", null),
                        row(null, "ClearTextBox", "Text", null, null, null), row(null, "EnterTextJS", "Text", "Script", "Single", null),
                        row(null, "ExecuteJS", null, "Report", "Single", null),
                        row(null, "ClearTextBoxViaKeyboard", "Text", null, null, null),
                        row(null, "EnterTextByCharacters", "Text", "Chars", "Single", null), row(null, "ExecuteJS", null, "Report", "Single", null),
                        row(null, "ClearTextBox", "Text", null, null, null), row(null, "EnterRandomString", "Text", null, null, null),
                        row(null, "ExecuteJS", null, "Report", "Single", null),
                        row(null, "Click", "Click", null, "Single", null), row(null, "ClickJS", "ClickJS", null, "Single", null),
                        row(null, "ClickWithActionBuilder", "Builder", null, "Random", null),
                        row(null, "DoubleClick", "Dbl", null, "Single", null), row(null, "DoubleClickJS", "DblJS", null, "Single", null),
                        row(null, "MouseHover", "Hover", null, null, null), row(null, "MoveToElement", "Move", null, null, null),
                        row(null, "PressEnter", "Enter", null, "Single", null),
                        row(null, "SelectDropDown", "Select", "y", "Data", null), row(null, "SelectDropDown", "Select", null, "Single", null),
                        row(null, "Click", "Alert", null, "Single", null), row(null, "AcceptAlert", null, null, null, null),
                        row(null, "Click", "Confirm", null, "Single", null), row(null, "CancelAlert", null, null, null, null),
                        row(null, "Click", "Later", null, "Single", null), row(null, "waitForObject", "Late", null, null, null),
                        row(null, "Click", "Hide", null, "Single", null), row(null, "WaitForObjectToDisappear", "Gone", null, null, null),
                        row(null, "Wait", null, "1", null, null),
                        row(null, "End", null, null, null, null),
                        row(3, "SwitchToIFrameByIndex", null, "0", null, null), row(null, "Click", "Inner", null, "Single", null),
                        row(null, "DeSelectIFrame", null, null, null, null),
                        row(null, "SwitchToIFrameByElement", "Frame", null, null, null), row(null, "Click", "Inner", null, "Single", null),
                        row(null, "DeSelectIFrame", null, null, null, null),
                        row(null, "SwitchToIFrameID", "Frame", null, null, null), row(null, "Click", "Inner", null, "Single", null),
                        row(null, "DeSelectIFrame", null, null, null, null),
                        row(null, "Click", "Open", null, "Single", null), row(null, "WaitForNewWindow", null, "2", null, null),
                        row(null, "SwitchToChildWindow", null, null, null, null), row(null, "CheckURLContains", null, "/child", null, null),
                        row(null, "SwitchToWindowByTitle", null, "Actions", null, null), row(null, "CheckURLContains", null, "/actions", null, null),
                        row(null, "SwitchToWindowByTitle", null, "Child", null, null), row(null, "CloseDriver", null, null, null, null),
                        row(null, "SwitchToWindowByTitle", null, "Actions", null, null),
                        row(null, "ExecuteNodeJS", null, "Node", null, null)},
                "Element", ELEMENTS,
                "Data", new Object[][]{
                        {"Page", "PageWithQuery", "Typed", "Script", "Chars", "Report", "Node"},
                        {page, page + "?q=1", "abc", "xyz", "de", "report()", "mark.js"}}));
        // Cleared after the setup so that only requests made during this run are inspected.
        TestSupport.REQUESTS.clear();

        // -T 1 limits the run to one second; step 2's Wait of 1 outlasts it, so one pass is
        // expected.
        TestSupport.Run run = TestSupport.run("-a", "Shop", "-l", "Local", "-f", work.resolve("actions.xlsx").toString(),
                "-b", "Chrome", "-n", "Actions", "-t", "Scripted", "-T", "1", "-d");

        // The run log is the failure message, so a non-zero exit shows what went wrong.
        assertEquals(0, run.exitCode, run.log);
        // Keeps only event requests and strips the text after the first space and the
        // seven-character "/event/" prefix, so "/event/click …" becomes "click".
        List<String> events = TestSupport.REQUESTS.stream().filter(r -> r.startsWith("/event/")).map(r -> r.split(" ")[0].substring(7)).toList();
        // sel-x can fire only after sel-y has moved the selection off x, since the select reports
        // only changes. alert-done fires once the accepted alert closes, and cancel only if the
        // confirm was dismissed.
        for (String e : List.of("value-abc", "value-xyz", "value-de", "click", "clickjs", "builder", "dbl", "dbljs", "hover", "move",
                "enter", "sel-y", "sel-x", "alert-done", "cancel")) {
            assertTrue(events.contains(e), e + " missing from " + events);
        }
        // The random string is expected to be exactly eight letters or digits, seen through
        // report() as value-XXXXXXXX.
        assertTrue(events.stream().anyMatch(e -> e.matches("value-[A-Za-z0-9]{8}")), events.toString());
        // One inner click per frame switch: by index, by element and by id.
        assertEquals(3, events.stream().filter("inner"::equals).count(), events.toString());
        assertTrue(Files.exists(work.resolve("node-ran.txt")));

        // The report name begins with the workbook name and the browser.
        File[] reports = work.resolve("Reports").toFile().listFiles((d, n) -> n.startsWith("actions-Chrome-"));
        List<List<String>> rows = TestSupport.readRows(reports[0]);
        // A header plus one row for each of the three steps.
        assertEquals(4, rows.size(), rows.toString());
        rows.subList(1, 4).forEach(r -> assertEquals("Pass", r.get(7), r.toString()));
        // Columns 2 and 3 hold the transaction name and the URL; step 1's URL is the opened page.
        assertEquals(List.of("T1", page), rows.get(1).subList(2, 4));
        // Column 18 is the full page load time, filled by GetPageLoadTimeAndEnd.
        assertTrue(Double.parseDouble(rows.get(1).get(18)) > 0, "page load " + rows.get(1));
        // Column 8 is the step time; step 2 contains the Wait of 1, so it cannot be below 1.0.
        assertTrue(Double.parseDouble(rows.get(2).get(8)) >= 1.0, "step time " + rows.get(2));
        // Step 3 has no Start or End row, and its time is expected to stay at 0.0.
        assertEquals("0.0", rows.get(3).get(8));
    }

    @Test
    void failedActionContinuesOrAbortsTheStepAndSetsTheExitCode() throws Exception {
        // The three failing steps show how InCaseOfFailure works: Continue goes on with the step,
        // while Abort stops it and every later step.
        Path work = TestSupport.workDir();
        TestSupport.workbook(work.resolve("failing.xlsx"), Map.of(
                "Scenario", new Object[][]{
                        {"Steps", "Description", "Transaction", "Action", "Element", "Data", "Selection Type", "InCaseOfFailure", "Timeout"},
                        row(1, "Start", null, null, null, null), row(null, "OpenURL", null, "Page", null, null),
                        row(null, "Click", "Missing", null, "Single", "Continue"), row(null, "ExecuteJS", null, "Continued", "Single", null),
                        // Outlasts the one-second limit, so that exactly one pass runs.
                        row(null, "Wait", null, "1", null, null),
                        row(null, "End", null, null, null, null),
                        row(2, "Start", null, null, null, null), row(null, "Click", "Missing", null, "Single", "Abort"),
                        row(null, "ExecuteJS", null, "Aborted", "Single", null),
                        row(3, "ExecuteJS", null, "Never", "Single", null)},
                "Element", ELEMENTS,
                "Data", new Object[][]{
                        {"Page", "Continued", "Aborted", "Never"},
                        {TestSupport.url(server, "/actions"), "ev('continued')", "ev('aborted')", "ev('never')"}}));
        TestSupport.REQUESTS.clear();

        TestSupport.Run run = TestSupport.run("-a", "Shop", "-l", "Local", "-f", work.resolve("failing.xlsx").toString(),
                "-b", "Chrome", "-n", "Failing", "-t", "Scripted", "-T", "1", "-d");

        // A failed action makes the run end with exit code 1.
        assertEquals(1, run.exitCode);
        String events = TestSupport.REQUESTS.toString();
        assertTrue(events.contains("/event/continued"), events);
        // After the Abort, neither the rest of step 2 nor step 3 may run.
        assertFalse(events.contains("/event/aborted") || events.contains("/event/never"), events);
        File[] reports = work.resolve("Reports").toFile().listFiles((d, n) -> n.startsWith("failing-Chrome-"));
        List<List<String>> rows = TestSupport.readRows(reports[0]);
        // Step 3 never runs, so it gets no report row.
        assertEquals(3, rows.size(), rows.toString());
        for (List<String> r : rows.subList(1, 3)) {
            assertEquals("Fail", r.get(7), r.toString());
            // Column 5 carries the driver's error, which names the missing element as #missing.
            assertTrue(r.get(5).contains("no such element") && r.get(5).contains("#missing"), r.toString());
        }
    }

    @Test
    void selectorsSplitAtTheFirstTildeAndRejectMalformedOnes() {
        // Only the first tilde splits type from value, so the tilde inside the XPath survives. The
        // type name matches regardless of case, as XPath becomes XPATH.
        ElementSelector selector = new ElementSelector("XPath~//a[@title='a~b']");
        assertEquals(ElementSelector.SelectorType.XPATH, selector.getType());
        assertEquals("//a[@title='a~b']", selector.getSelector());
        // Rejected in turn: empty value, empty type, no tilde at all, and a type name the selector
        // does not know.
        for (String bad : List.of("css~", "~div", "div", "name~q")) {
            assertThrows(IllegalArgumentException.class, () -> new ElementSelector(bad), bad);
        }
    }
}
