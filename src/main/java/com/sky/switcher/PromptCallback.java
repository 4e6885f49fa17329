package com.sky.switcher;

/**
 * The answer to the one-time "did the badge arrive" prompt: logged as a verdict for the attempt;
 * a "no" starts a background-launch probe.
 */
class PromptCallback {
    final LaunchTask launch;

    PromptCallback(LaunchTask launch) {
        this.launch = launch;
    }

    void onAnswer(boolean arrived) {
        TapDiagnostics.logEvent(launch.dispatch.context, "verdict", "attempt", launch.dispatch.attemptId,
                "value", arrived ? "yes" : "no", "source", "prompt");
        if (!arrived) BalProbe.startProbe(launch.dispatch.context, "verdict", new VerdictProbe(launch));
    }
}
