/*
 * Turns successful scan results into ranked risk findings and ignores failed scans. For each pack
 * it derives metrics over the functions reachable from the tick entry points through the call
 * graph: function and command counts, deepest call chain, recursion, short schedules and expensive
 * commands. These metrics feed determineConfidence and DatapackFinding.create. Findings below the
 * configured minimum confidence are dropped, and the rest are sorted by severity, then score, then
 * name, and cut to the configured top count. Every metric helper recomputes the reachable set on
 * its own, so the helpers share no state and can be called in any order.
 */
package com.norvadex.datapack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes structural risk findings from scanned datapacks.
 *
 * Uses the call graph to determine tick-reachable functions, then
 * computes deterministic findings including severity, confidence,
 * and a workload score.
 */
public final class DatapackRiskAnalyzer {

    private DatapackRiskAnalyzer() {
    }

    /**
     * Analyzes scan results to produce risk findings for each pack.
     *
     * @param scanResults all scan results (success and failed)
     * @param settings    scan settings for scoring weights and thresholds
     * @return list of findings for successfully scanned packs
     */
    public static List<DatapackFinding> analyze(
            List<DatapackContentScanner.ScanResult> scanResults,
            DatapackScanSettings settings
    ) {
        List<DatapackFinding> findings = new ArrayList<>();

        for (DatapackContentScanner.ScanResult result : scanResults) {
            // Failed scan results are skipped without note, so a pack that could not be read never
            // produces a finding.
            if (result instanceof DatapackContentScanner.ScanSuccess success) {
                DatapackFinding finding = createFinding(success, settings);
                // A finding is kept when its confidence is at or above the configured minimum;
                // Confidence declares HIGH first, so that is compareTo <= 0. Raising the minimum
                // removes lower-confidence packs before ranking.
                if (finding.confidence().compareTo(settings.minimumConfidence()) <= 0) {
                    findings.add(finding);
                }
            }
        }

        // Sort: most severe first (Severity declares HIGH first), workload desc, packName asc
        findings.sort(
            Comparator.comparing((DatapackFinding f) -> f.severity())
                .thenComparing(f -> -computeScore(f, settings.scoring()))
                .thenComparing(DatapackFinding::packName)
        );

        // The list is already ordered here, and the score tie-break negates computeScore so higher
        // scores rank first among equal severities. Truncation keeps a subList view of the first
        // topResults entries; 8 findings with topResults 5 leaves the top five.
        if (findings.size() > settings.topResults()) {
            findings = findings.subList(0, settings.topResults());
        }

        return findings;
    }

    /**
     * Gathers six metrics from one scan, derives confidence from them, and passes everything plus
     * the scoring weights to DatapackFinding.create, which builds the finding.
     */
    private static DatapackFinding createFinding(
            DatapackContentScanner.ScanSuccess scan,
            DatapackScanSettings settings
    ) {
        long tickFunctionCount = countTickReachableFunctions(scan);
        long commandCount = countTickReachableCommands(scan);
        // The depth cap comes from settings, so a cyclic or very deep chain reports that cap
        // instead of an unbounded value.
        int maxCallDepth = computeMaxCallDepth(scan, settings);
        boolean hasRecursion = detectRecursion(scan);
        boolean hasShortSchedule = detectShortSchedule(scan);
        long expensiveCommandCount = countExpensiveCommandsInTickPath(scan);

        Confidence confidence = determineConfidence(
            tickFunctionCount, commandCount, maxCallDepth,
            hasRecursion, hasShortSchedule, expensiveCommandCount
        );

        return DatapackFinding.create(
            scan.packName(),
            scan.namespace(),
            tickFunctionCount,
            commandCount,
            maxCallDepth,
            hasRecursion,
            hasShortSchedule,
            expensiveCommandCount,
            confidence,
            settings.scoring()
        );
    }

    /**
     * Counts functions reachable from tick entry points via the call graph.
     */
    private static long countTickReachableFunctions(DatapackContentScanner.ScanSuccess scan) {
        // Tick entries themselves count, even when they call nothing, and an entry absent from the
        // call graph still counts as one function.
        Set<String> reachable = computeReachableFunctions(scan.callGraph(), scan.tickFunctions());
        return reachable.size();
    }

