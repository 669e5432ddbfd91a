/*
 * Kind of flow, copied into every report created by newReport.
 */
package com.telsavio.performanceautomation.model;

public enum FlowType {
    Simple,
    Scripted
}
