/*
 * Limits and thresholds of a datapack scan, read from config.yml under datapack-scan. The scanner
 * uses the patterns and the command, function and depth limits; the analyzer uses the depth limit,
 * the minimum confidence, the scoring weights and the number of findings to keep.
 */
package com.norvadex.datapack;

import java.util.List;

public record DatapackScanSettings(
        List<String> expensiveCommandPatterns,
        int maxTotalCommands,
        int maxFunctionsPerPack,
        int maxCallDepth,
        Confidence minimumConfidence,
        ScoringWeights scoring,
        int topResults
) {}