    /**
     * Counts total commands in tick-reachable functions.
     */
    private static long countTickReachableCommands(DatapackContentScanner.ScanSuccess scan) {
        Set<String> reachable = computeReachableFunctions(scan.callGraph(), scan.tickFunctions());
        // Reachable names are matched against each function's fullName; a reachable name with no
        // FunctionInfo, such as a call to a function that was not scanned, adds no commands.
        return scan.functions().stream()
            .filter(f -> reachable.contains(f.fullName()))
            .mapToLong(DatapackContentScanner.FunctionInfo::commandCount)
            .sum();
    }

    /**
     * Computes the maximum call depth from any tick entry point.
     * Uses depth-first traversal with a path set for cycle handling.
     */
    private static int computeMaxCallDepth(
            DatapackContentScanner.ScanSuccess scan,
            DatapackScanSettings settings
    ) {
        Set<String> reachable = computeReachableFunctions(scan.callGraph(), scan.tickFunctions());
        int maxDepth = 0;

        for (String entry : scan.tickFunctions()) {
            if (reachable.contains(entry)) {
                // Each entry gets fresh visited and path sets, so a function shared by two tick
                // entries is explored from both; depth counts edges, so an entry calling a, which
                // calls b, gives depth 2.
                int depth = dfsDepth(scan.callGraph(), entry, new HashMap<>(), new HashSet<>(), 0,
                    settings.maxCallDepth());
                maxDepth = Math.max(maxDepth, depth);
            }
        }

        return maxDepth;
    }

