/*
 * Parses a selector written as a type name, a tilde and an expression, and turns it into a
 * Selenium By locator for XPath, CSS or id lookup.
 */
package com.telsavio.performanceautomation.model.scriptedflow;

import org.openqa.selenium.By;

/**
 * A class used for capturing standard WebDriver element selectors.
 *
 */
public final class ElementSelector {
    private SelectorType type;
    private String selector;

    /**
     * Splits at the first '~', so the expression may itself contain tildes: "css~a~b" gives CSS
     * with "a~b". A missing tilde, a leading one (empty type) or a trailing one (empty expression)
     * is rejected. The type name is matched case-insensitively, and an unknown name makes valueOf
     * throw IllegalArgumentException.
     */
    public ElementSelector(String encodedSelector) {
        int separatorIndex = encodedSelector.indexOf('~');
        if (separatorIndex <= 0 || separatorIndex == encodedSelector.length() - 1) {
            throw new IllegalArgumentException("Invalid element selector: " + encodedSelector);
        }

        String typeName = encodedSelector.substring(0, separatorIndex);
        type = SelectorType.valueOf(typeName.toUpperCase());
        selector = encodedSelector.substring(separatorIndex + 1);
    }

    public By byThis() {
        switch (type) {
            case XPATH:
                return By.xpath(selector);
            case CSS:
                return By.cssSelector(selector);
            case ID:
                return By.id(selector);
            default:
                // We'll never get here but the compiler doesn't know that.
                throw new IllegalStateException("Unknown selector type: " + type);
        }
    }

    public SelectorType getType() {
        return type;
    }

    public String getSelector() {
        return selector;
    }

    public enum SelectorType {XPATH, CSS, ID}
}
