/*
 * Runs one scripted step of a browser flow: each Action drives the flow's shared
 * EventFiringWebDriver, and the results are summed up into a single Report. execute creates a
 * Context for the run, calls each Action's execute in list order, and stops at the first one that
 * returns false. It then builds the report from the timing, URL, HTTP status, page-load time and
 * exceptions that the actions left in that Context. Actions catch their own failures, record them
 * in the Context and take a screenshot; only an Abort or null failure policy halts the loop and
 * sets exit code 1. The step time comes from a stopwatch that "Start" starts and "End" or
 * "GetPageLoadTimeAndEnd" stops, so those actions must appear in that order.
 */
package com.telsavio.performanceautomation.model.scriptedflow;

import com.google.common.base.Stopwatch;
import com.telsavio.performanceautomation.ControllerMain;
import com.telsavio.performanceautomation.model.AbstractStep;
import com.telsavio.performanceautomation.model.SelectionType;
import com.telsavio.performanceautomation.model.Status;
import com.telsavio.performanceautomation.model.report.Report;
import com.telsavio.performanceautomation.utils.EPAMUtils;
import com.telsavio.performanceautomation.utils.S3Utils;
import com.telsavio.performanceautomation.utils.SecretManagerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import net.bytebuddy.utility.RandomString;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.openqa.selenium.Alert;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One scripted step whose actions, added through addAction, run in order when it executes; each
 * run returns exactly one Report.
 */
@ToString
public final class ScriptedFlowStep extends AbstractStep<Report, ScriptedFlow> {
    private static final Logger log = LoggerFactory.getLogger(ScriptedFlowStep.class);

    /**
     * The flow passed here is what getFlow() returns later, and every action takes its driver,
     * element selectors, data values, user agent and target folder from it.
     */
    public ScriptedFlowStep(ScriptedFlow flow) {
        super(flow);
    }

    /**
     * Actions run in insertion order, so the order of addAction calls is the order of the script.
     */
    @Getter
    private List<Action> actions = new ArrayList<>();

    public void addAction(Action action) {
        actions.add(action);
    }

    /**
     * Reset to false at the start of every execute and set to true when an action returns false,
     * so it reflects only the latest run.
     */
    @Getter
    private boolean shouldAbort;

    @Override
    public List<Report> execute() {
        // A new Context for each run keeps exceptions, URL, status and timing from carrying over
        // between executions; its constructor takes the flow's current driver.
        final Context context = new Context();
        context.timestamp = Instant.now();
        // Starts as an empty string so the report holds "" rather than null when no OpenURL action
        // runs; NavigateTo never updates it.
        context.url="";

        shouldAbort = false;

        // A false return means the action failed under an abort policy, so the remaining actions
        // are skipped. The report below is still built from whatever the context gathered up to
        // that point.
        for(Action action : actions) {
            if (!action.execute(context)) {
                shouldAbort = true;
                break;
            }
        }

        final Report report = getFlow().newReport();
        // Run and execution ids are read from JVM system properties and are null when those
        // properties are unset.
        report.setRunid(System.getProperty("Runid"));
        report.setExecutionid(System.getProperty("Executionid"));
        report.setTransactionName(getTransaction());
        // Elapsed stopwatch time in seconds, keeping the fraction: 2345 ms gives 2.345. If Start
        // never ran, this is 0.0. If Start ran but no stop action did, the time is measured up to
        // this line.
        report.setTime(context.stopwatch.elapsed().toMillis() / 1000.0);
        report.setTimestamp(context.timestamp);
        report.setIterationId("");
        report.setErrorImageUrl("");
        report.setErrorMessage("");
        report.setUrl(context.url);
        // Stays 0 unless an https URL was checked; -1 means the status request itself failed.
        report.setHttpStatus(context.httpStatus);
        report.setUrlStringCheckPresent(context.urlStringCheck);
        // These metrics are not measured by a scripted step, so they are reported as null.
        report.setFCP(null);
        report.setTTI(null);
        report.setLCP(null);
        report.setTBT(null);
        report.setCLS(null);
        report.setSI(null);
        report.setPerformance(null);
        report.setLHurl(null);
        // The page-load time is stored in milliseconds and reported in seconds: 4200 becomes 4.2.
        // It stays null unless GetPageLoadTimeAndEnd ran.
        report.setFullLoad(context.pageLoad != null ? Double.valueOf(context.pageLoad / 1000.0) : null);
        report.setTTFB(null);

        // Any recorded exception fails the step, including one from an action whose policy let the
        // run go on. The messages are joined with commas, and the image URL is the one set by the
        // latest failure. That URL is null if every failure happened in debug mode.
        if(!context.getExceptions().isEmpty()) {
            log.info("Execution failed: {} for step {}", context.getExceptions(), getTransaction());
            report.setStatus(Status.Fail);
            report.setErrorMessage(context.getExceptions().stream().map(Throwable::getMessage).collect(Collectors.joining(",")));
            report.setErrorImageUrl(context.screenShotURL);
        } else {
            report.setStatus(Status.Pass);
        }
        return Collections.singletonList(report);
    }


