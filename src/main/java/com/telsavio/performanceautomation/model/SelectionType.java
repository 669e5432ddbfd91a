/*
 * Four selection options; neither AbstractFlow nor AbstractStep refers to them.
 */
package com.telsavio.performanceautomation.model;

public enum SelectionType {
    Single,
    Random,
    Sequential,
    Data
}
