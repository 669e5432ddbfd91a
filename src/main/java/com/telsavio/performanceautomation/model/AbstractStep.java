/*
 * Base for one numbered step of a flow; it holds its owning flow and returns the reports it
 * produced.
 */
package com.telsavio.performanceautomation.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AbstractStep<T, F extends AbstractFlow<T>> {
    private int stepNumber;
    private String description;
    private String transaction;
    private F flow;
    public AbstractStep(F flow){
        this.flow = flow;
    }
    public abstract List<T> execute();
}