    /**
     * Mutable state shared by all actions of one run. It is an inner class so its constructor can
     * reach the enclosing step's getFlow().
     */
    class Context {
        Context() {
            webDriver = getFlow().getFlowWebDriver();
        }

        /**
         * Created unstarted; the Guava Stopwatch throws IllegalStateException when started while
         * running or stopped while idle, and Action.execute records that as an action failure.
         */
        private Stopwatch stopwatch = Stopwatch.createUnstarted();

        @Getter
        private List<Throwable> exceptions = new ArrayList<>();

        private EventFiringWebDriver webDriver;

        private Instant timestamp;

        private String url;
        private int httpStatus;

        /**
         * Null until a failure takes a screenshot; "NA" when the capture or upload did not
         * succeed.
         */
        private String screenShotURL;

        /**
         * A boxed Long, so null can mean that no page-load time was measured.
         */
        private Long pageLoad;

        /**
         * Only CheckURLContains sets this, to true or false; otherwise the report gets the default
         * false.
         */
        private boolean urlStringCheck;

        public void start() {
            stopwatch.start();
        }

        public void stop() {
            stopwatch.stop();
        }

        public void addException(Throwable e) {
            exceptions.add(e);
        }

        /**
         * Each call overwrites the value, so the screenshot of the latest failure is the one
         * reported.
         */
        public void screenShotUrl(String screenShotUrl) {
            screenShotURL=screenShotUrl;
        }
    }

    /**
     * One scripted instruction. name selects the behaviour in execute, elementKey is resolved to
     * an ElementSelector by the flow, dataKey is resolved to a list of values, selectionType picks
     * among matches or values, and onFailureAction decides whether a failure aborts the step. The
     * generated constructor takes the six fields in declaration order.
     */
    @AllArgsConstructor
    @ToString
    public class Action {
        @Getter
        private final String name;

        @Getter
        private final SelectionType selectionType;

        @Getter
        private final String elementKey;

        @Getter
        private final String dataKey;

        @Getter
        private final OnFailureAction onFailureAction;

        /**
         * Wait limit in seconds; -1 is the sentinel for the 60-second default used by getTimeout.
         */
        private final long timeout;

        /**
         * Single takes the first data value. Random picks one uniformly: with three values the
         * index is 0, 1 or 2. Any other type throws IllegalStateException. An empty list also
         * throws, from get(0) or from nextInt(0), and execute records either one as the action's
         * failure.
         */
        private String selectValue() {
            final List<String> values = getFlow().getData(getDataKey());
            switch (selectionType) {
                case Single:
                    return values.get(0);
                case Random:
                    return values.get(new Random().nextInt(values.size()));
                default:
                    throw new IllegalStateException("Invalid selection type: " + selectionType);
            }
        }

        /**
         * Single uses findElement, which throws when nothing matches. Random picks uniformly among
         * all matches, so with four matches the index is 0 to 3, and with no matches nextInt(0)
         * throws IllegalArgumentException.
         */
        private WebElement selectElement(WebDriver webdriver, ElementSelector e) {
            switch (selectionType) {
                case Single:
                    return webdriver.findElement(e.byThis());
                case Random:
                    final List<WebElement> elements = webdriver.findElements(e.byThis());
                    return elements.get(new Random().nextInt(elements.size()));
                default:
                    throw new IllegalStateException("Invalid selection type: " + selectionType);
            }
        }

