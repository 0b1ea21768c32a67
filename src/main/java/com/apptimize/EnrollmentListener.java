package com.apptimize;

/**
 * Told when the user enters or leaves a variant.
 */
interface EnrollmentListener {
    void onEnrolled(Enrollment enrollment);

    /**
     * reason tells why the user left the variant.
     */
    void onUnenrolled(Enrollment enrollment, Apptimize.UnenrollmentReason reason);
}
