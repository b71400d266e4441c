/*
 * Pairs an OpticType header with an array of StepSet pages; only the pages have a getter.
 */
package app.transceiver;

import app.optic.OpticType;

/**
 * Step Plan
 */
public class StepPlan {

    private final OpticType header;
    private final StepSet[] pages;

    public StepPlan(OpticType header, StepSet[] pages) {
        this.header = header;
        this.pages = pages;
    }

    public StepSet[] getPages() {
        return pages;
    }
}