        /**
         * Unlike selectValue, this ignores selectionType. It falls back to the data key itself
         * when the list is empty, so the key can act as a literal URL, title or number of seconds.
         */
        private String getFirstValue() {
            final List<String> values = getFlow().getData(getDataKey());
            if (values.isEmpty()) {
                return getDataKey();
            }
            return values.get(0);
        }

        /**
         * A timeout of 15 gives 15 seconds, and -1 gives the 60-second default.
         */
        private Duration getTimeout(){
            if(timeout==-1){
                return Duration.ofSeconds(60);
            }else{
                return Duration.ofSeconds(timeout);
            }
        }

        /**
         * Writes the screenshot to filename, relative to the working directory, and makes sure
         * Reports/<targetfolder> exists locally. When that folder is new and the s3baseurl
         * property is set, it also creates the folder in S3. It then uploads the file and returns
         * the upload result. Any exception is printed and yields false, which the failure handler
         * turns into "NA".
         */
        public boolean capturePageScreenshotAndUploadToS3(WebDriver driver, String targetfolder, String filename) {
            boolean isCaptured = false;

            try {
                final File src = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
                FileHandler.copy(src, new File(filename));

                Path rootPath = Paths.get(System.getProperty("user.dir") + File.separator + "Reports", targetfolder);

                // Files.createDirectory creates only the last level, so the Reports directory must
                // already exist; otherwise the exception is caught and false is returned.
                if (!Files.exists(rootPath)) {
                    Files.createDirectory(rootPath);
                    if(System.getProperty("s3baseurl")!=null) {
                        S3Utils.createFolder(targetfolder);
                    }
                }

                isCaptured = S3Utils.uploadFileToS3(targetfolder, filename);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return isCaptured;
        }

        /**
         * Makes its own HTTP request outside the browser, sending the flow's user agent, and
         * returns the response code. Any IOException, including a malformed URL, is logged and
         * returns -1, which the callers treat as a failure.
         */
        private int httpGetStatus(String url, String userAgent){
            try{
                log.info("Getting HTTP status for {}", url);
                final HttpURLConnection urlConnection=(HttpURLConnection)(new URL(url).openConnection());
                urlConnection.setRequestProperty("User-Agent",userAgent);
                final int status = urlConnection.getResponseCode();
                urlConnection.disconnect();
                return status;
            }catch(IOException e){
                log.error("Failed to get http status for {}", url, e);
                return -1;
            }
        }

        /**
         * Dispatches on name; a name that matches no case does nothing and returns true. Every
         * Throwable is caught: the driver's performance log is printed, a screenshot is taken
         * unless in debug mode, and the exception is recorded. The method returns false only when
         * the failure policy is null or Abort.
         */
        public boolean execute(Context context) {
            log.info("Executing action {} in step {}", name, getTransaction());
            final ScriptedFlow flow = getFlow();
            final EventFiringWebDriver webdriver = context.webDriver;

            try {
                switch (name) {
                    // Starting an already running stopwatch throws, so a second Start in one step
                    // fails that action.
                    case "Start":
                        context.start();
                        break;
                    case "End":
                        context.stop();
                        break;
                    case "DoubleClick": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = selectElement(webdriver,e);
                        final Actions builder = new Actions(webdriver);
                        builder.doubleClick(element).perform();
                        break;
                    }
                    // Loads the first data value and records it as the report URL. Only URLs that
                    // contain "https" are checked: a status of 404 or -1 throws, while 200 or 302
                    // passes. The status stays in the context even when it throws, so the report
                    // shows it.
                    case "OpenURL":
                        webdriver.get(getFirstValue());
                        context.url = getFirstValue();
                        // This is a substring test anywhere in the URL, not a check of the scheme
                        // prefix.
                        if(context.url.contains("https")){
                            context.httpStatus=httpGetStatus(context.url, flow.getUserAgent());
                            if(context.httpStatus==-1 || context.httpStatus >= 400){
                                // We want to record the http failure status
                                throw new RuntimeException("Http Status: " + context.httpStatus);
                            }
                        }
                        break;
                    // Unlike OpenURL, this follows selectionType to pick the URL and does not
                    // update context.url, though it still records the HTTP status.
                    case "NavigateTo":
                        final String value=selectValue();
                        webdriver.navigate().to(value);
                        if(value.contains("https")){
                            context.httpStatus=httpGetStatus(value, flow.getUserAgent());
                            if(context.httpStatus==-1 || context.httpStatus >= 400){
                                // We want to record the http failure status
                                throw new RuntimeException("Http Status: " + context.httpStatus);
                            }
                        }
                        break;
                    // Tests whether the current browser URL contains the first value as a
                    // substring. The result is stored for the report whether the check passes or
                    // fails.
                    case "CheckURLContains": {
                        final String checkURL=getFirstValue();
                        if(webdriver.getCurrentUrl().contains(checkURL)) {
                            context.urlStringCheck=true;
                        }else{
                            context.urlStringCheck=false;
                            throw new RuntimeException("Check URL contains failed. URL: " + webdriver.getCurrentUrl() + " should contain " + checkURL);
                        }
                        break;
                    }

                    // The element is found directly, so selectionType only decides which option is
                    // chosen. deselectAll throws UnsupportedOperationException on a single-select
                    // list, and that exception is swallowed.
                    case "SelectDropDown": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = webdriver.findElement(e.byThis());
                        final Select selectBox = new Select(element);
                        try {
                            selectBox.deselectAll();
                        } catch (UnsupportedOperationException ex) {
                            // deselect all is only required in case of options which can be
                            // multiselect
                        }
                        // Single picks index 0. Random picks any option: with five options the
                        // index is 0 to 4. Other types pick the option whose value is the first
                        // data value.
                        switch (selectionType) {
                            case Single:
                                int selectElem=0;
                                selectBox.selectByIndex(selectElem);
                                break;
                            case Random:
                                selectElem=new Random().nextInt(selectBox.getOptions().size());
                                selectBox.selectByIndex(selectElem);
                                break;
                            case Sequential:
                                throw new IllegalStateException("Invalid selection type: sequential.");
                            default:
                                // if nothing specified just select item based on value
                                selectBox.selectByValue(getFirstValue());
                                break;
                        }
                        break;
                    }

                    // The click is fired from page script, so the driver's own interactability
                    // checks on the element are not applied.
                    case "ClickJS": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement webElement = selectElement(webdriver,e);
                        webdriver.executeScript("arguments[0].click()", webElement);
                        break;
                    }

                    // Both names share one hover implementation; the element is found directly and
                    // selectionType is ignored.
                    case "MouseHover":
                    case "MoveToElement": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = webdriver.findElement(e.byThis());
                        final Actions builder = new Actions(webdriver);
                        builder.moveToElement(element).perform();
                        break;
                    }

