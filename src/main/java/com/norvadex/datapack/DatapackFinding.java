/*
 * Records one severity-rated assessment of a datapack namespace. The create method turns raw scan
 * metrics into a weighted score, maps that score to a severity and builds readable evidence lines
 * from the same metrics. The record keeps the raw numbers alongside the derived severity and
 * evidence.
 */
package com.norvadex.datapack;

import java.util.ArrayList;
import java.util.List;

public record DatapackFinding(
        String packName,
        String namespace,
        DatapackFinding.Severity severity,
        Confidence confidence,
        List<String> evidence,
        long tickFunctionCount,
        long commandCount,
        int maxCallDepth,
        boolean hasRecursion,
        boolean hasShortSchedule,
        long expensiveCommandCount
) {
    /**
     * Assigned only by create, from the score thresholds.
     */
    public enum Severity { HIGH, MEDIUM, LOW }

    /**
     * The confidence value is passed straight through and plays no part in the score.
     */
    public static DatapackFinding create(
            String packName, String namespace,
            long tickFunctionCount, long commandCount,
            int maxCallDepth, boolean hasRecursion, boolean hasShortSchedule,
            long expensiveCommandCount,
            Confidence confidence,
            ScoringWeights weights
    ) {
        long score = computeScore(tickFunctionCount, commandCount, maxCallDepth, hasRecursion, hasShortSchedule, expensiveCommandCount, weights);
        // A score of 100 or more is HIGH, 30 to 99 is MEDIUM, and anything below 30 is LOW. So 29
        // gives LOW and exactly 30 gives MEDIUM.
        Severity severity = score >= 100 ? Severity.HIGH : (score >= 30 ? Severity.MEDIUM : Severity.LOW);
        List<String> evidence = buildEvidence(tickFunctionCount, commandCount, maxCallDepth, hasRecursion, hasShortSchedule, expensiveCommandCount);

        return new DatapackFinding(packName, namespace, severity, confidence, evidence,
                tickFunctionCount, commandCount, maxCallDepth, hasRecursion, hasShortSchedule, expensiveCommandCount);
    }

    private static long computeScore(long tickFunctions, long commands, int depth,
                                     boolean recursion, boolean shortSchedule, long expensiveCommands,
                                     ScoringWeights w) {
        long score = 0;
        score += tickFunctions * w.tickFunctionWeight();
        score += commands * w.commandWeight();
        // The product is truncated toward zero before being added.
        score += (long) (depth * w.callDepthWeight());
        if (recursion) score += (long) w.recursiveCallPenalty();
        if (shortSchedule) score += (long) w.shortSchedulePenalty();
        score += expensiveCommands * w.expensiveCommandWeight();
        return score;
    }

    private static List<String> buildEvidence(long tickFunctions, long commands, int depth,
                                              boolean recursion, boolean shortSchedule, long expensiveCommands) {
        ArrayList<String> evidence = new ArrayList<>();
        if (tickFunctions > 0) evidence.add(tickFunctions + " tick functions");
        if (commands > 0) evidence.add(commands + " commands in tick-reachable functions");
        // Depth is reported only above 1, so a tick function calling nothing else or one other
        // function adds no depth line.
        if (depth > 1) evidence.add("max call depth " + depth);
        if (recursion) evidence.add("recursive call chain detected");
        if (shortSchedule) evidence.add("short-interval schedule (≤1t) detected");
        if (expensiveCommands > 0) evidence.add(expensiveCommands + " expensive command(s) in tick path");
        // The returned list cannot be modified by holders of the finding.
        return List.copyOf(evidence);
    }
}
