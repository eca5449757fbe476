/*
 * Checks each stage of the datapack scan on its own. The resolver runs against pack lists read
 * from datapacks.txt, the content scanner against packs written as folders and zips, the risk
 * analyzer against ScanSuccess values built by hand, and DatapackScan.run for its COMPLETED,
 * TIMEOUT and FAILED outcomes. Shared settings fix the limits and weights so that scores and
 * depths can be worked out by hand.
 */
package com.norvadex.datapack;

import com.norvadex.TestFiles;
import io.papermc.paper.datapack.Datapack;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import static com.norvadex.TestFiles.mcmeta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules that the datapack scan rests on: resolver, scanner, analyzer and the scan's limits. */
class DatapackRulesTest {

    private static final Logger LOGGER = Logger.getLogger("test");

    @TempDir
    Path temp;

    private static DatapackScanSettings settings(Confidence minimum, int topResults, String... patterns) {
        // Limits are 50000 commands, 2000 functions per pack and call depth 16. The weights are 5
        // per tick function, 1 per command, 2.5 for call depth, 50 for recursion, 25 for a short
        // schedule and 10 per expensive command.
        return new DatapackScanSettings(List.of(patterns), 50_000, 2_000, 16, minimum,
            new ScoringWeights(5, 1, 2.5, 50.0, 25.0, 10), topResults);
    }

    private List<Datapack> serverPacks(String... lines) throws Exception {
        return serverPacks(temp.resolve("server"), lines);
    }

    private static List<Datapack> serverPacks(Path server, String... lines) throws Exception {
        // Constructing the server is enough for Bukkit.getDatapackManager to list these lines as
        // packs; the server is never enabled here.
        TestFiles.write(server, "datapacks.txt", String.join("\n", lines));
        new StandInServer(server, System.out);
        return new ArrayList<>(Bukkit.getDatapackManager().getPacks());
    }

    @Test
    void resolverGivesEachEnabledPackTheFirstReasonThatMatches() throws Exception {
        Path packs = temp.resolve("server/datapacks");
        Path worldPacks = temp.resolve("server/world/datapacks");
        // tools is declared WORLD and lies in the world's datapacks folder. file:alt lies in the
        // server's folder as a zip whose name has an underscore in place of the colon, and the
        // empty zip only has to exist.
        TestFiles.write(worldPacks, "tools/pack.mcmeta", mcmeta(48));
        TestFiles.write(packs, "file_alt.zip", "");
        // Of the eight lines, the disabled tools SERVER gives no result, so seven results come
        // back in the list's order.
        List<DatapackResolver.SourceResult> results = DatapackResolver.resolveAll(serverPacks(
            "tools WORLD true", "tools SERVER false", "file:alt SERVER true", "core DEFAULT true",
            "bundle FEATURE true", "lib PLUGIN true", "lib WORLD true", "gone WORLD true"));

        assertEquals(7, results.size(), results::toString);
        assertEquals(new DatapackResolver.ScannableDirectory("tools", worldPacks.resolve("tools"), "tools"), results.get(0));
        assertEquals(new DatapackResolver.ScannableArchive("file:alt", packs.resolve("file_alt.zip"), "file:alt"), results.get(1));
        assertEquals(new DatapackResolver.Unscannable("core", DatapackResolver.UnscannableReason.VANILLA_SOURCE, "Source: DEFAULT"), results.get(2));
        // bundle, whose source is FEATURE, also counts as a vanilla source.
        assertEquals(DatapackResolver.UnscannableReason.VANILLA_SOURCE, ((DatapackResolver.Unscannable) results.get(3)).reason());
        // Source checks come before the name collision, so only the world pack named lib is ambiguous.
        assertEquals(DatapackResolver.UnscannableReason.PLUGIN_JAR, ((DatapackResolver.Unscannable) results.get(4)).reason());
        assertEquals(DatapackResolver.UnscannableReason.AMBIGUOUS_NAMESPACE, ((DatapackResolver.Unscannable) results.get(5)).reason());
        assertEquals(DatapackResolver.UnscannableReason.MISSING_ON_DISK, ((DatapackResolver.Unscannable) results.get(6)).reason());

        // The summary groups results by reason: core and bundle count as 2 under VANILLA_SOURCE,
        // with core's detail.
        List<DatapackScanReport.UnscannableSummary> summary = DatapackScanReport.summarizeUnscannable(results);
        assertTrue(summary.contains(new DatapackScanReport.UnscannableSummary(2, DatapackResolver.UnscannableReason.VANILLA_SOURCE, "Source: DEFAULT")), summary::toString);

        // A default server's world container is the relative "."; here a relative folder stands for it.
        Path relative = Path.of("relative-server");
        // This folder is relative to the working directory rather than under the temp folder, and
        // the expected path stays relative too.
        TestFiles.write(relative, "world/datapacks/home/pack.mcmeta", mcmeta(48));
        assertEquals(List.of(new DatapackResolver.ScannableDirectory("home", relative.resolve("world/datapacks/home"), "home")),
            DatapackResolver.resolveAll(serverPacks(relative, "home WORLD true")));
    }

