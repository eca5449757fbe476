/*
 * Builds the chat lines for a finished scan report in a fixed order: header, pack counts, scan
 * time, findings, unscannable packs, scan errors, a limitations note and a closing divider. The
 * text carries section-sign formatting codes for colour and style, so it is meant for chat output
 * that interprets them. The unscannable and error sections appear only when their list or map is
 * non-empty, while the findings section always prints either its entries or a no-findings line.
 */
package com.norvadex.datapack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Formats a {@link DatapackScanReport} into color-coded chat lines
 * for display to command senders.
 */
public final class DatapackScanFormatter {

    /**
     * A long run of spaces under strike-through formatting draws a horizontal rule; HEADER places
     * the title between two shorter runs.
     */
    private static final String DIVIDER = "§8§m                                                      §r";
    private static final String HEADER = "§8§m                    §r §6§lDATAPACK RISK SCAN§r §8§m                    §r";

    private DatapackScanFormatter() {}

    /**
     * Renders a complete datapack scan report into chat-ready lines.
     *
     * @param report the scan report to format
     * @return a list of chat messages
     */
    public static List<String> render(DatapackScanReport report) {
        List<String> out = new ArrayList<>();

        // Header
        out.add(HEADER);
        // Blank lines separate the sections throughout; the summary line below derives disabled
        // packs as total minus enabled, so 12 total and 9 enabled shows 3 disabled.
        out.add("");

        // Summary
        out.add(String.format(Locale.ROOT,
            "  §7Total packs: §f%d §8(§a%d enabled§8, §c%d disabled§8)",
            report.totalPacks(),
            report.enabledPacks(),
            report.totalPacks() - report.enabledPacks()));

        // Vanilla and plugin counts are merged into one figure, so 3 vanilla and 2 plugin packs
        // show as 5.
        out.add(String.format(Locale.ROOT,
            "  §7Scanned: §f%d §8(§e%d vanilla/plugin §8| §c%d no path §8| §c%d ambiguous§8)",
            report.scannedPacks(),
            report.vanillaPacks() + report.pluginPacks(),
            report.missingPacks(),
            report.ambiguousPacks()));

        // The limit figure is the constant 30 written here; elapsed time prints with one decimal
        // under Locale.ROOT, so 2.36 shows as 2.4s whatever the server locale.
        out.add(String.format(Locale.ROOT,
            "  §7Scan time: §f%.1fs §8(§7limit %ds§8)",
            report.elapsedSeconds(),
            30));

        out.add("");

        // Findings
        if (report.findings().isEmpty()) {
            out.add("  §aNo structural risk indicators found in scanned packs.");
            out.add("");
        } else {
            // The title count is the number of findings the report holds.
            out.add("§e§lRisk Indicators (top " + report.findings().size() + "):");
            for (DatapackFinding finding : report.findings()) {
                out.addAll(renderFinding(finding));
            }
            out.add("");
        }

        // Unscannable packs
        if (!report.unscannable().isEmpty()) {
            out.add("§8§lUnscannable Packs:");
            for (DatapackScanReport.UnscannableSummary u : report.unscannable()) {
                String reasonText = formatUnscannableReason(u.reason());
                // Each summary prints its count, a readable reason and the detail text of one pack
                // in its group, not of every pack.
                out.add("  §8• §f" + u.count() + " §7pack(s) — " + reasonText + " §8(" + u.detail() + ")");
            }
            out.add("");
        }

        // Errors
        if (!report.scanErrors().isEmpty()) {
            out.add("§c§lScan Errors:");
            for (Map.Entry<String, Integer> entry : report.scanErrors().entrySet()) {
                // The report's map comes from Map.copyOf, which has no fixed iteration order, so
                // error lines may appear in any order.
                out.add("  §8• §f" + entry.getKey() + "§7: " + entry.getValue() + " error(s)");
            }
            out.add("");
        }

        // Limitations section
        out.add("§8§lLimitations:");
        out.add("  §7This is a structural risk scan, NOT measured runtime CPU usage.");
        out.add("  §7No datapack has been timed. A HIGH indicator means the pack has structural");
        out.add("  §7patterns that *can* cause lag; it does not mean it *is* causing lag.");
        out.add("  §7Use a profiler (Spark, Paper timings) to measure actual impact.");
        out.add("");

        // Footer
        out.add(DIVIDER);

        return out;
    }

    /**
     * Renders a single finding into chat lines.
     */
    private static List<String> renderFinding(DatapackFinding f) {
        List<String> lines = new ArrayList<>();

        // Severity colour, confidence dot and workload label come from exhaustive switches over
        // the three levels, so a new level fails to compile until every switch handles it.
        String severityColor = switch (f.severity()) {
            case HIGH -> "§c";
            case MEDIUM -> "§e";
            case LOW -> "§a";
        };

        String confidenceMarker = switch (f.confidence()) {
            case HIGH -> "§c●";
            case MEDIUM -> "§e●";
            case LOW -> "§a●";
        };

        // Fixed widths keep columns aligned: the name is left-justified in 20 characters, tick
        // count in 2 and command count in 4; longer values widen the field instead of being cut.
        String mainLine = String.format(Locale.ROOT,
            "  %s%s §f%-20s §8| §f%2d tick §8| §f%4d cmds §8| §fdepth %d §8| §f%s%s",
            severityColor,
            f.severity(),
            f.packName(),
            f.tickFunctionCount(),
            f.commandCount(),
            f.maxCallDepth(),
            confidenceMarker,
            f.confidence());

        lines.add(mainLine);

        // Evidence lines
        for (String evidence : f.evidence()) {
            // Each evidence string gets its own indented line under the main line.
            lines.add("    §8↳ §7" + evidence);
        }

        // Workload label
        String workloadLabel = switch (f.severity()) {
            case HIGH -> "§cPotential workload: High";
            case MEDIUM -> "§ePotential workload: Moderate";
            case LOW -> "§aPotential workload: Low";
        };
        lines.add("    §8↳ " + workloadLabel);

        return lines;
    }

    /**
     * Exhaustive switch, so every new UnscannableReason needs a label here before the code
     * compiles.
     */
    private static String formatUnscannableReason(DatapackResolver.UnscannableReason reason) {
        return switch (reason) {
            case VANILLA_SOURCE -> "Vanilla/plugin source (no accessible files)";
            case PLUGIN_JAR -> "Plugin JAR (no accessible path)";
            case MISSING_ON_DISK -> "Missing on disk";
            case AMBIGUOUS_NAMESPACE -> "Ambiguous namespace";
            case ARCHIVE_TOO_LARGE -> "Archive too large";
            case CORRUPT_ARCHIVE -> "Corrupt archive";
            case INVALID_PACK_MCMETA -> "Invalid pack.mcmeta";
        };
    }
}
