/*
 * Runs the Lighthouse command-line tool as a child process against a URL, publishes its HTML
 * report and reads metrics from its JSON report. getLighthouseReport calls runLighthouse, which
 * picks a timestamped output path, builds flags from the browser mode, the cache mode and the OS,
 * waits for the process, and returns the ".report.json" file. The sibling HTML file goes to S3
 * when the s3baseurl property is set, otherwise to an FTP server through uploadReport and
 * uploadSingleFile. The JSON is then parsed into nested maps, timing audits are converted from
 * milliseconds to seconds, and the performance score is scaled to 0-100.
 */
package com.telsavio.performanceautomation.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.telsavio.performanceautomation.model.BrowserMode;
import com.telsavio.performanceautomation.model.CacheMode;
import com.telsavio.performanceautomation.model.report.LighthouseReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LighthouseUtils
{
    private static final Logger log = LoggerFactory.getLogger(LighthouseUtils.class);

    /**
     * A failed upload does not fail the call; it only sets the report URL to "NA". A failure while
     * running Lighthouse or parsing its JSON is logged and rethrown as IllegalStateException.
     */
    public LighthouseReport getLighthouseReport(final String url, final BrowserMode browserMode, final CacheMode cacheMode, final String targetFolder)
    {
        final LighthouseReport report = new LighthouseReport();

        try {

        	File reportJsonfile = runLighthouse(url, browserMode, cacheMode, targetFolder);
        	
            // Only the presence of s3baseurl is tested; its value is not read here.
            if(System.getProperty("s3baseurl")==null) {
            	// The HTML report shares the JSON report's base name: for X.report.json,
            	// removeExtension gives X.report, so the HTML file is X.report.html.
            	String remoteFilePath = uploadReport(FilenameUtils.removeExtension(reportJsonfile.getAbsolutePath())+".html");
            	
                if (remoteFilePath!=null) {
                	// The public link is built from the random remote name returned by the upload,
                	// not from the local file name.
                	report.setReportURL("http://"+System.getProperty("tomcatPublicIP")+":8080/reports/"+FilenameUtils.getName(remoteFilePath));
                }else{
                	report.setReportURL("NA");
                }
            }
            else{
            	boolean isFileUploadedToS3 = S3Utils.uploadFileToS3(targetFolder,(FilenameUtils.removeExtension(reportJsonfile.getAbsolutePath()))+".html");
            	if(isFileUploadedToS3)
            	{
        			report.setReportURL(System.getProperty("cloudFront_url")+"/"+targetFolder+"/"+FilenameUtils.removeExtension(reportJsonfile.getName())+".html");

            	}
            	else
            	{
            		report.setReportURL("NA");
            	}
            }

            log.info("Lighthouse report {}", reportJsonfile.getAbsolutePath());

            final Gson gson = new Gson();
            try ( BufferedReader reader = Files.newBufferedReader(reportJsonfile.toPath(), StandardCharsets.UTF_8) ) {
                // Gson turns JSON objects into maps and JSON numbers into Double; getMapValue's
                // cast and getNumericValue's cast depend on this.
                final Map<String, Object> lighthouseReport = gson.fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
                Map<String, Object> audits = getMapValue(lighthouseReport,"audits");
                // Timing audits report numericValue in milliseconds, so 2350 becomes 2.35 seconds.
                // A missing audit gives -1, which becomes -0.001.
                report.setFirstContentfulPaint(getNumericValue(audits,"first-contentful-paint")/1000.0);
                report.setLargestContentfulPaint(getNumericValue(audits,"largest-contentful-paint")/1000.0);
                report.setTimeToInteractive(getNumericValue(audits,"interactive")/1000.0);
                report.setTotalBlockingTime(getNumericValue(audits,"total-blocking-time")/1000.0);
                // Cumulative layout shift has no unit, so it is not divided.
                report.setCumulativeLayoutShift(getNumericValue(audits,"cumulative-layout-shift"));
                report.setSpeedIndex(getNumericValue(audits,"speed-index")/1000.0);
                Map<String, Object> categories = getMapValue(lighthouseReport, "categories");
                // Category scores run from 0 to 1, so 0.87 becomes 87.0. A missing score gives -1,
                // which becomes -100.0.
                report.setPerformanceScoring(getScore(categories, "performance")*100.0);
            }
        } catch (Exception e) {
            log.error("Failed to run lighthouse for {}", url, e);
            throw new IllegalStateException("Failed to run lighthouse. ");
        }
        return report;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getMapValue(Map<String, Object> report, String key)
    {
        // Returns null when the key is absent.
        return (Map<String, Object>) report.get(key);
    }

    /**
     * Returns -1 when either the audit or its numericValue is absent.
     */
    private double getNumericValue(Map<String, Object> audits, String key)
    {
        final Map<String, Object> obj = getMapValue(audits, key);
        if ( null != obj) {
            final Object value = obj.get("numericValue");
            if ( null != value ) {
                return (double) value;
            }
        }
        return -1;
    }

    private double getScore(Map<String, Object> categories, String key)
    {
        final Object value = categories.get(key);
        if ( null != value ) {
            try {
                // The category map is turned back into text and re-parsed as a JsonObject. A parse
                // error, a missing score or a null score throws, and the catch turns that into -1.
                JsonObject jsonObject = new Gson().fromJson(value.toString(), JsonObject.class);
                return jsonObject.get("score").getAsDouble();
            } catch (Exception e) {
                // Do nothing.
            }
        }
        return -1;
    }

    /**
     * Defaults to "lighthouse", which the operating system resolves from PATH, unless
     * lighthouse.binary.path names the binary.
     */
    private String getLighthouseBinary()
    {
        final String filePath = System.getProperty("lighthouse.binary.path");
        if (filePath == null) {
            return "lighthouse";
        } else {
            return filePath;
        }
    }

    private File runLighthouse(final String url, final BrowserMode browserMode, final CacheMode cacheMode, final String targetFolder) throws IOException, InterruptedException
    {
        File reportPath;
        try{

        	final Path path = Paths.get(System.getProperty("user.dir")+File.separator+"Reports", targetFolder);
            if ( !Files.exists(path) ) {
                // createDirectory makes only the last level, so the Reports directory must already
                // exist. If it does not, the exception sends the run to the fallback path below.
                Files.createDirectory(path);
                // The S3 folder marker is created only when the local folder is newly made.
                if(System.getProperty("s3baseurl")!=null)
                    S3Utils.createFolder(targetFolder);
            }
            reportPath = Paths.get(path.toString(), "lighthouse-report_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date())).toFile().getCanonicalFile();
            log.info("Generating lighthouse report at {}", reportPath.getAbsolutePath());
        }
        catch(Exception e){
        	// Fallback path: a relative "reports" directory and a bare timestamp, without the
        	// lighthouse-report_ prefix.
        	reportPath = Paths.get(Paths.get("reports").toString(), new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date())).toFile().getCanonicalFile();
            log.error("lighthouse HTML report: not generating in the respective result folder, defaulting to report folder at: {}",reportPath.getAbsolutePath() + ".report.json",e);
        }
        final List<String> commandAndArgs = new ArrayList<>();

        commandAndArgs.add(getLighthouseBinary());
        if (SystemUtils.IS_OS_WINDOWS)
        {
            // On Windows the URL is wrapped in literal quotes.
            commandAndArgs.add("\"" + url + "\"");
        }
        else
        {
            commandAndArgs.add(url);
        }
        commandAndArgs.add("--chrome-flags=\"--headless\"");
        // Both thresholds are in milliseconds: 20 seconds of CPU quiet here, and up to 60 seconds
        // of page-load wait further down.
        commandAndArgs.add("--cpuQuietThresholdMs=20000");
        // Two --output flags make Lighthouse write both formats, appending ".report.html" and
        // ".report.json" to --output-path. getLighthouseReport and the return below rely on this.
        commandAndArgs.add("--output=html");
        commandAndArgs.add("--output=json");
        commandAndArgs.add("--output-path=" + reportPath.getAbsolutePath());
        switch (browserMode) {
            case Tablet:
            // Tablet shares the mobile form factor.
            case Mobile:
                commandAndArgs.add("--form-factor=mobile");
                break;
            case Desktop:
                commandAndArgs.add("--preset=desktop");
                break;
        }
        commandAndArgs.add("--throttling-method=simulate");

        // Incognito adds the incognito Chrome flag on every OS. Outside Windows it also adds the
        // no-sandbox and shared-memory flags.
        if (cacheMode == CacheMode.Incognito)
        {
            if (!SystemUtils.IS_OS_WINDOWS)
            {
                commandAndArgs.add("--chrome-flags=--incognito --no-sandbox=true --disable-dev-shm-usage");
            }
            else
            {
                commandAndArgs.add("--chrome-flags=--incognito");
            }
        }
        else
        {
            if (SystemUtils.IS_OS_WINDOWS)
            {
                // Only on Windows does the non-incognito mode keep browser storage between runs.
                // Elsewhere it passes just the sandbox and shared-memory flags.
                commandAndArgs.add("--disable-storage-reset");
            }
            else {
                commandAndArgs.add("--chrome-flags=--no-sandbox=true --disable-dev-shm-usage");
            }
        }
        commandAndArgs.add("--max-wait-for-load=60000");

        final ProcessBuilder pb = new ProcessBuilder(commandAndArgs.toArray(new String[0]));
        // Merging stderr into stdout lets a single reader drain both streams, so the child cannot
        // stall on a full pipe.
        pb.redirectErrorStream(true);
        final Process proc = pb.start();

        // The reader thread prefixes each output line and ends when the process closes its output.
        new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                input.lines().map(l -> "[lighthouse] " + l).forEach(System.out::println);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();

        // The exit code is not checked, so a failed run only shows up when the JSON file cannot be
        // read.
        proc.waitFor();

        // Lighthouse appends ".report.json" to the output path, so this is the JSON report's
        // location.
        return Paths.get(reportPath.getAbsolutePath() + ".report.json").toFile().getCanonicalFile();
    }
    
    /**
     * Returns the remote file name, or null on any failure. The name joins a random UUID with the
     * current milliseconds.
     */
    public String uploadReport(String report) {
		FTPClient ftpClient = null;
		String remoteFilePath=null;
		try {
			remoteFilePath = "Light-House-Report-" + UUID.randomUUID().toString()
					+ System.currentTimeMillis() + ".html";
			File targetReport = new File(report);
			String localDirPath = targetReport.getParent();

			String server = null;
			int port = 2121;
			String user = "admin";
			String pass = "<FTP_PASSWORD>";
			boolean enableProxy = Boolean.parseBoolean(System.getProperty("enableProxy"));
			// With enableProxy true, the connection goes through an HTTP proxy tunnel to
			// tomcatPublicIP. Otherwise it goes directly to tomcatPrivateIP. Both use port 2121.
			if (enableProxy) {
				server = System.getProperty("tomcatPublicIP");
				ftpClient = new FTPHTTPClient("web-proxy.example",
						8088);
			} else {
				server = System.getProperty("tomcatPrivateIP");
				ftpClient = new FTPClient();
			}

			ftpClient.connect(server, port);
			ftpClient.login(user, pass);
			// In passive mode the client opens the data connection. Binary type sends the HTML
			// bytes unchanged.
			ftpClient.enterLocalPassiveMode();
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			// This check runs after login, so a missing file still opens a session, which the
			// finally block closes.
			if (!targetReport.isFile()) {
				return null;
			}

			String uploadFile = targetReport.getAbsolutePath();
			log.info("About to upload the file: " + uploadFile);
			boolean uploaded = uploadSingleFile(ftpClient, uploadFile, remoteFilePath);
			log.info(ftpClient.getReplyString());
			System.out.println(ftpClient.getLocalAddress());
			System.out.println(ftpClient.getLocalPort());

			if (uploaded) {
				log.info("UPLOADED a file to: " + remoteFilePath);
			} else {
				log.error("COULD NOT upload the file: " + uploadFile);
				return null;
			}
		} catch (Exception e) {
			log.error("Exception occured while uploading lighthouse report.");
			e.printStackTrace();
			return null;
		} finally {
			// The finally block logs out and disconnects however the try block was left, including
			// through the early null returns.
			try {
				ftpClient.logout();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		return remoteFilePath;
	}

	/**
	 * Returns storeFile's result. The stream is closed even if storeFile throws, and IOExceptions
	 * reach the caller.
	 */
	public boolean uploadSingleFile(FTPClient ftpClient, String localFilePath, String remoteFilePath)
			throws IOException {
		File localFile = new File(localFilePath);
		InputStream inputStream = new FileInputStream(localFile);
		try {

			return ftpClient.storeFile(remoteFilePath, inputStream);
		} finally {
			inputStream.close();
		}
	}
}