    @Test
    void scannerReadsFunctionsTagsCallsAndSchedules() throws Exception {
        Path root = temp.resolve("ns");
        // tick.json lists ns:tick plus an object entry for ns:x, and load.json gives a bare string
        // instead of a list. ns:c is called but has no file.
        TestFiles.write(root,
            "pack.mcmeta", mcmeta(48),
            "data/minecraft/tags/function/tick.json", "{\"values\": [\"ns:tick\", {\"id\": \"ns:x\"}]}",
            "data/minecraft/tags/function/load.json", "{\"values\": \"ns:init\"}",
            "data/ns/function/tick.mcfunction", "# comment\n\n  kill @e[type=arrow]\nfunction ns:util/b\nfunction ns:util/a with storage ns:s\n"
                + "schedule function ns:util/b 2s append\nschedule function ns:util/a 0.5s\nexecute run function ns:util/b\n",
            "data/ns/function/util/a.mcfunction", "function ns:util/b\n",
            "data/ns/function/util/b.mcfunction", "say b\nfunction ns:c\n");
        DatapackContentScanner.ScanSuccess scan = assertInstanceOf(DatapackContentScanner.ScanSuccess.class,
            new DatapackContentScanner(settings(Confidence.LOW, 10, "@E")).scanDirectory(new DatapackResolver.ScannableDirectory("ns", root, "ns")));

        // Only ns:tick is taken from the tick tag, and the load tag's bare string yields no load
        // function.
        assertEquals(List.of("ns:tick"), scan.tickFunctions());
        assertEquals(List.of(), scan.loadFunctions());
        assertEquals(3, scan.functions().size());
        // Nine commands in all: six in tick, since the comment and blank line are skipped, one in
        // util/a and two in util/b.
        assertEquals(9, scan.totalCommandLines());
        // The pattern @E matches only the kill @e line, so matching ignores case.
        assertEquals(1, scan.expensiveCommandCount());
        // ns:util/b is first reached straight from the tick, then deeper through ns:util/a.
        assertEquals(3, scan.maxCallDepth());
        // Given the lower-case pattern, the analyzer reports the same depth of 3 on the pack's
        // finding.
        assertEquals(3, DatapackRiskAnalyzer.analyze(List.of(scan), settings(Confidence.LOW, 10, "@e")).get(0).maxCallDepth());
        assertFalse(scan.hasRecursion());
        // util/b is called twice from tick, once directly and once through execute run, yet it is
        // listed once and before util/a.
        assertEquals(List.of("ns:util/b", "ns:util/a"), scan.callGraph().get("ns:tick"));
        DatapackContentScanner.FunctionInfo tick = scan.functions().stream().filter(f -> f.name().equals("tick")).findFirst().orElseThrow();
        // Delays are converted at 20 ticks per second, so 2s gives 40 and 0.5s gives 10. Only the
        // first schedule carries append, so only it has the flag set.
        assertEquals(List.of(new DatapackContentScanner.ScheduleInfo("ns:util/b", 40, true),
            new DatapackContentScanner.ScheduleInfo("ns:util/a", 10, false)), tick.schedules());

        // With no patterns, no command counts as expensive.
        DatapackContentScanner.ScanSuccess noPatterns = (DatapackContentScanner.ScanSuccess) new DatapackContentScanner(settings(Confidence.LOW, 10))
            .scanDirectory(new DatapackResolver.ScannableDirectory("ns", root, "ns"));
        assertEquals(0, noPatterns.expensiveCommandCount());
    }

