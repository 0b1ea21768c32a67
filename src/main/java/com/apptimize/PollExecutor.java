package com.apptimize;

import java.util.Set;

/**
 * Takes the stack of a watched thread, leaving out the frames of the given classes.
 */
final class PollExecutor {
    private PollExecutor() {
    }

    /**
     * Class names are matched exactly, so a nested class needs its own "Outer$Inner" entry. A
     * thread that is not alive has an empty stack, leaving details empty.
     */
    static PollResult execute(PollRequest request, Set<String> excludedClasses) {
        StringBuilder details = new StringBuilder();
        for (StackTraceElement element : request.target.getStackTrace()) {
            if (!excludedClasses.contains(element.getClassName())) {
                details.append("\n  at ").append(element);
            }
        }
        // Summary example: "main RUNNABLE".
        return new PollResult(request.target.getName() + " " + request.target.getState(), details.toString());
    }
}
