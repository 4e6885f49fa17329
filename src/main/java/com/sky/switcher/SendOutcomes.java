package com.sky.switcher;

/** The outcomes the dispatch path writes into the attempt database. */
final class SendOutcomes {
    private SendOutcomes() {}

    static boolean isValid(String outcome) {
        return "unknown".equals(outcome) || "submitted".equals(outcome) || "launched".equals(outcome)
                || "needs_tap".equals(outcome) || "failed".equals(outcome);
    }
}
