/*
 * Defines a browser-driven flow that runs as a task on an executor and publishes the reports it
 * produces. submit stores the returned future, run calls init then execute and closes the web
 * driver in a finally block, and waitToFinish blocks on that future for at most timeLimit.
 * getWebDriver lazily builds one driver per flow and caches it, configured by browser, browserMode
 * and cacheMode. writeReportsBuffer hands reports either to the subclass's debug writer or
 * serializes each one to JSON for Kafka or Elasticsearch. Subclasses supply init, execute and the
 * debug report format.
 */
package com.telsavio.performanceautomation.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsavio.performanceautomation.ElasticsearchClientOptions;
import com.telsavio.performanceautomation.KafkaClientOptions;
import com.telsavio.performanceautomation.model.report.Report;
import com.telsavio.performanceautomation.utils.ElasticsearchUtils;
import com.telsavio.performanceautomation.utils.KafkaUtils;
import com.telsavio.performanceautomation.utils.XlsxUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.SystemUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.support.events.EventFiringWebDriver;

@Slf4j
@Getter
@Setter
@ToString(exclude = {"future", "webDriver"})
public abstract class AbstractFlow<T> implements Runnable {
    private String application;
    private String location;
    private String name;
    private FlowType type;
    private boolean enabled;
    private Browser browser;
    private BrowserMode browserMode;
    private CacheMode cacheMode;
    // Upper bound on how long waitToFinish waits for the task; it must be set before waitToFinish
    // is called.
    private Duration timeLimit;
    private boolean debug;
    private KafkaClientOptions kafkaClientOptions;
    private ElasticsearchClientOptions elasticsearchClientOptions;
    private File flowScriptFile;
    // Named lists of values looked up through getData.
    private Map<String, List<String>> data;
    // Set by submit and cleared only after waitToFinish sees the task complete; null means not
    // submitted or already finished.
    private Future<?>future;
    // Cached driver handed out by getWebDriver; closeWebDriver resets it to null so the next call
    // builds a fresh one.
    private EventFiringWebDriver webDriver;
    private String targetFolder;
    // Must run before waitToFinish; calling it again replaces the stored future without affecting
    // the earlier task.
    public final void submit(ExecutorService executorService){
        future = executorService.submit(this);
    }
    public final void waitToFinish(){
        if(future == null){
            throw new IllegalStateException("Not running.");
        }
        try {
            // A timeout only stops the wait and does not cancel the task, and the future stays
            // set, so a later call waits again.
            future.get(timeLimit.toMillis(), TimeUnit.MILLISECONDS);
            future = null;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.info("Wait failed: {}", getName(), e);
        }
    }
    @Override
    public final void run(){
        // Every Throwable is caught here, so the future completes normally even when init or
        // execute fails.
        try {
            init();
            execute();
        } catch (Throwable e) {
            log.error("Failed to execute flow: {}", getName(), e);
        }finally {
            // Runs whether execute succeeded or not, so the browser is shut down before the task
            // ends.
            closeWebDriver();
        }
    }
    public abstract void init() throws Exception;
    protected abstract void execute() throws Exception;
    protected abstract void writeDebugReport(List<T> reports, File reportFile) throws IOException;
    public final EventFiringWebDriver getWebDriver() {
        // In Incognito mode every call quits the previous driver, so each caller gets a fresh
        // private session and must not keep using an older handle.
        if(isIncognito()){
            closeWebDriver();	// Next time, create a new webdriver.
        }
        if(webDriver != null){
            return webDriver;
        }
        WebDriver driver = null;
        // Only Chrome gets the 600-second script timeout, and Internet Explorer keeps its default
        // window size.
        switch (browser){
            case Firefox:
                driver = new FirefoxDriver(getFirefoxOptions());
                driver.manage().window().maximize();
                break;
            case Chrome:
                driver = new ChromeDriver(getChromeOptions());
                driver.manage().window().maximize();
                driver.manage().timeouts().setScriptTimeout(600, TimeUnit.SECONDS);
                break;
            case InternetExplorer:
                driver = new InternetExplorerDriver(getIEOptions());
                break;
            case Edge:
                driver = new EdgeDriver(getEdgeOptions());
                driver.manage().window().maximize();
                break;
        }
        // The wrapper, not the raw driver, is what gets cached and later closed.
        webDriver = new EventFiringWebDriver(driver);
        return webDriver;
    }
    public final String getUserAgent(){
        // Returns a fixed string per browser, with Firefox's as the fallback; Chrome's differs
        // from the user-agent argument getChromeOptions passes to the launched browser.
        switch (browser){
            case Chrome:
                return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.75 Safari/537.36";
            case InternetExplorer:
                return "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko";
            case Edge:
                return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.75 Safari/537.36 Edg/86.0.622.38";
            default:
                return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.14; rv:81.0) Gecko/20100101 Firefox/81.0";
        }
    }
    // A missing key yields an empty list rather than null.
    public final List<String> getData(String dataKey){
        return data.getOrDefault(dataKey, Collections.emptyList());
    }
    // Prefills a report with this flow's configuration so callers only add measurements; the tool
    // field is fixed to USM.
    public final Report newReport(){
        Report report = new Report();
        report.setApplication(getApplication());
        report.setLocation(getLocation());
        report.setFlowName(getName());
        report.setFlowType(getType());
        report.setBrowserMode(getBrowserMode());
        report.setBrowser(getBrowser());
        report.setCacheMode(getCacheMode());
        report.setTool("USM");
        return report;
    }
    private void closeWebDriver(){
        if(webDriver != null){
            try {
                // Each window is closed individually first; a failure here is logged and quit is
                // still attempted.
                Set<String>windows = webDriver.getWindowHandles();
                for(String wh:windows){
                    webDriver.switchTo().window(wh);
                    webDriver.close();
                }
            }catch(Throwable e){
                log.error("Failed to close webdriver.");
            }
            try {
                webDriver.quit();
            }catch(Throwable e){
                log.error("Failed to quite webdriver.");
            }finally {
                // Cleared even if quit throws, so a broken driver is never handed out again.
                webDriver = null;
            }
        }
    }
    private boolean isIncognito(){
        if(cacheMode == CacheMode.Incognito){
            return true;
        }
        return false;
    }
    private ChromeOptions getChromeOptions(){
        // The driver path is a JVM-wide system property under user.dir/Drivers, so every flow in
        // the process shares it; Windows needs the .exe name.
        if(SystemUtils.IS_OS_WINDOWS){
            System.setProperty("webdriver.chrome.driver", System.getProperty("user.dir")+File.separator+"Drivers"+File.separator+"chromedriver.exe");
        }else {
            System.setProperty("webdriver.chrome.driver", System.getProperty("user.dir")+File.separator+"Drivers"+File.separator+"chromedriver");
        }
        ChromeOptions options = new ChromeOptions();
        LoggingPreferences logPrefs = new LoggingPreferences();
        logPrefs.enable(LogType.PERFORMANCE, Level.ALL);
        // Performance logging is requested under both capability key forms so it is enabled
        // whichever key the driver reads.
        options.setCapability("loggingPrefs", logPrefs);
        options.setCapability("goog:loggingPrefs", logPrefs);
        options.setAcceptInsecureCerts(true);
        options.addArguments("--no-sandbox");
        options.addArguments("--disable-dev-shm-usage");
        options.addArguments("--disable-software-rasterizer");
        options.addArguments("--enable-features=NetworkService");
        options.addArguments("user-agent=Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.75 Safari/537.36");
        options.addArguments("--disable-gpu");
        options.addArguments("window-size=1920,1080");
        options.addArguments("--disable-web-security");
        if(isIncognito()){
            options.addArguments("--incognito");
        }
        // Desktop leaves the options unchanged; Tablet and Mobile switch on Chrome's device
        // emulation by device name.
        switch (browserMode){
            case Tablet:
                Map<String, String> tablet = new HashMap<>();
                tablet.put("deviceName", "iPad Mini");
                options.setExperimentalOption("mobileEmulation", tablet);
                break;
            case Mobile:
                Map<String, String> mobile = new HashMap<>();
                mobile.put("deviceName", "iPhone XR");
                options.setExperimentalOption("mobileEmulation", mobile);
                break;
        }

        return options;
    }

    private FirefoxOptions getFirefoxOptions(){
        System.setProperty("webdriver.gecko.driver", System.getProperty("user.dir")+File.separator+"Drivers"+File.separator+"geckodriver"+(SystemUtils.IS_OS_WINDOWS ? ".exe" : ""));
        FirefoxOptions options = new FirefoxOptions();
        if(isIncognito()){
            options.addArguments("-private");
        }
        // Firefox gets no device emulation here, so Tablet and Mobile only set the window size,
        // e.g. 375 by 812 for Mobile.
        switch (browserMode){
            case Tablet:
                options.addArguments("--width=768");
                options.addArguments("--height=1024");
                break;
            case Mobile:
                options.addArguments("--width=375");
                options.addArguments("--height=812");
                break;
        }
        return options;
    }
    private EdgeOptions getEdgeOptions(){
        System.setProperty("webdriver.edge.driver", System.getProperty("user.dir")+File.separator+"Drivers"+File.separator+"msedgedriver"+(SystemUtils.IS_OS_WINDOWS ? ".exe" : ""));
        EdgeOptions options = new EdgeOptions();
        if(isIncognito()){
            options.addArguments("-inprivate");
        }
        // Same device emulation as Chrome, by device name; Desktop adds nothing.
        switch (browserMode){
            case Tablet:
                Map<String, String> tablet = new HashMap<>();
                tablet.put("deviceName", "iPad Mini");
                options.setExperimentalOption("mobileEmulation", tablet);
                break;
            case Mobile:
                Map<String, String> mobile = new HashMap<>();
                mobile.put("deviceName", "iPhone XR");
                options.setExperimentalOption("mobileEmulation", mobile);
                break;
        }
        return options;
    }

    private InternetExplorerOptions getIEOptions(){
        InternetExplorerOptions options = new InternetExplorerOptions();
        if(isIncognito()){
            // Only the private-browsing switch is set; browserMode is ignored for this browser.
            options.addCommandSwitches("-private");
        }
        return options;
    }
    // Logs an IOException instead of throwing it, so a reporting failure does not reach the
    // caller.
    public void writeReportsBuffer(List<T> reports, File file){
        try {
            writeReports(reports, file);
        } catch (IOException e) {
            log.error("Failed to write reports for {}: ", getName(), e);
        }
    }
    private void writeReports(List<T> reports, File reportFile) throws IOException {
        // Debug mode takes precedence over any client options; otherwise Kafka is used if
        // configured, else Elasticsearch, else nothing is written.
        if(isDebug()){
            log.info("Writing reports to local XLS file.");
            writeDebugReport(reports, reportFile);
        }else {
            Gson gson = new GsonBuilder().registerTypeAdapter(Duration.class, new DurationSerializer()).create();
            if(kafkaClientOptions != null){
                log.info("Sending reports to Kafka.");
                KafkaProducer<String, String>kp = KafkaUtils.getProducer(kafkaClientOptions);
                for(T t : reports){
                    String message = gson.toJson(t);
                    try {
                        // get() blocks until the send completes, so records go one at a time; a
                        // failed record is logged and the loop continues.
                        RecordMetadata metadata = kp.send(new ProducerRecord<>(kafkaClientOptions.getTopic(), message)).get();
                        log.info("Successfully sent report to kafka topic {}, metadata: {}", kafkaClientOptions.getTopic(), metadata);
                    } catch (InterruptedException | ExecutionException e) {
                        log.error("Failed to send report to Kafka topic {}, report: {}", kafkaClientOptions.getTopic(), message, e);
                    }
                }
                kp.close();
            }else if(elasticsearchClientOptions != null){
                log.info("Sending reports to Elasticsearch.");
                RestHighLevelClient rc = ElasticsearchUtils.getClient(elasticsearchClientOptions);
                for(T t : reports){
                    String message = gson.toJson(t);
                    System.out.println(message);
                    try {
                        IndexRequest indexRequest = new IndexRequest().id(UUID.randomUUID().toString()).index(elasticsearchClientOptions.getIndexName()).source(message, XContentType.JSON);
                        // index blocks until the document is indexed, so sends happen one at a
                        // time. A failed report is logged and the remaining reports are still sent.
                        IndexResponse response = rc.index(indexRequest, RequestOptions.DEFAULT);
                        log.info("Successfully sent report to Elasticsearch index {}, response: {}", elasticsearchClientOptions.getIndexName(), response);
                    } catch (Exception e) {
                        log.error("Failed to send report to Elasticsearch index {}, report: {}", elasticsearchClientOptions.getIndexName(), message, e);
                    }
                }
                rc.close();
            }
        }
    }
    protected File getDebugReportFile() throws IOException {
        String reportsFolderPath = System.getProperty("user.dir")+File.separator+"Reports"+File.separator;
        // Strips only the last extension: checkout.flow.json becomes checkout.flow, while a name
        // like .data, with the dot at index 0, is kept whole.
        String scriptFile=getFlowScriptFile().getName();
        int j = scriptFile.lastIndexOf('.');
        if(j > 0){
            scriptFile = scriptFile.substring(0, j);
        }
        // With script checkout.json and browser Chrome this yields
        // Reports/checkout-Chrome-<current millis>.xlsx; the millisecond suffix keeps separate
        // runs from overwriting each other unless two start in the same millisecond.
        File file = new File(reportsFolderPath+scriptFile+"-"+browser+"-"+System.currentTimeMillis()+".xlsx");
        XlsxUtils.writeEmptyReport(file);
        return file;
    }
    // Writes a Duration as its ISO-8601 text rather than its internal fields, e.g. 1500 ms becomes
    // PT1.5S.
    private static class DurationSerializer implements JsonSerializer<Duration>{
        @Override
        public JsonElement serialize(Duration src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }
}
