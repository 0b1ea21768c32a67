/*
 * Copies a test's names and ids out of an Enrollment once, at construction, into final fields, and
 * exposes them through getters. The values are strings and a Long, so later changes to the
 * Enrollment's fields are not seen here.
 */
package com.apptimize;

/**
 * A test (experiment) the user is enrolled in, and the variant they got.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final String testId;
    private final String variantName;
    private final Long variantId;

    ApptimizeTestInfo(Enrollment enrollment) {
        this.testName = enrollment.getExperimentName();
        this.testId = enrollment.getExperimentId();
        // The variant's name and id come from the enrollment's own getters, the test's from its
        // experiment getters.
        this.variantName = enrollment.getName();
        this.variantId = enrollment.getId();
    }

    public String getTestName() {
        return testName;
    }

    public String getTestId() {
        return testId;
    }

    public String getEnrolledVariantName() {
        return variantName;
    }

    public Long getEnrolledVariantId() {
        return variantId;
    }
}
