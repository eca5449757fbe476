/*
 * Scans one datapack namespace, from either a directory or a zip archive, and summarises its
 * function files. It first checks pack.mcmeta, then collects function names, reads the tick and
 * load function tags, and parses each function for its command count, direct calls, schedules and
 * expensive-command matches. The call targets form a graph, which is walked from the tick entry
 * points to find the deepest call chain and any cycle. Every access goes through openEntry, so the
 * directory and archive sources share the same parsing. A null zip path selects the directory
 * branch throughout. Errors come back as a ScanFailure value rather than as exceptions.
 */
package com.norvadex.datapack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Instances keep no per-scan state beyond the compiled pattern, so one scanner can be reused
 * across many packs.
 */
public final class DatapackContentScanner {

    /**
     * These hard caps apply whatever the settings say. The per-entry size cap is checked only for
     * archive entries, not for files read from a directory.
     */
    private static final int HARD_MAX_ARCHIVE_SIZE = 100 * 1024 * 1024; // 100MB
    private static final int HARD_MAX_ARCHIVE_ENTRIES = 50000;
    private static final int HARD_MAX_ENTRY_SIZE = 1024 * 1024; // 1MB per file
    /**
     * Every physical line counts toward this cap, blank and comment lines included. Lines past it
     * are never read.
     */
    private static final int HARD_MAX_FUNCTION_LINES = 10000;

    private final DatapackScanSettings settings;
    private final Pattern expensiveCommandPattern;

