/*
 * Incognito makes every getWebDriver call start a fresh private session.
 */
package com.telsavio.performanceautomation.model;

public enum CacheMode {
    Cache,
    Incognito
}