    @Test
    void scannerReportsBadPacksAsFailuresAndSkipsUnsafeArchiveEntries() throws Exception {
        DatapackContentScanner scanner = new DatapackContentScanner(settings(Confidence.LOW, 10, "@e"));
        // Formats 47 and 62 are rejected while 48 passes elsewhere, [1] is not an object, the next
        // has no pack_format and {nope is not JSON. Each case gets the same message.
        for (String meta : new String[] {mcmeta(47), mcmeta(62), "[1]", "{\"pack\": {}}", "{nope"}) {
            // The content's hash gives each case its own folder.
            Path root = temp.resolve("meta" + meta.hashCode());
            TestFiles.write(root, "pack.mcmeta", meta);
            assertEquals("Invalid or missing pack.mcmeta", ((DatapackContentScanner.ScanFailure)
                scanner.scanDirectory(new DatapackResolver.ScannableDirectory("p", root, "p"))).error(), meta);
        }
        Path badDelay = temp.resolve("delay");
        // A 5m delay makes the scan fail with a Scan error: message rather than the metadata
        // message.
        TestFiles.write(badDelay, "pack.mcmeta", mcmeta(48), "data/p/function/f.mcfunction", "schedule function p:f 5m\n");
        assertTrue(((DatapackContentScanner.ScanFailure) scanner.scanDirectory(
            new DatapackResolver.ScannableDirectory("p", badDelay, "p"))).error().startsWith("Scan error: "));

        Path notZip = temp.resolve("not.zip");
        // A plain-text file named .zip fails with an I/O error when it is opened as an archive.
        TestFiles.write(temp, "not.zip", "plain text");
        assertTrue(((DatapackContentScanner.ScanFailure) scanner.scanArchive(
            new DatapackResolver.ScannableArchive("p", notZip, "p"))).error().startsWith("I/O error: "));

        Path zip = temp.resolve("p.zip");
        TestFiles.zip(zip, "pack.mcmeta", mcmeta(48),
            "data/minecraft/tags/function/tick.json", "{\"values\": [\"p:t\"]}",
            "data/p/function/t.mcfunction", "function p:t\n",
            "data/p/function/../../escape.mcfunction", "say out\n");
        DatapackContentScanner.ScanSuccess scan = (DatapackContentScanner.ScanSuccess) scanner.scanArchive(new DatapackResolver.ScannableArchive("p", zip, "p"));
        assertEquals(1, scan.functions().size());
        // p:t calls itself, and the reported depth equals the settings' limit of 16.
        assertTrue(scan.hasRecursion());
        assertEquals(16, scan.maxCallDepth());
    }

    /** One tick function with the given commands and expensive commands. */
    private static DatapackContentScanner.ScanSuccess pack(String name, int commands, int expensive, boolean shortSchedule) {
        String tick = name + ":tick";
        // A short schedule here is a 1-tick schedule of the tick function itself.
        List<DatapackContentScanner.ScheduleInfo> schedules = shortSchedule ? List.of(new DatapackContentScanner.ScheduleInfo(tick, 1, false)) : List.of();
        // The pack has depth 0, no recursion and no calls, so its score is 5 + commands + 10 per
        // expensive command, plus 25 when shortSchedule is set. For example, fast scores 5 + 1 +
        // 25 = 31.
        return new DatapackContentScanner.ScanSuccess(name, name,
            List.of(new DatapackContentScanner.FunctionInfo("tick", tick, commands, List.of(), schedules, expensive)),
            List.of(tick), List.of(), commands, 0, false, shortSchedule, expensive, Map.of(tick, List.of()));
    }

