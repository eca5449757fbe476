/*
 * Holds the outcome, timing, pack counts per category, findings, grouped unscannable packs and
 * error counts of one scan. The compact constructor turns null collections into empty ones and
 * copies the rest into unmodifiable lists and maps. summarizeUnscannable groups resolver results
 * by reason to build the unscannable list.
 */
package com.norvadex.datapack;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Immutable report of a completed datapack structural risk scan.
 *
 * Contains risk findings and metadata about the scan process
 * including timing, coverage, and outcome.
 */
public record DatapackScanReport(
    DatapackScanReport.Outcome outcome,
    double elapsedSeconds,
    int totalPacks,
    int enabledPacks,
    int scannedPacks,
    int vanillaPacks,
    int pluginPacks,
    int missingPacks,
    int ambiguousPacks,
    List<DatapackFinding> findings,
    List<DatapackScanReport.UnscannableSummary> unscannable,
    Map<String, Integer> scanErrors
) {

    public enum Outcome {
        COMPLETED,
        CANCELLED,
        ABORTED_CRITICAL,
        TIMEOUT,
        FAILED
    }

    public record UnscannableSummary(
        int count,
        DatapackResolver.UnscannableReason reason,
        String detail
    ) {}

    /**
     * After this step callers need no null checks, and changing the collections passed in does not
     * affect the report; List.copyOf and Map.copyOf reject null elements, keys and values.
     */
    public DatapackScanReport {
        findings = findings == null ? List.of() : List.copyOf(findings);
        unscannable = unscannable == null ? List.of() : List.copyOf(unscannable);
        scanErrors = scanErrors == null ? Map.of() : Map.copyOf(scanErrors);
    }

    /**
     * Builds unscannable summaries from resolution results.
     */
    public static List<UnscannableSummary> summarizeUnscannable(
        List<DatapackResolver.SourceResult> resolutions
    ) {
        // Each summary keeps only the detail of the first pack in its group; groupingBy gives no
        // ordering guarantee, so the order of summaries is not fixed.
        Map<DatapackResolver.UnscannableReason, List<DatapackResolver.Unscannable>> grouped =
            resolutions.stream()
                .filter(r -> r instanceof DatapackResolver.Unscannable)
                .map(r -> (DatapackResolver.Unscannable) r)
                .collect(Collectors.groupingBy(DatapackResolver.Unscannable::reason));

        return grouped.entrySet().stream()
            .map(e -> new UnscannableSummary(
                e.getValue().size(),
                e.getKey(),
                e.getValue().get(0).detail()
            ))
            .toList();
    }
}
