/*
 * Runs a list of steps over and over until the flow's time limit has passed. Each step's reports
 * are stamped with a 1-based iteration number and handed to the report buffer. init must run
 * before execute: it fills the flow's fields from a spreadsheet, links each step back to this flow
 * and records the start time that bounds the loop. Steps read iterationId straight from this
 * object while they run.
 */
package com.telsavio.performanceautomation.model.simpleflow;

import com.telsavio.performanceautomation.model.AbstractFlow;
import com.telsavio.performanceautomation.model.report.Report;
import com.telsavio.performanceautomation.utils.XlsxUtils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Setter
@ToString(callSuper = true)
public class SimpleFlow extends AbstractFlow<Report> {

    private static final Logger log = LoggerFactory.getLogger(SimpleFlow.class);

    private List<SimpleFlowStep> steps;
    Instant startTime;
    int iterationId;

    @Override
    public void init() throws Exception {

        XlsxUtils.initializeSimpleFlow(this);
        // Steps need this link because they read the iteration id, data lists and WebDriver from
        // the flow.
        steps.forEach(s -> s.setFlow(this));

        // The clock starts after the spreadsheet load, so setup time does not count against the
        // time limit.
        startTime = Instant.now();
    }

    @Override
    protected void execute() throws IOException {

        File reportFile = null;
        // Outside debug mode reportFile stays null when it is passed to writeReportsBuffer.
        if(isDebug()) {
            reportFile = getDebugReportFile();
        }

        // Starts at 1 because sequential URL selection in SimpleFlowStep subtracts 1 before taking
        // the modulo.
        iterationId = 1;
        // Repeat all steps until the configured time limit has elapsed
        while(Duration.between(startTime, Instant.now()).compareTo(getTimeLimit()) < 0) {
            // The time limit is checked only between passes, so a pass that starts before the
            // limit runs every step to the end.
            for(SimpleFlowStep step : steps) {
                List<Report> reports = step.execute();
                for(Report report : reports) {
                    // Replaces the empty iteration id that testUrl puts on each report.
                    report.setIterationId(String.valueOf(iterationId));
                }
                writeReportsBuffer(reports, reportFile);
            }
            iterationId++;
        }
    }

    @Override
    protected void writeDebugReport(List<Report> reports, File reportFile) throws IOException {
        XlsxUtils.writeSimpleReport(reports, reportFile);
    }
}
