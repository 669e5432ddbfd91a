/*
 * Two-valued outcome with Fail declared first, so its ordinal is 0.
 */
package com.telsavio.performanceautomation.model;

public enum Status {
    Fail,
    Pass
}
