/*
 * Holds two timings, time to first byte and full load time, as primitive doubles behind plain
 * accessors; each reads 0.0 until its setter runs, and Lombok generates toString.
 */
package com.telsavio.performanceautomation.model.report;

import lombok.ToString;

/**
 * This class encapsulates data returned by Web Vitals.
 *
 */
@ToString
public class WebVitalsData {

    private double timeToFirstByte;
    private double fullLoadTime;

    public void setTimeToFirstByte(double timeToFirstByte) {
        this.timeToFirstByte = timeToFirstByte;
    }

    public void setFullLoadTime(double fullLoadTime) {
        this.fullLoadTime = fullLoadTime;
    }

    public double getTimeToFirstByte() {
        return timeToFirstByte;
    }

    public double getFullLoadTime() {
        return fullLoadTime;
    }
}