    /**
     * Detects recursion reachable from tick entry points.
     */
    private static boolean detectRecursion(DatapackContentScanner.ScanSuccess scan) {
        Set<String> reachable = computeReachableFunctions(scan.callGraph(), scan.tickFunctions());

        for (String entry : scan.tickFunctions()) {
            if (reachable.contains(entry)) {
                // A single cycle reachable from any tick entry is enough, and the loop stops at
                // the first one found.
                if (dfsDetectCycle(scan.callGraph(), entry, new HashSet<>(), new HashSet<>())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Detects very short scheduling intervals (ticks <= 1) from tick-reachable functions.
     */
    private static boolean detectShortSchedule(DatapackContentScanner.ScanSuccess scan) {
        Set<String> reachable = computeReachableFunctions(scan.callGraph(), scan.tickFunctions());

        for (DatapackContentScanner.FunctionInfo func : scan.functions()) {
            if (reachable.contains(func.fullName())) {
                for (DatapackContentScanner.ScheduleInfo sched : func.schedules()) {
                    // Delays of 0 or 1 tick count as short; the first such schedule in any
                    // reachable function ends the search.
                    if (sched.delayTicks() <= 1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Counts expensive commands in tick-reachable functions.
     */
    private static long countExpensiveCommandsInTickPath(DatapackContentScanner.ScanSuccess scan) {
        Set<String> reachable = computeReachableFunctions(scan.callGraph(), scan.tickFunctions());

        // Summed per function, so each reachable function's expensive commands are counted once,
        // however many tick entries reach it.
        return scan.functions().stream()
            .filter(f -> reachable.contains(f.fullName()))
            .mapToLong(DatapackContentScanner.FunctionInfo::expensiveCommandCount)
            .sum();
    }

    /**
     * Computes all reachable functions from tick entry points via the call graph.
     */
    private static Set<String> computeReachableFunctions(
            Map<String, List<String>> callGraph,
            List<String> tickEntries
    ) {
        // One visited set is shared across all entries, so the result is the union of everything
        // reachable, with each function in it once.
        Set<String> reachable = new HashSet<>();
        for (String entry : tickEntries) {
            dfsReachable(callGraph, entry, reachable);
        }
        return reachable;
    }

    /**
     * Recursive preorder walk; checking visited before descending stops cycles such as a → b → a
     * from looping.
     */
    private static void dfsReachable(Map<String, List<String>> graph, String node, Set<String> visited) {
        if (visited.contains(node)) {
            return;
        }
        visited.add(node);
        List<String> children = graph.get(node);
        if (children != null) {
            for (String child : children) {
                dfsReachable(graph, child, visited);
            }
        }
    }

    /**
     * DFS-based max depth computation with cycle handling.
     */
    private static int dfsDepth(
            Map<String, List<String>> graph,
            String node,
            Map<String, Integer> visited,
            Set<String> recursionStack,
            int currentDepth,
            int maxDepthLimit
    ) {
        // The cap check comes first, so a chain never reports more than maxDepthLimit; with a
        // limit of 3, tick → a → b → c → d stops at c and reports 3.
        if (currentDepth >= maxDepthLimit) {
            return currentDepth;
        }

        // A node already on the current path means a cycle; returning the limit makes any
        // recursive chain rank as maximally deep.
        if (recursionStack.contains(node)) {
            return maxDepthLimit; // Mark as very deep (cycle)
        }

        // A node walked earlier at this depth or deeper is not explored again and adds only the
        // depth at which it is reached now; reached deeper, it is explored again so the longer
        // chain counts.
        if (visited.getOrDefault(node, -1) >= currentDepth) {
            return currentDepth;
        }

        visited.put(node, currentDepth);
        recursionStack.add(node);

        int maxChildDepth = currentDepth;
        List<String> children = graph.get(node);
        if (children != null) {
            for (String child : children) {
                int childDepth = dfsDepth(graph, child, visited, recursionStack, currentDepth + 1, maxDepthLimit);
                maxChildDepth = Math.max(maxChildDepth, childDepth);
            }
        }

        // Removing the node on the way out keeps recursionStack equal to the current path, so a
        // node reached through two separate branches is not mistaken for a cycle.
        recursionStack.remove(node);
        return maxChildDepth;
    }

    private static boolean dfsDetectCycle(
            Map<String, List<String>> graph,
            String node,
            Set<String> visited,
            Set<String> recursionStack
    ) {
        // Same on-path test as dfsDepth: an edge back to a node still being explored is recursion,
        // including a function that calls itself.
        if (recursionStack.contains(node)) {
            return true; // Cycle found
        }
        // A finished node leads to no cycle, because any cycle below it would already have
        // returned true.
        if (visited.contains(node)) {
            return false;
        }

        visited.add(node);
        recursionStack.add(node);

        List<String> children = graph.get(node);
        if (children != null) {
            for (String child : children) {
                if (dfsDetectCycle(graph, child, visited, recursionStack)) {
                    return true;
                }
            }
        }

        recursionStack.remove(node);
        return false;
    }

    /**
     * Determines confidence level for a finding.
     *
     * HIGH: uncertainty signals present (recursion, short schedule, any expensive commands)
     * MEDIUM: default
     * LOW: small pack, shallow depth, no uncertainty signals
     */
    private static Confidence determineConfidence(
            long tickFunctions,
            long commands,
            int depth,
            boolean recursion,
            boolean shortSchedule,
            long expensiveCommands
    ) {
        // HIGH: uncertainty signals present
        if (recursion || shortSchedule || expensiveCommands > 0) {
            return Confidence.HIGH;
        }

        // LOW: small pack, shallow depth, no uncertainty
        if (tickFunctions <= 10 && commands <= 500 && depth <= 5) {
            // All three limits must hold: 8 functions, 400 commands and depth 5 gives LOW, while
            // 11 functions with the same other values gives MEDIUM.
            return Confidence.LOW;
        }

        return Confidence.MEDIUM;
    }

    /**
     * Computes the deterministic score for ranking.
     */
    private static long computeScore(DatapackFinding f, ScoringWeights w) {
        // Weighted terms are summed into a long, with the depth product and the two penalties cast
        // to long before adding; with every weight 1, 4 tick functions, 100 commands, depth 3 and
        // no flags or expensive commands score 107.
        long score = 0;
        score += f.tickFunctionCount() * w.tickFunctionWeight();
        score += f.commandCount() * w.commandWeight();
        score += (long) (f.maxCallDepth() * w.callDepthWeight());
        if (f.hasRecursion()) score += (long) w.recursiveCallPenalty();
        if (f.hasShortSchedule()) score += (long) w.shortSchedulePenalty();
        score += f.expensiveCommandCount() * w.expensiveCommandWeight();
        return score;
    }
}
