/*
 * Holds one Lighthouse run's results as a mutable bean, with each field set through its setter and
 * read back through its getter, and no checks or conversion in between. The numeric metrics are
 * primitive doubles, so a metric that was never set reads as 0.0 and cannot be told apart from a
 * measured zero. Lombok's @ToString generates a toString that lists every field.
 */
package com.telsavio.performanceautomation.model.report;

import lombok.ToString;

/**
 * This class encapsulates Report data returned by lighthouse.
 *
 */
@ToString
public class LighthouseReport {

    /**
     * Primitive fields start at 0.0, and reportURL starts as null until its setter runs.
     */
    private double firstContentfulPaint;
    private double speedIndex;
    private double performanceScoring;
    private String reportURL;

    private double timeToInteractive;
    private double largestContentfulPaint;
    private double totalBlockingTime;
    private double cumulativeLayoutShift;

    /**
     * @return First Contentful Paint.
     */
    public double getFirstContentfulPaint() {
        return firstContentfulPaint;
    }

    /**
     * @return Speed Index, how fast the contents of a page are visibly populated. Lower is better.
     */
    public double getSpeedIndex() {
        return speedIndex;
    }

    /**
     * @return Performance Scoring. Higher is better.
     */
    public double getPerformanceScoring() {
        return performanceScoring;
    }

    /**
     * @return reportURL, link to Lighthouse HTML report.
     */
    public String getReportURL() {
        return reportURL;
    }

    /**
     * Returns the stored double unchanged, with no unit applied or converted here; it stays 0.0
     * unless setTimeToInteractive was called.
     */
    public double getTimeToInteractive() {
        return timeToInteractive;
    }

    public double getLargestContentfulPaint() {
        return largestContentfulPaint;
    }

    public double getTotalBlockingTime() {
        return totalBlockingTime;
    }

    /**
     * Returns the raw stored value, which is 0.0 when never set, the same default as every other
     * metric here.
     */
    public double getCumulativeLayoutShift() {
        return cumulativeLayoutShift;
    }

    public void setFirstContentfulPaint(double firstContentfulPaint) {
        this.firstContentfulPaint = firstContentfulPaint;
    }

    public void setSpeedIndex(double speedIndex) {
        this.speedIndex = speedIndex;
    }

    public void setPerformanceScoring(double performanceScoring) {
        this.performanceScoring = performanceScoring;
    }

    public void setReportURL(String reportURL) {
        this.reportURL = reportURL;
    }

    public void setTimeToInteractive(double timeToInteractive) {
        this.timeToInteractive = timeToInteractive;
    }

    public void setLargestContentfulPaint(double largestContentfulPaint) {
        this.largestContentfulPaint = largestContentfulPaint;
    }

    public void setTotalBlockingTime(double totalBlockingTime) {
        this.totalBlockingTime = totalBlockingTime;
    }

    public void setCumulativeLayoutShift(double cumulativeLayoutShift) {
        this.cumulativeLayoutShift = cumulativeLayoutShift;
    }
}
