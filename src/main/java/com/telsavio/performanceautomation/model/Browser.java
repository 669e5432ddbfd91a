/*
 * Browsers a flow can launch; getWebDriver builds a different driver for each.
 */
package com.telsavio.performanceautomation.model;

public enum Browser {
    Firefox,
    Chrome,
    InternetExplorer,
    Edge
}
