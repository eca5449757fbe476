/*
 * Runs one structural risk scan over the server's datapacks and fills a DatapackScanReport. The
 * resolver sorts the packs, one DatapackContentScanner reads every scannable directory and
 * archive, and DatapackRiskAnalyzer ranks what was read. Once the 30-second limit that
 * DatapackScanFormatter prints has passed, no further pack is scanned and the packs read so far
 * are reported as a TIMEOUT; anything the scan throws makes it FAILED.
 */
package com.norvadex.datapack;

import io.papermc.paper.datapack.Datapack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DatapackScan {

    private static final long TIME_LIMIT_NANOS = TimeUnit.SECONDS.toNanos(30);

    private DatapackScan() {}

    /**
     * Scans the packs as the server lists them, enabled or not. Each failed pack scan is logged
     * and counted under the pack's name.
     */
    public static DatapackScanReport run(Collection<Datapack> packs, DatapackScanSettings settings, Logger logger) {
        return run(packs, settings, logger, TIME_LIMIT_NANOS);
    }

    static DatapackScanReport run(Collection<Datapack> packs, DatapackScanSettings settings, Logger logger, long limitNanos) {
        long start = System.nanoTime();
        DatapackScanReport.Outcome outcome = DatapackScanReport.Outcome.COMPLETED;
        List<DatapackResolver.SourceResult> resolved = List.of();
        List<DatapackContentScanner.ScanResult> scans = new ArrayList<>();
        Map<String, Integer> scanErrors = new HashMap<>();
        List<DatapackFinding> findings = List.of();
        try {
            resolved = DatapackResolver.resolveAll(packs);
            DatapackContentScanner scanner = new DatapackContentScanner(settings);
            for (DatapackResolver.SourceResult source : resolved) {
                if (System.nanoTime() - start >= limitNanos) {
                    outcome = DatapackScanReport.Outcome.TIMEOUT;
                    break;
                }
                DatapackContentScanner.ScanResult result;
                if (source instanceof DatapackResolver.ScannableDirectory directory) {
                    result = scanner.scanDirectory(directory);
                } else if (source instanceof DatapackResolver.ScannableArchive archive) {
                    result = scanner.scanArchive(archive);
                } else {
                    continue;
                }
                scans.add(result);
                if (result instanceof DatapackContentScanner.ScanFailure failure) {
                    logger.warning("Datapack '" + failure.packName() + "' could not be scanned: " + failure.error());
                    scanErrors.merge(failure.packName(), 1, Integer::sum);
                }
            }
            findings = DatapackRiskAnalyzer.analyze(scans, settings);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Datapack scan failed", e);
            outcome = DatapackScanReport.Outcome.FAILED;
        }
        return new DatapackScanReport(
            outcome,
            (System.nanoTime() - start) / 1e9,
            packs.size(),
            (int) packs.stream().filter(Datapack::isEnabled).count(),
            (int) scans.stream().filter(s -> s instanceof DatapackContentScanner.ScanSuccess).count(),
            count(resolved, DatapackResolver.UnscannableReason.VANILLA_SOURCE),
            count(resolved, DatapackResolver.UnscannableReason.PLUGIN_JAR),
            count(resolved, DatapackResolver.UnscannableReason.MISSING_ON_DISK),
            count(resolved, DatapackResolver.UnscannableReason.AMBIGUOUS_NAMESPACE),
            findings,
            DatapackScanReport.summarizeUnscannable(resolved),
            scanErrors);
    }

    private static int count(List<DatapackResolver.SourceResult> resolved, DatapackResolver.UnscannableReason reason) {
        return (int) resolved.stream()
            .filter(r -> r instanceof DatapackResolver.Unscannable u && u.reason() == reason)
            .count();
    }
}