    private static List<String> names(List<DatapackFinding> findings) {
        return findings.stream().map(DatapackFinding::packName).toList();
    }

    @Test
    void analyzerRanksMostSevereFirstCutsToTheTopAndDropsLowConfidence() {
        List<DatapackContentScanner.ScanResult> scans = List.of(
            pack("low", 5, 0, false),            // score 10: LOW severity, LOW confidence
            pack("big", 600, 0, false),          // score 605: HIGH severity, MEDIUM confidence
            pack("mid", 30, 0, false),           // score 35: MEDIUM severity, LOW confidence
            pack("high", 200, 0, false),         // score 205: HIGH severity, LOW confidence
            pack("costly", 1, 1, false),         // score 16: LOW severity, HIGH confidence
            pack("fast", 1, 0, true),            // score 31: MEDIUM severity, HIGH confidence
            new DatapackContentScanner.ScanFailure("failed", "failed", "I/O error"));

        // The failed scan gives no finding. With LOW as the minimum, all six are kept, most severe
        // first.
        assertEquals(List.of("big", "high", "mid", "fast", "costly", "low"), names(DatapackRiskAnalyzer.analyze(scans, settings(Confidence.LOW, 10, "@e"))));
        // topResults 2 cuts the list after ranking, leaving the two HIGH findings.
        assertEquals(List.of("big", "high"), names(DatapackRiskAnalyzer.analyze(scans, settings(Confidence.LOW, 2, "@e"))));
        // A MEDIUM minimum drops low, mid and high, which have LOW confidence, and keeps the rest
        // in rank order.
        assertEquals(List.of("big", "fast", "costly"), names(DatapackRiskAnalyzer.analyze(scans, settings(Confidence.MEDIUM, 10, "@e"))));
        // A HIGH minimum keeps only the two packs rated HIGH confidence, the short schedule and
        // the expensive command.
        assertEquals(List.of("fast", "costly"), names(DatapackRiskAnalyzer.analyze(scans, settings(Confidence.HIGH, 10, "@e"))));
    }

    @Test
    void scanStopsAtItsTimeLimitAndFailsOnAnUnusableSetting() throws Exception {
        // Only a has a folder; core is a built-in source and off is disabled.
        TestFiles.write(temp.resolve("server/datapacks"), "a/pack.mcmeta", mcmeta(48));
        List<Datapack> packs = serverPacks("a WORLD true", "core BUILT_IN true", "off WORLD false");

        DatapackScanReport completed = DatapackScan.run(packs, settings(Confidence.LOW, 10, "@e"), LOGGER);
        assertEquals(DatapackScanReport.Outcome.COMPLETED, completed.outcome());
        // Three packs are listed, two are enabled, a is the one scanned and core is the one
        // vanilla pack.
        assertEquals(List.of(3, 2, 1, 1), List.of(completed.totalPacks(), completed.enabledPacks(), completed.scannedPacks(), completed.vanillaPacks()));

        // With a limit of 0, the elapsed time already meets it before the first scannable pack, so
        // nothing is scanned. The resolver ran before the loop, so core still counts as vanilla.
        DatapackScanReport timedOut = DatapackScan.run(packs, settings(Confidence.LOW, 10, "@e"), LOGGER, 0);
        assertEquals(DatapackScanReport.Outcome.TIMEOUT, timedOut.outcome());
        assertEquals(0, timedOut.scannedPacks());
        assertEquals(1, timedOut.vanillaPacks());

        // The unclosed group in the pattern makes the scan throw. run catches the exception,
        // reports FAILED and has no successful scan to count.
        DatapackScanReport failed = DatapackScan.run(packs, settings(Confidence.LOW, 10, "(unclosed"), LOGGER);
        assertEquals(DatapackScanReport.Outcome.FAILED, failed.outcome());
        assertEquals(0, failed.scannedPacks());
    }
}
