/*
 * Holds one step of a simple flow. The step picks a URL from the flow's data for the current
 * iteration and loads it in the flow's WebDriver, where it measures time to first byte and full
 * load time from Navigation Timing. It then fetches the HTTP status with a separate request and
 * can add Lighthouse metrics. The result is one Report with a Pass or Fail status and an error
 * message. Page-load and Lighthouse failures are logged and recorded in the report, while an empty
 * data list or an unknown selection type throws.
 */
package com.telsavio.performanceautomation.model.simpleflow;

import com.google.common.base.Stopwatch;
import com.telsavio.performanceautomation.ControllerMain;
import com.telsavio.performanceautomation.model.AbstractStep;
import com.telsavio.performanceautomation.model.BrowserMode;
import com.telsavio.performanceautomation.model.CacheMode;
import com.telsavio.performanceautomation.model.SelectionType;
import com.telsavio.performanceautomation.model.Status;
import com.telsavio.performanceautomation.model.report.LighthouseReport;
import com.telsavio.performanceautomation.model.report.Report;
import com.telsavio.performanceautomation.model.report.WebVitalsData;
import com.telsavio.performanceautomation.utils.LighthouseUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import lombok.Setter;
import lombok.ToString;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Setter
@ToString
public final class SimpleFlowStep extends AbstractStep<Report, SimpleFlow> {

	private static final Logger log = LoggerFactory.getLogger(SimpleFlowStep.class);

	public SimpleFlowStep(SimpleFlow simpleFlow) {
		super(simpleFlow);
	}

	/**
	 * Looks up the URL list stored in the flow under dataKey; selectUrl rejects an empty list.
	 */
	public final List<String> getData() {
		return getFlow().getData(dataKey);
	}

	/**
	 * Text that the browser's final URL, after any redirects, must contain for the step to pass.
	 */
	private String urlStringCheck;
	private boolean lighthouse;
	private String dataKey;
	private SelectionType selectionType;

	@Override
	public List<Report> execute() {
		log.info("Running simple flow step: {}. {}", getStepNumber(),
				getDescription());
		Report report;
		List<Report> reports = new ArrayList<Report>();
		// Reads the flow's iteration counter field directly, so the URL depends on how many passes
		// the flow has made.
		String url = selectUrl(getFlow().iterationId);
		log.info("URL to check: {}", url);
		report = testUrl(url);
		reports.add(report);
		log.info("Number of Reports: {}", reports.size());
		return reports;
	}