    public DatapackContentScanner(DatapackScanSettings settings) {
        this.settings = settings;
        // The patterns are joined as alternatives, so a single find() per line reports whether any
        // one of them occurs anywhere in that line. An empty list leaves no pattern, so no line
        // counts as expensive. An invalid pattern makes this constructor throw.
        String combined = String.join("|", settings.expensiveCommandPatterns());
        this.expensiveCommandPattern = settings.expensiveCommandPatterns().isEmpty() ? null
                : Pattern.compile(combined, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Sealed to the two records, so callers can switch over a result exhaustively.
     */
    public sealed interface ScanResult permits ScanSuccess, ScanFailure {
        String packName();
        String namespace();
    }

    /**
     * The callGraph keys are fullName values (namespace:name). The values are call targets exactly
     * as written in the function text.
     */
    public record ScanSuccess(
            String packName,
            String namespace,
            List<FunctionInfo> functions,
            List<String> tickFunctions,
            List<String> loadFunctions,
            int totalCommandLines,
            int maxCallDepth,
            boolean hasRecursion,
            boolean hasShortSchedule,
            int expensiveCommandCount,
            Map<String, List<String>> callGraph
    ) implements ScanResult {}

    public record ScanFailure(
            String packName,
            String namespace,
            String error
    ) implements ScanResult {}

    /**
     * name is the path under the function folder without its extension, for example
     * "util/helper". fullName prefixes it with the namespace and a colon.
     */
    public record FunctionInfo(
            String name,
            String fullName,
            int commandCount,
            List<String> calls,
            List<ScheduleInfo> schedules,
            int expensiveCommandCount
    ) {}

    /**
     * delayTicks is already converted to ticks. append is true only when the third token is
     * "append", ignoring case.
     */
    public record ScheduleInfo(
            String targetFunction,
            long delayTicks,
            boolean append
    ) {}

    public ScanResult scanDirectory(DatapackResolver.ScannableDirectory source) {
        // A null zipFile makes every helper read from the filesystem under root.
        return scanSource(source.packName(), source.namespace(), source.root(), null);
    }

    public ScanResult scanArchive(DatapackResolver.ScannableArchive source) {
        // The archive path is passed as both root and zipFile, and only the zip branch of
        // openEntry uses it.
        return scanSource(source.packName(), source.namespace(), source.zipFile(), source.zipFile());
    }

    /**
     * The steps run in a fixed order: validate metadata, collect function names, read tags, parse
     * functions, then analyse the graph. A failed metadata check stops the scan before anything
     * else is read.
     */
    private ScanResult scanSource(String packName, String namespace, Path root, Path zipFile) {
        try {
            if (!validatePackMcmeta(root, zipFile)) {
                return new ScanFailure(packName, namespace, "Invalid or missing pack.mcmeta");
            }

            Map<String, Path> functionFiles = new HashMap<>();
            collectFunctionFiles(root, zipFile, namespace, functionFiles);

            if (functionFiles.isEmpty()) {
                // With no function files the tag files are never read, so the result carries empty
                // tick and load lists.
                return new ScanSuccess(packName, namespace, List.of(), List.of(), List.of(), 0, 0, false, false, 0, Map.of());
            }

            List<String> tickFunctions = parseTagFile(root, zipFile, namespace, "tick");
            List<String> loadFunctions = parseTagFile(root, zipFile, namespace, "load");

            List<FunctionInfo> functions = new ArrayList<>();
            Map<String, List<String>> callGraph = new HashMap<>();
            int totalCommands = 0;
            int expensiveCommands = 0;

            for (Map.Entry<String, Path> entry : functionFiles.entrySet()) {
                // The limits are checked before each file is parsed, so the last file can push the
                // totals past them. With a limit of 1000, a total of 990 and a 50-command file,
                // the total ends at 1040. HashMap order decides which files are scanned once a
                // limit is reached.
                if (totalCommands >= settings.maxTotalCommands() || functions.size() >= settings.maxFunctionsPerPack()) {
                    break;
                }
                String funcName = entry.getKey();

                FunctionInfo info = parseFunctionFile(root, zipFile, namespace, funcName);
                functions.add(info);
                callGraph.put(info.fullName(), info.calls());
                totalCommands += info.commandCount();
                expensiveCommands += info.expensiveCommandCount();
            }

            // Only tick-tag entries seed the traversal, so functions reachable only from load or
            // from nothing add no depth.
            CallGraphAnalysis analysis = analyzeCallGraph(callGraph, tickFunctions, settings.maxCallDepth());

            return new ScanSuccess(
                    packName, namespace, functions, tickFunctions, loadFunctions,
                    totalCommands, analysis.maxDepth(), analysis.hasRecursion(), analysis.hasShortSchedule(),
                    expensiveCommands, callGraph
            );
        } catch (IOException e) {
            return new ScanFailure(packName, namespace, "I/O error: " + e.getMessage());
        } catch (Exception e) {
            // This catches, for example, a NumberFormatException from an unparsable schedule
            // delay, which fails the whole pack.
            return new ScanFailure(packName, namespace, "Scan error: " + e.getMessage());
        }
    }

    /**
     * A missing or oversized file returns false. So does a non-object root, which makes
     * getAsJsonObject throw IllegalStateException.
     */
    private boolean validatePackMcmeta(Path root, Path zipFile) throws IOException {
        try (Reader reader = openEntry(root, zipFile, "pack.mcmeta")) {
            if (reader == null) return false;
            JsonObject meta = JsonParser.parseReader(reader).getAsJsonObject();
            if (!meta.has("pack")) return false;
            JsonObject pack = meta.getAsJsonObject("pack");
            if (!pack.has("pack_format")) return false;
            int format = pack.get("pack_format").getAsInt();
            // Both bounds are inclusive: 48 and 61 pass, while 47 and 62 fail.
            return format >= 48 && format <= 61;
        } catch (JsonSyntaxException | IllegalStateException e) {
            return false;
        }
    }

    private void collectFunctionFiles(Path root, Path zipFile, String namespace, Map<String, Path> out) throws IOException {
        // This prefix also serves as a relative path resolved under the directory root.
        String prefix = "data/" + namespace + "/function/";
        if (zipFile != null) {
            collectFromZip(zipFile, prefix, out);
        } else {
            collectFromDirectory(root, prefix, out);
        }
    }

    private void collectFromDirectory(Path root, String prefix, Map<String, Path> out) throws IOException {
        Path functionsDir = root.resolve(prefix);
        // A missing function folder is not an error: the map stays empty and the scan succeeds
        // with no functions.
        if (!Files.isDirectory(functionsDir)) return;
        try (Stream<Path> walk = Files.walk(functionsDir)) {
            walk.filter(p -> p.toString().endsWith(".mcfunction"))
                    .forEach(p -> {
                        String relPath = functionsDir.relativize(p).toString();
                        // For example, functionsDir/util/helper.mcfunction becomes "util/helper".
                        // Backslash separators are turned into forward slashes, so names match the
                        // archive form.
                        String funcName = relPath.replace(".mcfunction", "").replace("\\", "/");
                        out.put(funcName, p);
                    });
        }
    }

    private void collectFromZip(Path zipFile, String prefix, Map<String, Path> out) throws IOException {
        try (ZipFile zf = new ZipFile(zipFile.toFile())) {
            // Both the entry count and the file size are checked before any entry is examined.
            // Exceeding either throws, which scanSource reports as an I/O error.
            if (zf.size() > HARD_MAX_ARCHIVE_ENTRIES) {
                throw new IOException("Archive has too many entries: " + zf.size());
            }
            if (Files.size(zipFile) > HARD_MAX_ARCHIVE_SIZE) {
                throw new IOException("Archive too large: " + Files.size(zipFile));
            }
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith(prefix) && name.endsWith(".mcfunction") && !entry.isDirectory()) {
                    // Entries whose names contain "..", start with "/" or exceed the entry size
                    // cap are skipped silently and do not fail the scan.
                    if (name.contains("..") || name.startsWith("/") || entry.getSize() > HARD_MAX_ENTRY_SIZE) {
                        continue;
                    }
                    // For example, "data/ns/function/a/b.mcfunction" with prefix
                    // "data/ns/function/" becomes "a/b".
                    String funcName = name.substring(prefix.length(), name.length() - ".mcfunction".length());
                    // The value is just the archive path. parseFunctionFile reopens the archive to
                    // read each entry by name.
                    out.put(funcName, zipFile);
                }
            }
        }
    }

