/*
 * Builds performance-test flows either from a control spreadsheet or from single-flow command-line
 * options, then runs them in parallel. main records the job status through DataBaseUtils around a
 * picocli execution, and picocli fills the option groups before calling run. run asks
 * ExecutionOptions for the flows; on a dry run it only initialises and logs them. Otherwise it
 * gives every flow one shared target folder, submits each flow to a fixed thread pool and blocks
 * until every flow's waitToFinish has returned. Kafka and Elasticsearch report options are copied
 * onto each flow before it runs.
 */
package com.telsavio.performanceautomation;

import com.telsavio.performanceautomation.model.AbstractFlow;
import com.telsavio.performanceautomation.model.Browser;
import com.telsavio.performanceautomation.model.BrowserMode;
import com.telsavio.performanceautomation.model.CacheMode;
import com.telsavio.performanceautomation.model.FlowType;
import com.telsavio.performanceautomation.model.scriptedflow.ScriptedFlow;
import com.telsavio.performanceautomation.model.simpleflow.SimpleFlow;
import com.telsavio.performanceautomation.utils.DataBaseUtils;
import com.telsavio.performanceautomation.utils.XlsxUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(mixinStandardHelpOptions = true, version = "1.0")
public class ControllerMain implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ControllerMain.class);

    /**
     * Static so that code outside the picocli run can change the result through setExitCode; main
     * passes whatever it holds to System.exit.
     */
    private static Integer exitCode;

    /**
     * Picocli groups are exclusive by default, so with multiplicity "1" exactly one of the control
     * file or the single-flow options must be given.
     */
    @CommandLine.ArgGroup(multiplicity = "1")
    private ExecutionOptions executionOptions;

    /**
     * Optional group: when no report option is given this stays null, which getFlows and toFlow
     * both check for.
     */
    @CommandLine.ArgGroup(multiplicity = "0..1")
    private ReportOptions reportOptions;

    @CommandLine.Mixin
    private GlobalOptions globalOptions;

    @Override
    public void run() {
        try {
            final List<? extends AbstractFlow<?>> flows = executionOptions.getFlows(reportOptions);
            if (flows.isEmpty()) {
                log.warn("No runnable flow found, exiting.");
                return;
            }

            // A dry run calls init on each flow so that its logged form reflects the parsed state,
            // and nothing is submitted.
            if (globalOptions.dryRun) {
                for (final AbstractFlow<?> flow : flows) {
                    flow.init();
                    log.info("{}", flow);
                }
                return;
            }

            // The timestamp is followed directly by a random UUID with no separator, so two runs
            // started in the same millisecond still get different folders; every flow of this run
            // shares the one folder.
            final String targetFolder = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date()) + UUID.randomUUID().toString();
            // The pool size is the smaller of the flow count and the CPU count. For example, 3
            // flows on 8 cores give 3 threads, and 20 flows give 8. The empty-list return above
            // keeps the size at 1 or more, which newFixedThreadPool requires.
            final ExecutorService executorService = Executors.newFixedThreadPool(Math.min(flows.size(), Runtime.getRuntime().availableProcessors()));
            try {
                // The target folder must be set before submit, since the flow starts working on
                // the pool as soon as it is submitted.
                flows.forEach((flow) -> {
                    flow.setTargetFolder(targetFolder);
                    flow.submit(executorService);
                });
                // Each flow's waitToFinish runs as its own async task. allOf completes only when
                // all of them finish, and get blocks run until then, rethrowing any task failure
                // wrapped in an ExecutionException.
                final CompletableFuture<Void> future = CompletableFuture.allOf(
                        flows.stream()
                                .map((flow) -> CompletableFuture.runAsync(flow::waitToFinish, executorService))
                                .toArray(CompletableFuture[]::new));
                future.get();
            } finally {
                // shutdown accepts no new tasks and lets running ones finish. After a one-minute
                // wait, shutdownNow interrupts whatever is still running.
                executorService.shutdown();
                if (!executorService.awaitTermination(1, TimeUnit.MINUTES)) {
                    executorService.shutdownNow();
                }
            }
        } catch (Exception e) {
            // Wrapping the checked exceptions lets run keep the Runnable signature; picocli
            // catches this and turns it into a nonzero return value from execute.
            throw new RuntimeException("Failed to run flows.", e);
        }
    }

    public static void main(String[] args) {
        DataBaseUtils dbUtil = new DataBaseUtils();
        // Starts the exit code at 0. The process exits with whatever value it holds afterwards:
        // picocli's code when the command line or the run failed, else 1 if a step failed.
        setExitCode(0);
        try {
            // The job status row is keyed by the Runid and NodeName system properties; it is set
            // to In Progress before any argument parsing happens.
            dbUtil.updateJobStatus(System.getProperty("Runid"), "In Progress", System.getProperty("NodeName"));
            // execute parses the arguments, calls run, and reports parse errors and exceptions
            // thrown from run as a return code instead of throwing them.
            final int commandExitCode = new CommandLine(new ControllerMain()).execute(args);
            if (commandExitCode != 0) {
                setExitCode(commandExitCode);
            }
            // The final status follows the picocli return code only, so a dry run or a run with no
            // flows is still recorded as Completed.
            dbUtil.updateJobStatus(System.getProperty("Runid"), commandExitCode == 0 ? "Completed" : "Failed", System.getProperty("NodeName"));
        } catch (Exception e) {e.printStackTrace(); setExitCode(1); dbUtil.updateJobStatus(System.getProperty("Runid"), "Failed", System.getProperty("NodeName"));}
        
        System.exit(getExitCode());
    }

    public static void setExitCode(Integer exitCode) {
        ControllerMain.exitCode = exitCode;
    }

    public static Integer getExitCode() {
        return exitCode;
    }

    public void setExecutionOptions(ExecutionOptions executionOptions) {
        this.executionOptions = executionOptions;
    }

    public void setReportOptions(ReportOptions reportOptions) {
        this.reportOptions = reportOptions;
    }

    public void setGlobalOptions(GlobalOptions globalOptions) {
        this.globalOptions = globalOptions;
    }

    static class GlobalOptions {
        @CommandLine.Option(names = {"--dry-run"}, description = "Parse and prints flows to execute without actually run them.")
        private boolean dryRun;

        public void setDryRun(boolean dryRun) {
            this.dryRun = dryRun;
        }
    }

    static class ExecutionOptions {
        @CommandLine.Parameters(index = "0", description = "The control XLS file with parameters for multiple executions.", arity = "0..1", paramLabel = "CONTROL_XLS_FILE")
        private File controlXlsFile;

        @CommandLine.ArgGroup(exclusive = false)
        private SingleFlowParameters singleFlowParameters;

        /**
         * With a control file, every flow read from the spreadsheet gets the same report option
         * objects; otherwise the single-flow options produce at most one flow.
         */
        List<? extends AbstractFlow<?>> getFlows(final ReportOptions reportOptions) throws IOException {
            if (controlXlsFile != null) {
                final List<AbstractFlow<?>> flows = XlsxUtils.readControllerScript(controlXlsFile);
                // When no report options were given, the flows keep whatever client options
                // XlsxUtils gave them.
                Optional.ofNullable(reportOptions).ifPresent((opt) ->
                        flows.forEach((f) -> {
                            f.setKafkaClientOptions(opt.kafkaClientOptions);
                            f.setElasticsearchClientOptions(opt.elasticsearchClientOptions);
                        }));
                return flows;
            } else {
                // toFlow returns null for a flow type it has no class for; that becomes an empty
                // list, which run logs and then returns.
                return Optional.ofNullable(singleFlowParameters.toFlow(reportOptions))
                        .map(Collections::singletonList)
                        .orElse(Collections.emptyList());
            }
        }

        public void setControlXlsFile(File controlXlsFile) {
            this.controlXlsFile = controlXlsFile;
        }

        public void setSingleFlowParameters(SingleFlowParameters singleFlowParameters) {
            this.singleFlowParameters = singleFlowParameters;
        }
    }

    /**
     * Both subgroups are non-exclusive, so either can be null when none of its options appear, and
     * that null is copied onto the flows as it is.
     */
    static class ReportOptions {
        @CommandLine.ArgGroup(exclusive = false)
        private KafkaClientOptions kafkaClientOptions;

        @CommandLine.ArgGroup(exclusive = false)
        private ElasticsearchClientOptions elasticsearchClientOptions;

        public void setKafkaClientOptions(KafkaClientOptions kafkaClientOptions) {
            this.kafkaClientOptions = kafkaClientOptions;
        }

        public void setElasticsearchClientOptions(ElasticsearchClientOptions elasticsearchClientOptions) {
            this.elasticsearchClientOptions = elasticsearchClientOptions;
        }
    }

    /**
     * Non-exclusive group: all required options must be given together whenever any option of this
     * group is used.
     */
    static class SingleFlowParameters {
        @CommandLine.Option(names = {"-a", "--application"}, required = true, description = "Application name")
        private String application;

        @CommandLine.Option(names = {"-l", "--location"}, required = true, description = "Location")
        private String location;

        @CommandLine.Option(names = {"-f", "--flow-xls-file"}, required = true, description = "The flow XLS file to be passed to the flow script.")
        private File flowXlsFile;

        @CommandLine.Option(names = {"-b", "--browser"}, required = true, description = "Browser to run the flow, values: ${COMPLETION-CANDIDATES}")
        private Browser browser;

        @CommandLine.Option(names = {"-n", "--flow-name"}, required = true, description = "Name of the flow.")
        private String flowName;

        @CommandLine.Option(names = {"-t", "--flow-type"}, defaultValue = "Simple", description = "Type of the flow, default: ${DEFAULT-VALUE}. Values: ${COMPLETION-CANDIDATES}")
        private FlowType flowType;

        @CommandLine.Option(names = {"-m", "--browser-mode"}, defaultValue = "Desktop", description = "Mode of the browser, default: ${DEFAULT-VALUE}. Values: ${COMPLETION-CANDIDATES}")
        private BrowserMode browserMode;

        @CommandLine.Option(names = {"-c", "--cache-mode"}, defaultValue = "Cache", description = "Cache mode, default: ${DEFAULT-VALUE}. values: ${COMPLETION-CANDIDATES}")
        private CacheMode cacheMode;

        /**
         * Converted with Duration.ofSeconds in toFlow, so the default of 300 becomes a five-minute
         * time limit.
         */
        @CommandLine.Option(names = {"-T", "--timeout"}, defaultValue = "300", description = "Timeout in seconds, default: ${DEFAULT-VALUE}.")
        private int timeInSeconds;

        @CommandLine.Option(names = {"-d", "--debug"}, description = "The debug mode, in which the result will be written to a local XLS file.")
        private boolean debug;

        /**
         * The flowType value selects the flow class: only Simple and Scripted are handled, and any
         * other value leaves flow null so that no option is applied.
         */
        AbstractFlow<?> toFlow(final ReportOptions reportOptions) {
            AbstractFlow<?> flow = null;

            if (flowType == FlowType.Simple) {
                flow = new SimpleFlow();
            } else if (flowType == FlowType.Scripted) {
                flow = new ScriptedFlow();
            }

            if (flow != null) {
                flow.setApplication(application);
                flow.setLocation(location);
                flow.setFlowScriptFile(flowXlsFile);
                flow.setName(flowName);
                flow.setType(flowType);
                flow.setBrowser(browser);
                flow.setBrowserMode(browserMode);
                flow.setCacheMode(cacheMode);
                flow.setTimeLimit(Duration.ofSeconds(timeInSeconds));
                flow.setDebug(debug);
                // A flow built from the command line is always enabled, whereas flows from the
                // spreadsheet keep the enabled state XlsxUtils gave them.
                flow.setEnabled(true);
                if (reportOptions != null) {
                    flow.setKafkaClientOptions(reportOptions.kafkaClientOptions);
                    flow.setElasticsearchClientOptions(reportOptions.elasticsearchClientOptions);
                }
            }

            return flow;
        }

        public void setApplication(String application) {
            this.application = application;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public void setFlowXlsFile(File flowXlsFile) {
            this.flowXlsFile = flowXlsFile;
        }

        public void setBrowser(Browser browser) {
            this.browser = browser;
        }

        public void setFlowName(String flowName) {
            this.flowName = flowName;
        }

        public void setFlowType(FlowType flowType) {
            this.flowType = flowType;
        }

        public void setBrowserMode(BrowserMode browserMode) {
            this.browserMode = browserMode;
        }

        public void setCacheMode(CacheMode cacheMode) {
            this.cacheMode = cacheMode;
        }

        public void setTimeInSeconds(int timeInSeconds) {
            this.timeInSeconds = timeInSeconds;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
    }
}