	private Report testUrl(String url) {
		SimpleFlow flow = getFlow();

		String userAgent = flow.getUserAgent();
		BrowserMode browserMode = flow.getBrowserMode();
		CacheMode cacheMode = flow.getCacheMode();
		Report report = flow.newReport();
		String targetFolder = flow.getTargetFolder();
		// This is a placeholder; SimpleFlow overwrites it with the real iteration number.
		report.setIterationId("");
		// Times the whole step, including the HTTP status request and any Lighthouse run.
		Stopwatch stopwatch = Stopwatch.createStarted();
		String currentUrl = "";
		try {
			report.setRunid(System.getProperty("Runid"));
			report.setExecutionid(System.getProperty("Executionid"));
			EventFiringWebDriver webDriver = this.getFlow().getWebDriver();
			log.info("Opening: {} in webdriver", url);
			report.setTimestamp(Instant.now());
			webDriver.get(url);
			// Navigation Timing values are in milliseconds and are divided by 1000 below, for
			// example 1500 ms becomes 1.5 seconds.
			long loadTime = (long) webDriver.
					executeScript("return (window.performance.timing.loadEventEnd-window.performance.timing.navigationStart)");
			long ttfb = (long) webDriver.
					executeScript("return (window.performance.timing.responseStart-window.performance.timing.navigationStart)");
			WebVitalsData webVitalsData = new WebVitalsData();
			webVitalsData.setTimeToFirstByte((double) ttfb / 1000);
			webVitalsData.setFullLoadTime((double) loadTime / 1000);
			report.setTTFB(webVitalsData.getTimeToFirstByte());
			report.setFullLoad(webVitalsData.getFullLoadTime());

			currentUrl = webDriver.getCurrentUrl();
			log.info("Current URL: {}", currentUrl);
			report.setUrlStringCheckPresent(currentUrl.contains(urlStringCheck));
		} catch (Throwable e) {
			log.error("Failed to load page in WebDriver {}", url, e);
		}
		// A fresh connection outside the browser, sent with the flow's user agent; -1 means an I/O
		// error.
		report.setHttpStatus(httpGetStatus(url, userAgent));
		// Cleared so that only the Lighthouse catch and the failure branches below set a message.
		report.setErrorMessage("");
		if (this.lighthouse) {
			try {
				LighthouseReport lhReport = new LighthouseUtils().getLighthouseReport(url, browserMode, cacheMode, targetFolder);
				report.setFCP(lhReport.getFirstContentfulPaint());
				report.setTTI(lhReport.getTimeToInteractive());
				report.setLCP(lhReport.getLargestContentfulPaint());
				report.setTBT(lhReport.getTotalBlockingTime());
				report.setCLS(lhReport.getCumulativeLayoutShift());
				report.setSI(lhReport.getSpeedIndex());
				report.setPerformance(lhReport.getPerformanceScoring());
				report.setLHurl(lhReport.getReportURL());
			} catch (Exception e) {
				log.error("Failed to get lighthouse report for {}", url, e);
				report.setErrorMessage(e.toString());
				report.setStatus(Status.Fail);
				// After a failure the Lighthouse fields are nulled instead of left half filled.
				excludeLightHouseReport(report);
			}

		} else {
			excludeLightHouseReport(report);

		}
		Duration time = stopwatch.stop().elapsed();
		report.setTime((double) time.toMillis() / 1000);
		report.setUrl(url);
		report.setTransactionName(this.getTransaction());
		System.out.println(report.getErrorMessage());

		// A status still null here counts as Pass; only a Fail set by the Lighthouse catch forces
		// failure.
		Optional<Status> optionalStatus = Optional.ofNullable(report.getStatus());
		// For example, HTTP 302 with the check string present and no Lighthouse failure gives
		// Pass, while HTTP 404 gives Fail.
		report.setStatus(report.isUrlStringCheckPresent() && report.getHttpStatus() != -1 && report.getHttpStatus() < 400
				&& !((optionalStatus.orElse(Status.Pass).equals(Status.Fail))) ? Status.Pass : Status.Fail);
		// Messages go by priority: HTTP error first, then I/O error, then the URL check; if only
		// Lighthouse failed, its exception text stays.
		if (report.getStatus() != Status.Pass) {
			if (report.getHttpStatus() >= 400) {
				report.setErrorMessage("Http status: " + report.getHttpStatus());
			} else if (report.getHttpStatus() == -1) {
				report.setErrorMessage("I/O error for url: " + url);
			} else if (!report.isUrlStringCheckPresent()) {
				report.setErrorMessage(
						String.format("URL string check failed, %s was not found in URL %s.", urlStringCheck, currentUrl)
				);
			}
		}
		report.setErrorImageUrl("");
		return report;
	}

	/**
	 * Returns the response code, or -1 when the connection or read throws an IOException.
	 */
	private int httpGetStatus(String url, String userAgent) {
		try {
			log.info("Getting HTTP status for {}", url);
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestProperty("User-Agent", userAgent);
			int status = urlConnection.getResponseCode();
			urlConnection.disconnect();
			return status;
		} catch (IOException e) {
			log.error("Failed to get http status for {}", url, e);
			return -1;
		}
	}

	/**
	 * With Sequential and three URLs, iteration 4 picks index (4-1) % 3 = 0, so the list wraps
	 * around; Random creates a new generator on each call.
	 */
	private String selectUrl(int iterationId) {
		List<String> data = getData();
		if(data.isEmpty()) {
			throw new IllegalStateException("No data associated with data key: " + dataKey);
		}
		switch(selectionType) {
			case Single:
				return data.get(0);
			case Random:
				return data.get(new Random().nextInt(data.size()));
			case Sequential:
				return data.get((iterationId - 1) % data.size());
			default:
				// Sets the process exit code before throwing, so the failure shows in the run's
				// outcome.
				ControllerMain.setExitCode(1);
				throw new IllegalStateException("Unknown selection type: " + selectionType);
		}
	}

	/**
	 * Nulls every Lighthouse field so that reports without Lighthouse data carry none.
	 */
	public static void excludeLightHouseReport(Report report) {
		report.setFCP(null);
		report.setTTI(null);
		report.setLCP(null);
		report.setTBT(null);
		report.setCLS(null);
		report.setSI(null);
		report.setPerformance(null);
		report.setLHurl(null);
	}

}