    /**
     * Any error, including malformed JSON or a non-array "values", yields an empty list.
     * Non-string array elements are dropped, and strings are kept exactly as written.
     */
    private List<String> parseTagFile(Path root, Path zipFile, String namespace, String tagName) {
        // The game runs the tick and load tags of the minecraft namespace, whatever the pack's own.
        try (Reader reader = openEntry(root, zipFile, "data/minecraft/tags/function/" + tagName + ".json")) {
            if (reader == null) return List.of();
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            if (!obj.has("values")) return List.of();
            JsonArray values = obj.getAsJsonArray("values");
            List<String> result = new ArrayList<>();
            for (JsonElement el : values) {
                if (el.isJsonPrimitive()) {
                    result.add(el.getAsString());
                }
            }
            return result;
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * When the file cannot be opened through openEntry (missing or oversized), a zero-command
     * entry is still returned, so it stays in the call graph with no edges.
     */
    private FunctionInfo parseFunctionFile(Path root, Path zipFile, String namespace, String funcName) throws IOException {
        List<String> calls = new ArrayList<>();
        List<ScheduleInfo> schedules = new ArrayList<>();
        int commandCount = 0;
        int expensiveCount = 0;

        try (Reader reader = openEntry(root, zipFile, "data/" + namespace + "/function/" + funcName + ".mcfunction")) {
            if (reader == null) {
                return new FunctionInfo(funcName, namespace + ":" + funcName, 0, List.of(), List.of(), 0);
            }
            BufferedReader br = new BufferedReader(reader);
            int linesRead = 0;
            String line;
            // The cap is tested after readLine, so reading stops after 10000 lines and later lines
            // never reach the counters.
            while ((line = br.readLine()) != null && linesRead < HARD_MAX_FUNCTION_LINES) {
                linesRead++;
                String trimmed = line.trim();
                // Lines that are blank or start with # do not count as commands.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;

                commandCount++;

                // Check for expensive commands
                if (expensiveCommandPattern != null && expensiveCommandPattern.matcher(trimmed).find()) {
                    expensiveCount++;
                }

                // Parse function calls
                if (trimmed.startsWith("function ")) {
                    // For "function ns:foo with storage x:y" the target is "ns:foo". Only lines
                    // that begin with "function " are recorded, so calls made through execute or
                    // schedule are not graph edges.
                    String target = trimmed.substring("function ".length()).trim().split("\\s+")[0];
                    calls.add(target);
                }

                // Parse schedules: schedule function <target> <time> [append|replace]
                if (trimmed.startsWith("schedule function ")) {
                    // "schedule function ns:bar 2s append" gives target ns:bar, 40 ticks and
                    // append true. A line with fewer than two tokens after the prefix is ignored.
                    String rest = trimmed.substring("schedule function ".length()).trim();
                    String[] parts = rest.split("\\s+");
                    if (parts.length >= 2) {
                        String target = parts[0];
                        String timeStr = parts[1];
                        boolean append = parts.length >= 3 && parts[2].equalsIgnoreCase("append");
                        long delayTicks = parseTimeToTicks(timeStr);
                        schedules.add(new ScheduleInfo(target, delayTicks, append));
                    }
                }
            }
        }

        return new FunctionInfo(funcName, namespace + ":" + funcName, commandCount, calls, schedules, expensiveCount);
    }

    /**
     * The suffix picks the unit at 20 ticks per second: "5t" gives 5, "2s" gives 40 and "1d", one
     * in-game day, gives 24000. A bare number is read as ticks, and a fraction such as "0.5s" is
     * rounded to the nearest tick. Any other text throws NumberFormatException up to scanSource.
     */
    private long parseTimeToTicks(String timeStr) {
        if (timeStr.endsWith("t")) {
            return Math.round(Double.parseDouble(timeStr.substring(0, timeStr.length() - 1)));
        } else if (timeStr.endsWith("s")) {
            return Math.round(Double.parseDouble(timeStr.substring(0, timeStr.length() - 1)) * 20L);
        } else if (timeStr.endsWith("d")) {
            return Math.round(Double.parseDouble(timeStr.substring(0, timeStr.length() - 1)) * 24000L);
        }
        return Math.round(Double.parseDouble(timeStr)); // default to ticks
    }

    /**
     * This returns null for an absent entry and, in the archive branch, for one over the size cap.
     * Callers treat null as "not present". Each call opens the archive anew.
     */
    private Reader openEntry(Path root, Path zipFile, String entryPath) throws IOException {
        if (zipFile != null) {
            try (ZipFile zf = new ZipFile(zipFile.toFile())) {
                ZipEntry entry = zf.getEntry(entryPath);
                if (entry == null) return null;
                // An oversized entry is treated as missing, not as an error.
                if (entry.getSize() > HARD_MAX_ENTRY_SIZE) return null;
                // The archive is closed on return, so the entry is read into memory first. The
                // declared size may be false, so at most one byte past the cap is inflated, and an
                // entry that turns out larger is treated as missing as well.
                byte[] data;
                try (InputStream in = zf.getInputStream(entry)) {
                    data = in.readNBytes(HARD_MAX_ENTRY_SIZE + 1);
                }
                if (data.length > HARD_MAX_ENTRY_SIZE) return null;
                return new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8);
            }
        } else {
            Path fullPath = root.resolve(entryPath);
            if (!Files.exists(fullPath)) return null;
            return Files.newBufferedReader(fullPath, StandardCharsets.UTF_8);
        }
    }

    /**
     * Bundles the three values that analyzeCallGraph computes in one pass.
     */
    private record CallGraphAnalysis(int maxDepth, boolean hasRecursion, boolean hasShortSchedule) {}

    private CallGraphAnalysis analyzeCallGraph(Map<String, List<String>> callGraph, List<String> tickEntryPoints, int maxDepthLimit) {
        int maxDepth = 0;
        boolean hasRecursion = false;
        boolean hasShortSchedule = false;

        for (String entry : tickEntryPoints) {
            // Fresh sets for each entry point let every tick function be measured on its own.
            Map<String, Integer> visited = new HashMap<>();
            Set<String> recursionStack = new HashSet<>();

            int depth = dfsDepth(callGraph, entry, visited, recursionStack, 0, maxDepthLimit);
            maxDepth = Math.max(maxDepth, depth);
            // A chain that merely reaches the limit also counts as recursion. With a limit of 8,
            // an acyclic chain eight calls deep sets the flag.
            if (depth >= maxDepthLimit) {
                hasRecursion = true; // simplified: treat depth limit as recursion risk
            }
        }

        // Schedules are not analyzed here, so hasShortSchedule stays false
        return new CallGraphAnalysis(maxDepth, hasRecursion, hasShortSchedule);
    }

    /**
     * Depth counts call edges from the entry point, which sits at 0. For tick → a → b the result
     * is 2. A cycle returns maxDepthLimit, the value analyzeCallGraph reads as recursion.
     */
    private int dfsDepth(Map<String, List<String>> graph, String node, Map<String, Integer> visited,
                         Set<String> recursionStack, int currentDepth, int maxDepthLimit) {
        if (currentDepth >= maxDepthLimit) return currentDepth;
        // A node already on the current path means a cycle back to an ancestor.
        if (recursionStack.contains(node)) return maxDepthLimit; // cycle
        // visited holds the deepest depth each node was walked at. A node reached again no deeper
        // adds nothing new; reached deeper, its subtree is walked again so the longer chain counts.
        if (visited.getOrDefault(node, -1) >= currentDepth) return currentDepth;

        visited.put(node, currentDepth);
        recursionStack.add(node);

        int maxChildDepth = currentDepth;
        // Targets are looked up by exact string. A call is followed only if its text equals a
        // fullName key such as "ns:func", and an unknown target is treated as a leaf.
        List<String> children = graph.get(node);
        if (children != null) {
            for (String child : children) {
                int childDepth = dfsDepth(graph, child, visited, recursionStack, currentDepth + 1, maxDepthLimit);
                maxChildDepth = Math.max(maxChildDepth, childDepth);
            }
        }

        // Removing the node after its children keeps recursionStack equal to the current path
        // only.
        recursionStack.remove(node);
        return maxChildDepth;
    }
}
