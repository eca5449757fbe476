/*
 * Weights that turn a finding's metrics into its workload score: per tick function, per command
 * and per expensive command, and the fractional depth weight and penalties that the score
 * truncates to whole numbers. Read from config.yml under datapack-scan.scoring.
 */
package com.norvadex.datapack;

public record ScoringWeights(
        int tickFunctionWeight,
        int commandWeight,
        double callDepthWeight,
        double recursiveCallPenalty,
        double shortSchedulePenalty,
        int expensiveCommandWeight
) {}
