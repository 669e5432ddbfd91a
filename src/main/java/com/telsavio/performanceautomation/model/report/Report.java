/*
 * Carries one measured result row for serialisation with Gson: timing metrics, run and execution
 * identifiers, browser settings, outcome and error details. Every setter except setTimestamp
 * stores its argument unchanged, and every getter returns the stored value. Metric fields are
 * boxed Doubles so they can be null, and by default Gson leaves null fields out of its output. The
 * primitive fields urlStringCheckPresent, httpStatus and time always carry a value, defaulting to
 * false or 0. The timestamp is kept as a preformatted string and can only be set from an Instant.
 */
package com.telsavio.performanceautomation.model.report;

import com.google.gson.annotations.SerializedName;
import com.telsavio.performanceautomation.model.Browser;
import com.telsavio.performanceautomation.model.BrowserMode;
import com.telsavio.performanceautomation.model.CacheMode;
import com.telsavio.performanceautomation.model.FlowType;
import com.telsavio.performanceautomation.model.Status;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import lombok.ToString;

/**
 * This class encapsulates various performance metrics data and other identifier.
 */
@ToString
public class Report {

    @SerializedName("Tool")
    private String tool;
    @SerializedName("Application")
    private String application;
    @SerializedName("FlowName")
    private String flowName;
    /**
     * A boxed Double stays null until it is set, which lets a missing metric differ from a real 0.
     */
    @SerializedName("TTFB")
    private Double TTFB;
    @SerializedName("FullLoad")
    private Double FullLoad;
    @SerializedName("FCP")
    private Double FCP;
    @SerializedName("TTI")
    private Double TTI;
    @SerializedName("LCP")
    private Double LCP;
    @SerializedName("TBT")
    private Double TBT;
    @SerializedName("CLS")
    private Double CLS;
    @SerializedName("SI")
    private Double SI;
    @SerializedName("Performance")
    private Double Performance;
    @SerializedName("LHurl")
    private String LHurl;
    @SerializedName("RunID")
    private String Runid;
    @SerializedName("ExecutionID")
    private String Executionid;
    @SerializedName("FlowType")
    private FlowType flowType;
    @SerializedName("Mode")
    private BrowserMode browserMode;
    @SerializedName("Browser")
    private Browser browser;
    @SerializedName("Cache")
    private CacheMode cacheMode;
    @SerializedName("Location")
    private String location;
    @SerializedName("TimeStamp")
    private String timestamp;
    @SerializedName("TransactionName")
    private String transactionName;
    @SerializedName("URL")
    private String url;
    private boolean urlStringCheckPresent;
    // might be 0 if not collected
    private int httpStatus;
    @SerializedName("Status")
    private Status status;
    @SerializedName("ErrorMessage")
    private String errorMessage;
    @SerializedName("ErrorImageUrl")
    private String errorImageUrl;
    @SerializedName("IterationID")
    private String iterationId;
    /**
     * Written under the key ResponseTime; as a primitive double it reads 0.0 when never set.
     */
    @SerializedName("ResponseTime")
    private double time;

    /**
     * Converts the Instant to a UTC string with millisecond precision and no zone suffix, and
     * stores null for a null argument. The formatter needs a zone because an Instant has no
     * calendar fields of its own; without one, formatting a year or hour pattern throws
     * UnsupportedTemporalTypeException. SSS prints only the first three fractional digits, so
     * sub-millisecond parts are dropped rather than rounded.
     */
    public void setTimestamp(Instant timestamp) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
        this.timestamp = Optional.ofNullable(timestamp)
                .map(formatter::format)
                .orElse(null);
    }

    /**
     * Leaves every field at its default, so a Report is filled in one value at a time through its
     * setters.
     */
    public Report() {
    }

    public String getTool() {
        return tool;
    }

    public String getApplication() {
        return application;
    }

    public String getFlowName() {
        return flowName;
    }

    public Double getTTFB() {
        return TTFB;
    }

    public Double getFullLoad() {
        return FullLoad;
    }

    public Double getFCP() {
        return FCP;
    }

    public Double getTTI() {
        return TTI;
    }

    public Double getLCP() {
        return LCP;
    }

    public Double getTBT() {
        return TBT;
    }

    public Double getCLS() {
        return CLS;
    }

    public Double getSI() {
        return SI;
    }

    public Double getPerformance() {
        return Performance;
    }

    public String getLHurl() {
        return LHurl;
    }

    public String getRunid() {
        return Runid;
    }

    public String getExecutionid() {
        return Executionid;
    }

    public FlowType getFlowType() {
        return flowType;
    }

    public BrowserMode getBrowserMode() {
        return browserMode;
    }

    public Browser getBrowser() {
        return browser;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Returns the string produced by setTimestamp, not an Instant, so a caller that needs a time
     * value must parse this pattern back.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUrlStringCheckPresent() {
        return urlStringCheckPresent;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public Status getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorImageUrl() {
        return errorImageUrl;
    }

    public String getIterationId() {
        return iterationId;
    }

    public double getTime() {
        return time;
    }

    public void setTool(String tool) {
        this.tool = tool;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    /**
     * Passing null clears the metric, and Gson then omits it from the output by default.
     */
    public void setTTFB(Double TTFB) {
        this.TTFB = TTFB;
    }

    public void setFullLoad(Double FullLoad) {
        this.FullLoad = FullLoad;
    }

    public void setFCP(Double FCP) {
        this.FCP = FCP;
    }

    public void setTTI(Double TTI) {
        this.TTI = TTI;
    }

    public void setLCP(Double LCP) {
        this.LCP = LCP;
    }

    public void setTBT(Double TBT) {
        this.TBT = TBT;
    }

    public void setCLS(Double CLS) {
        this.CLS = CLS;
    }

    public void setSI(Double SI) {
        this.SI = SI;
    }

    public void setPerformance(Double Performance) {
        this.Performance = Performance;
    }

    public void setLHurl(String LHurl) {
        this.LHurl = LHurl;
    }

    public void setRunid(String Runid) {
        this.Runid = Runid;
    }

    public void setExecutionid(String Executionid) {
        this.Executionid = Executionid;
    }

    public void setFlowType(FlowType flowType) {
        this.flowType = flowType;
    }

    public void setBrowserMode(BrowserMode browserMode) {
        this.browserMode = browserMode;
    }

    public void setBrowser(Browser browser) {
        this.browser = browser;
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrlStringCheckPresent(boolean urlStringCheckPresent) {
        this.urlStringCheckPresent = urlStringCheckPresent;
    }

    /**
     * Stores the status code as given, with no range check, so any int is accepted.
     */
    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorImageUrl(String errorImageUrl) {
        this.errorImageUrl = errorImageUrl;
    }

    /**
     * Takes a string; ScriptedFlow.execute fills it from its numeric iteration counter.
     */
    public void setIterationId(String iterationId) {
        this.iterationId = iterationId;
    }

    /**
     * Takes a primitive, so unlike the metric setters it cannot reset the value to null.
     */
    public void setTime(double time) {
        this.time = time;
    }
}
