/*
 * Repeats a list of scripted steps until a time limit passes and writes the Report rows they
 * return. init hands this flow to XlsxUtils.initializeScriptedFlow, links each step back to the
 * flow and starts the clock, so it must run before execute. On each pass, execute takes a
 * WebDriver, runs the steps in order, tags their reports with the pass number and buffers them for
 * writing, using a debug report file only in debug mode. writeDebugReport writes those rows
 * through XlsxUtils.
 */
package com.telsavio.performanceautomation.model.scriptedflow;

import com.telsavio.performanceautomation.model.AbstractFlow;
import com.telsavio.performanceautomation.model.report.Report;
import com.telsavio.performanceautomation.utils.XlsxUtils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a Scripted Flow.
 *
 */
public final class ScriptedFlow extends AbstractFlow<Report> {

    private static final Logger log = LoggerFactory.getLogger(ScriptedFlow.class);

    @Setter
    private List<ScriptedFlowStep> steps;

    @Setter
    private Map<String, ElementSelector> elements;

    @Getter
    @Setter
    private EventFiringWebDriver flowWebDriver;

    @Setter
    Instant startTime;

    @Override
    public void init() throws Exception {
        // steps must be non-null after this call, because the next line iterates over it.
        XlsxUtils.initializeScriptedFlow(this);
        // Gives every step a reference back to this flow before any step runs.
        steps.forEach(s -> s.setFlow(this));
        // Set last, so the time limit counts from the end of initialisation; execute throws a
        // NullPointerException if init never ran.
        startTime = Instant.now();
    }

    public ElementSelector getElement(String element) {
        // Returns null for a name that is not in the map.
        return elements.get(element);
    }

    @Override
    protected void execute() throws Exception {
        // Stays null outside debug mode, and that null file is passed on to writeReportsBuffer.
        File reportFile = null;
        if(isDebug()){
            reportFile = getDebugReportFile();
        }
        int iterationId = 1;
        // break if Timelimit exceeded
        while (Duration.between(startTime, Instant.now()).compareTo(getTimeLimit()) < 0) {
            try {
                // Reassigned at the start of every pass, before any step runs, so getFlowWebDriver
                // returns the driver for the current pass.
                flowWebDriver = getWebDriver();
                for (ScriptedFlowStep step : steps) {
                    List<Report> reports = step.execute();
                    for (Report report : reports) {
                        report.setIterationId(String.valueOf(iterationId));
                    }
                    writeReportsBuffer(reports, reportFile);
                    // break leaves only this step loop: the remaining steps are skipped, but
                    // iterationId still increments and the while loop starts another pass if time
                    // remains.
                    if (step.isShouldAbort()) {
                        log.info("Step-{} {} failed, aborting the whole flow.", step.getStepNumber(), step.getTransaction());
                        break;
                    }
                }
                iterationId++;
            } catch (WebDriverException e) {
                log.error("Error with webdriver ", e);
            }
        }
    }
    @Override
    protected void writeDebugReport(List<Report> reports, File reportFile) throws IOException {
        XlsxUtils.writeSimpleReport(reports, reportFile);
    }

    @Override
    public String toString() {
        return "ScriptedFlow(" +
                "super=" + super.toString() +
                ", steps=" + steps +
                ", elements=" + elements +
                ", flowWebDriver=" + getFlowWebDriver() +
                ", startTime=" + startTime +
                ')';
    }
}
