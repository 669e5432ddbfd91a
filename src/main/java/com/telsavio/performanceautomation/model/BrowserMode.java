/*
 * Device profile: Tablet and Mobile emulate or resize, Desktop keeps defaults.
 */
package com.telsavio.performanceautomation.model;

public enum BrowserMode {
    Desktop,
    Tablet,
    Mobile
}