                    // The title match is a substring test. If no window matches, the driver is
                    // left on the last window it tried and the failure is recorded.
                    case "SwitchToWindowByTitle": {
                        boolean switchFound = false;
                        // Windows are switched to in turn until the first whose title matches,
                        // so the driver is left on that window.
                        for (String handle : webdriver.getWindowHandles()) {
                            if (webdriver.switchTo().window(handle).getTitle().contains(getFirstValue())) {
                                switchFound = true;
                                System.out.println("Switched to window with title:" + getFirstValue());
                                break;
                            }
                        }
                        if (!switchFound) {
                            throw new Exception("Couldn't find the window with title -> " + getFirstValue());
                        }
                        break;
                    }
                    // Switches to every handle other than the current one in turn, so the driver
                    // ends on the last of them in the set's iteration order. With only one window
                    // open it throws.
                    case "SwitchToChildWindow":
                        boolean switchFound = false;
                        final String parent = webdriver.getWindowHandle();
                        final Set<String> windowHandles = webdriver.getWindowHandles();
                        final Iterator<String> i = windowHandles.iterator();
                        while (i.hasNext()) {
                            final String childWindow = i.next();
                            if (!parent.equals(childWindow)) {
                                webdriver.switchTo().window(childWindow);
                                switchFound = true;
                                System.out.println("Switched to child window.");
                            }
                        }
                        if (!switchFound) {
                            throw new Exception("Couldn't find the child window.");
                        }
                        break;
                    // Frame indexes start at zero. A value that is not a number throws
                    // NumberFormatException, which is recorded as the action's failure.
                    case "SwitchToIFrameByIndex": {
                        int index = Integer.parseInt(getFirstValue());
                        webdriver.switchTo().frame(index);
                        break;
                    }
                    case "SwitchToIFrameByElement": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = webdriver.findElement(e.byThis());
                        webdriver.switchTo().frame(element);
                        break;
                    }
                    case "SwitchToIFrameID": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = webdriver.findElement(e.byThis());
                        webdriver.switchTo().frame(element);
                        break;
                    }
                    // Moves up only one frame level, so leaving nested frames takes one action per
                    // level.
                    case "DeSelectIFrame":
                        webdriver.switchTo().parentFrame();
                        break;
                    // Closes only the current window; any later browser action needs a switch to
                    // another open window first.
                    case "CloseDriver": {
                        webdriver.close();
                        break;
                    }
                    case "Click": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = selectElement(webdriver,e);
                        element.click();
                        break;
                    }
                    case "ClickWithActionBuilder": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = selectElement(webdriver,e);
                        final Actions actions = new Actions(webdriver);
                        actions.click(element).perform();
                        break;
                    }

                    // sendKeys adds to whatever text is already in the field, so a ClearTextBox
                    // action is needed before it to replace the text.
                    case "EnterText": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = webdriver.findElement(e.byThis());
                        final String input = selectValue();
                        element.sendKeys(input);
                        break;
                    }

                    // Sets the value property directly from script, so no key events reach the
                    // page.
                    case "EnterTextJS": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = webdriver.findElement(e.byThis());
                        webdriver.executeScript("arguments[0].value=arguments[1]",element,selectValue());
                        break;
                    }

                    // A new random string is generated on each run, so repeated runs never submit
                    // the same input.
                    case "EnterRandomString":{
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = webdriver.findElement(e.byThis());
                        // create the random string
                        String randomInput = RandomString.make();
                        // enter the text string
                        element.sendKeys(randomInput);
                        break;
                    }

                    // The data value is a secret id, and the secret's value is fetched through
                    // SecretManagerUtils and typed in; the value is not logged here.
                    case "GetSecretAndEnterText": {
                        final ElementSelector e =flow.getElement(getElementKey());
                        final WebElement element=webdriver.findElement(e.byThis());
                        final String secretID=selectValue();
                        final String secretValue= SecretManagerUtils.getInstance().getSecretValue(secretID);
                        element.sendKeys(secretValue);
                        break;
                    }
                    case "GetSecretAndEnterTextJS": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = webdriver.findElement(e.byThis());
                        final String secretID = selectValue();
                        final String secretValue = SecretManagerUtils.getInstance().getSecretValue(secretID);
                        webdriver.executeScript("arguments[0].value=arguments[1]",element,secretValue);
                        break;
                    }
					// Sends one character at a time and sleeps 500 ms after each one, so an
					// 8-character secret adds 4 seconds to the step time while the stopwatch is
					// running.
					case "GetSecretAndEnterTextByCharacters": {
                        final ElementSelector e =flow.getElement(getElementKey());
                        final WebElement element=webdriver.findElement(e.byThis());
                        final String secretID=selectValue();
                        final String secretValue= SecretManagerUtils.getInstance().getSecretValue(secretID);
                        for(char input: secretValue.toCharArray()){
                            element.sendKeys(String.valueOf(input));
                            Thread.sleep(500);
                        }
                        break;
                    }
                    // The selected value is resolved to a password through the utility class, and
                    // that password is typed into the field.
                    case "getPasswordFromEpam": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = webdriver.findElement(e.byThis());
                        final String secretText = selectValue();
                        final String passwordToEnter = new EPAMUtils().getPasswordFromSafe(secretText);
                        element.sendKeys(passwordToEnter);
                        break;

                    }
					// Sleeps 500 ms before each character, so a 10-character input adds 5 seconds.
					case "EnterTextByCharacters": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = webdriver.findElement(e.byThis());
                        final String input = selectValue();
                        for (char c : input.toCharArray()) {
                            Thread.sleep(500);
                            element.sendKeys(String.valueOf(c));
                        }
                        break;
                    }

                    case "ClearTextBox": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = webdriver.findElement(e.byThis());
                        element.clear();
                        break;
                    }
                    // Selects all the text with Ctrl+A and then deletes it, so the page receives
                    // real key events, which clear() does not send.
                    case "ClearTextBoxViaKeyboard":{
						final ElementSelector e = flow.getElement(getElementKey());
						final WebElement element = webdriver.findElement(e.byThis());
                        element.sendKeys(Keys.chord(Keys.CONTROL, "a"), Keys.DELETE);
                        break;
					}

                    case "PressEnter": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = selectElement(webdriver,e);
                        final Actions actions = new Actions(webdriver);
                        actions.sendKeys(element, Keys.ENTER).perform();
                        break;
                    }
                    // The script text itself comes from the data values and is chosen by
                    // selectionType.
                    case "ExecuteJS": {
                        final String javaScript = selectValue();
                        webdriver.executeScript(javaScript);
                        break;
                    }
                    // The value is parsed as a double and then truncated to whole seconds: "2.7"
                    // waits 2 seconds and "0.5" does not wait at all.
                    case "Wait": {
                        final int waitSeconds = (int) Double.parseDouble(getFirstValue());
                        final long waitMillis = TimeUnit.SECONDS.toMillis(waitSeconds);
                        Thread.sleep(waitMillis);
                        break;
                    }
                    // Polls every 30 ms until at least one element matches, ignoring exceptions
                    // while it polls; on timeout the TimeoutException is recorded as the failure.
                    case "waitForObject": {
                        FluentWait<WebDriver> driverWait = new FluentWait<>(webdriver);
                        driverWait.pollingEvery(Duration.ofMillis(30));
                        driverWait.withTimeout(getTimeout());
                        driverWait.ignoring(Exception.class);
                        final ElementSelector e = flow.getElement(getElementKey());
                        driverWait.until(ExpectedConditions.numberOfElementsToBeMoreThan(e.byThis(), 0));
                        break;
                    }
                    // Waits until the total number of open windows equals the value, for example
                    // "2" after a popup opens. A timeout is turned into a "New Window not found."
                    // failure.
                    case "WaitForNewWindow":
                        try {
                            final int numberOfWindows = Integer.parseInt(getFirstValue());
                            final FluentWait<WebDriver> driverWait = new WebDriverWait(webdriver, getTimeout())
                                    .ignoring(Exception.class);
                            driverWait.until(ExpectedConditions.numberOfWindowsToBe(numberOfWindows));
                        } catch (TimeoutException ex) {

                            throw new Exception("New Window not found.");
                        }

                        break;
                    // The element must still be present at the start, because findElement throws
                    // when nothing matches. Only after that does it wait up to the timeout for the
                    // element to become invisible.
                    case "WaitForObjectToDisappear": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        if (e != null) {
                            final WebElement element = webdriver.findElement(e.byThis());
                            WebDriverWait waitUntilDisappeared = new WebDriverWait(webdriver, getTimeout());
                            waitUntilDisappeared.until(ExpectedConditions.invisibilityOf(element));
                        } else {
                            throw new IllegalStateException("Could not find element selector " + getElementKey() + ".");
                        }
                        break;
                    }

                    // Downloads the file named by the data value and types its local path into the
                    // element, which is how a file input receives an upload.
                    case "UploadFileFromS3":{
                        final ElementSelector w = flow.getElement(getElementKey());
                        final WebElement webElement = webdriver.findElement(w.byThis());
                        S3Utils s3Utils=new S3Utils();
                        String fileLocation=s3Utils.downloadFileFromS3(selectValue());
                        webElement.sendKeys(fileLocation);
                        break;
                    }

                    // Stops the stopwatch, as End does, then reads Navigation Timing. For example,
                    // navigationStart 1000 and loadEventEnd 4200 give 3200 ms, reported as 3.2 s.
                    // The 180-second page-load timeout stays on the driver for the rest of the
                    // run.
                    case "GetPageLoadTimeAndEnd": {
                        context.stop();
                        webdriver.manage().timeouts().pageLoadTimeout(180, TimeUnit.SECONDS);
                        // navigation start to load event end, in milliseconds
                        context.pageLoad = (Long) webdriver.executeScript("return (window.performance.timing.loadEventEnd-window.performance.timing.navigationStart)");
                        break;
                    }

                    // The first data value is a script path relative to the working directory, and
                    // it runs as "node <path>".
                    case "ExecuteNodeJS":{
                        final List<String> argument =flow.getData(getDataKey());
                        // Get the entry in the shell
                        String cmd="node";
                        // specify the arguement -> js script to execute
                        String jsScriptPath=System.getProperty("user.dir")+ File.separator+argument.get(0);
                        // using process builder to redirect the error toStandard output
                        ProcessBuilder pb = new ProcessBuilder(cmd,jsScriptPath);
                        // Merging stderr into stdout lets the single reader thread below print
                        // both streams.
                        pb.redirectErrorStream(true);
                        Process proc = pb.start();
                        // Handle the output in a different thread and log it to standard out
                        new Thread((() -> {
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                                reader.lines()
                                        .map(s -> "[NodeJS] " + s)
                                        .forEach(System.out::println);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        })).start();
                        // wait till this javascript file is executed and then resume; a non-zero
                        // exit code fails the action
                        if (proc.waitFor() != 0) {
                            throw new Exception("Node script " + jsScriptPath + " exited with code " + proc.exitValue());
                        }
                        break;
                    }

                    // Waits up to the action's timeout for an alert to appear before accepting it;
                    // if none appears, the timeout is recorded as the failure.
                    case "AcceptAlert": {
                        WebDriverWait wait = new WebDriverWait(webdriver, getTimeout());
                        Alert alert = wait.until(ExpectedConditions.alertIsPresent());
                        alert.accept();
                        break;
                    }
                    case "CancelAlert": {
                        WebDriverWait wait = new WebDriverWait(webdriver, getTimeout());
                        Alert alert = wait.until(ExpectedConditions.alertIsPresent());
                        alert.dismiss();
                        break;
                    }

                    // Builds and dispatches a bubbling, cancelable dblclick event on the element
                    // from page script.
                    case "DoubleClickJS": {
                        final ElementSelector e = flow.getElement(getElementKey());
                        final WebElement element = selectElement(webdriver,e);
                        webdriver.executeScript("event=document.createEvent('MouseEvents');event.initEvent('dblclick', true, true);arguments[0].dispatchEvent(event);",element);
                        break;
                    }
                }
            } catch (Throwable e) {
                // Catching Throwable means assertions and Errors are also recorded against the
                // action instead of ending the run. The "performance" log is read first so the
                // browser's network and page events leading up to the failure are printed.
                StringBuilder str = new StringBuilder();
                LogEntries logs = webdriver.manage().logs().get("performance");
                for (LogEntry log : logs) {

                    JSONParser parser = new JSONParser();
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = (JSONObject) parser.parse(log.getMessage());
                    } catch (ParseException m) {
                        m.printStackTrace();
                    }
                    // Each performance log entry is a JSON document whose "message" object holds
                    // the browser event; that object is printed.
                    JSONObject message = (JSONObject) jsonObject.get("message");
                    str.append(message.toJSONString());
                    System.out.println(message.toJSONString());
                }

                // take the screenshot only when debug is set to false
                if(!flow.isDebug()) {
                    //Creating unique file name for the screen shot.
                    final String fileName = UUID.randomUUID() + ".png";
                    // A random UUID file name keeps screenshots from separate failures, and from
                    // concurrent runs, from overwriting each other.
                    boolean isScreenShotCaptured = capturePageScreenshotAndUploadToS3(webdriver, flow.getTargetFolder(), fileName);
                    if (isScreenShotCaptured) {
                        // The URL takes the form <cloudFront_url>/<target folder>/<uuid>.png; the
                        // property is read at failure time and is not validated here.
                        context.screenShotUrl(System.getProperty("cloudFront_url") + "/" + flow.getTargetFolder() + "/" + fileName);
                    } else {
                        context.screenShotUrl("NA");
                    }
                }
                // The exception is recorded under every failure policy, so the step's report is
                // Fail even when execution continues.
                context.addException(new ScriptedActionFailedException(this, e));
                // A null policy is treated as Abort. Any other policy returns true below, so the
                // step goes on with the next action.
                if(onFailureAction == null || onFailureAction == OnFailureAction.Abort) {
                    // Marks the whole process to exit with code 1 whenever an aborting failure
                    // occurs.
                    ControllerMain.setExitCode(1);
                    return false;  // break out of steps
                }
            }

            log.info("Execution end for action {} in step {}", name, getTransaction());
            return true;
        }
    }
}
