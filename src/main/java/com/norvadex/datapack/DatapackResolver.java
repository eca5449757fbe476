/*
 * Classifies the server's datapacks into ones whose files can be read from disk, as a directory or
 * a .zip, and ones that cannot, each with a reason and a detail text. resolveAll keeps only
 * enabled packs and first groups them by namespace, so that names held by more than one pack are
 * known. It then hands each pack, together with that set of shared names, to resolveOne.
 * resolveOne applies its checks in a fixed order, so a pack gets the first reason that matches,
 * and only world and server packs reach the filesystem lookup in resolveDatapackPath. The
 * namespace is simply the pack name, so collisions arise only from duplicate names.
 */
package com.norvadex.datapack;

import io.papermc.paper.datapack.Datapack;
import io.papermc.paper.datapack.DatapackSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;

/**
 * Resolves Paper Datapack API results to scannable sources.
 *
 * Takes the list of Datapack results and classifies each one as scannable,
 * unscannable, or missing. The classification determines which packs can be
 * analyzed and why some cannot.
 *
 * The resolver conservatively skips built-in sources and plugin-provided
 * datapacks because their files have no accessible path.
 */
public final class DatapackResolver {

    /**
     * Private constructor; the class holds only static methods and nested result types.
     */
    private DatapackResolver() {}

    /**
     * Reason why a datapack cannot be scanned.
     */
    public enum UnscannableReason {
        /** Source is BUILT_IN, DEFAULT, or FEATURE — files inside JAR/in-memory. */
        VANILLA_SOURCE,
        /** Pack provided by a plugin — files inside plugin JAR, no accessible path. */
        PLUGIN_JAR,
        /** No on-disk directory or .zip exists for this pack. */
        MISSING_ON_DISK,
        /** Multiple enabled packs share the same inferred namespace — ambiguous. */
        AMBIGUOUS_NAMESPACE,
        /** The .zip archive is too large to extract safely. */
        ARCHIVE_TOO_LARGE,
        /** The .zip archive is corrupt and cannot be read. */
        CORRUPT_ARCHIVE,
        /** Pack namespace could not be determined. */
        INVALID_PACK_MCMETA
    }

    /**
     * Resolution result for a single datapack.
     */
    public sealed interface SourceResult {
        /** The pack name from the Datapack API. */
        String packName();
    }

    /** Pack is backed by an on-disk directory that can be scanned. */
    public record ScannableDirectory(
        String packName,
        Path root,
        String namespace
    ) implements SourceResult {}

    /** Pack is backed by an on-disk .zip archive that can be extracted and scanned. */
    public record ScannableArchive(
        String packName,
        Path zipFile,
        String namespace
    ) implements SourceResult {}

    /** Pack cannot be scanned for a specific reason. */
    public record Unscannable(
        String packName,
        UnscannableReason reason,
        String detail
    ) implements SourceResult {}

    /** Sources that represent vanilla/built-in datapacks (files inside server JAR). */
    private static final Set<DatapackSource> VANILLA_SOURCES =
        Set.of(DatapackSource.BUILT_IN, DatapackSource.DEFAULT, DatapackSource.FEATURE);

    /**
     * Resolves all enabled datapacks to their scannable locations.
     *
     * @param packs full list of datapacks from the API
     * @return list of resolution results in the same order as enabled packs
     */
    public static List<SourceResult> resolveAll(Collection<Datapack> packs) {
        // Disabled packs are dropped here, so they neither produce results nor count towards
        // namespace collisions; the output order follows this filtered list.
        List<Datapack> enabled = packs.stream().filter(Datapack::isEnabled).toList();

        // First pass: collect namespaces for ambiguity detection
        Map<String, List<Datapack>> namespaceMap = new ConcurrentHashMap<>();
        // A pack whose namespace cannot be inferred (null or blank name) stays out of the map, so
        // it can never make another pack ambiguous.
        for (Datapack pack : enabled) {
            String namespace = inferNamespace(pack);
            if (namespace != null) {
                namespaceMap.computeIfAbsent(namespace, k -> new ArrayList<>()).add(pack);
            }
        }

        // Any namespace held by two or more enabled packs is ambiguous, and every pack holding it
        // is later marked AMBIGUOUS_NAMESPACE, not just the second one; two enabled packs both
        // named 'tools' both end up unscannable.
        Set<String> ambiguousNamespaces = namespaceMap.entrySet().stream()
            .filter(e -> e.getValue().size() > 1)
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());

        // Second pass: resolve each pack
        List<SourceResult> results = new ArrayList<>();
        for (Datapack pack : enabled) {
            results.add(resolveOne(pack, ambiguousNamespaces));
        }

        return results;
    }

    /**
     * Returns exactly one result per pack; checks run source first, then namespace, then
     * collision, then disk lookup, so a plugin pack with a blank name is reported as PLUGIN_JAR
     * rather than INVALID_PACK_MCMETA.
     */
    private static SourceResult resolveOne(Datapack pack, Set<String> ambiguousNamespaces) {
        String packName = pack.getName();
        DatapackSource source = pack.getSource();
        // Computed before the source checks, although only world and server packs go on to use it.
        String namespace = inferNamespace(pack);

        // Built-in / default / feature — files inside JAR, cannot read
        if (VANILLA_SOURCES.contains(source)) {
            return new Unscannable(packName, UnscannableReason.VANILLA_SOURCE,
                "Source: " + source.toString());
        }

        // Plugin-provided — files inside plugin JAR, no accessible path
        if (source == DatapackSource.PLUGIN) {
            return new Unscannable(packName, UnscannableReason.PLUGIN_JAR,
                "Pack provided by plugin, no accessible file path");
        }

        // World or server source — check for on-disk files
        if (source != DatapackSource.WORLD && source != DatapackSource.SERVER) {
            // Any source other than the vanilla ones, PLUGIN, WORLD or SERVER lands here and is
            // reported as MISSING_ON_DISK with the source named in the detail.
            return new Unscannable(packName, UnscannableReason.MISSING_ON_DISK,
                "Unknown source type: " + source);
        }

        // Cannot infer namespace
        if (namespace == null) {
            return new Unscannable(packName, UnscannableReason.INVALID_PACK_MCMETA,
                "Could not infer namespace from pack name");
        }

        // Namespace collision
        if (ambiguousNamespaces.contains(namespace)) {
            return new Unscannable(packName, UnscannableReason.AMBIGUOUS_NAMESPACE,
                "Namespace '" + namespace + "' shared by multiple enabled packs");
        }

        // Look for on-disk datapack (directory or .zip)
        Path datapackDir = resolveDatapackPath(packName, source);
        // A null path covers several cases: the world container is the filesystem root, no
        // candidate datapacks folder exists, or the folder has no matching entry.
        if (datapackDir == null) {
            return new Unscannable(packName, UnscannableReason.MISSING_ON_DISK,
                "No directory or .zip found for pack '" + packName + "'");
        }

        // The directory test comes first, so a folder whose name happens to end in .zip is still
        // scanned as a directory.
        if (Files.isDirectory(datapackDir)) {
            return new ScannableDirectory(packName, datapackDir, namespace);
        }

        // Only the name suffix is checked here; the archive is not opened, so whether it can
        // actually be read is decided later by whatever extracts it.
        if (datapackDir.toString().endsWith(".zip")) {
            return new ScannableArchive(packName, datapackDir, namespace);
        }

        // Fallback for a path that, at this point, is neither a directory nor named .zip; it is
        // labelled CORRUPT_ARCHIVE with the path in the detail.
        return new Unscannable(packName, UnscannableReason.CORRUPT_ARCHIVE,
            "Unknown pack format: " + datapackDir);
    }

    /**
     * Infers the namespace from a datapack.
     * Uses the pack name as namespace. Returns null if the name is null or blank.
     */
    private static String inferNamespace(Datapack pack) {
        String name = pack.getName();
        // Blank names such as "   " count as having no namespace; any other name, including one
        // containing ':' or '/', is returned unchanged.
        if (name == null || name.isBlank()) {
            return null;
        }
        return name;
    }

    /**
     * Resolves the on-disk path for a datapack.
     * Checks for both directory and .zip variants.
     * Returns null if neither exists.
     */
    private static Path resolveDatapackPath(String packName, DatapackSource source) {
        // The source's own folder under the world container is tried first, then the parent of the
        // world container, so a world container of /srv/mc/worlds gives
        // /srv/mc/worlds/world/datapacks and then /srv/mc/datapacks. The container is made
        // absolute first, so a relative "." still has a parent; only a filesystem root has none,
        // and then nothing is looked up.
        Path worldDir = Bukkit.getWorldContainer().toPath();
        Path serverRoot = worldDir.toAbsolutePath().getParent();
        if (serverRoot == null) {
            return null;
        }

        String subDir = source == DatapackSource.WORLD ? "world" : "server";

        Path datapacksDir = worldDir.resolve(subDir).resolve("datapacks");
        if (!Files.exists(datapacksDir)) {
            datapacksDir = serverRoot.resolve("datapacks");
        }
        // Falls back to the datapacks folder directly under the world container; only one of the
        // three folders is ever searched, the first that exists.
        if (!Files.exists(datapacksDir)) {
            // Try alternate location
            datapacksDir = worldDir.resolve("datapacks");
            if (!Files.exists(datapacksDir)) {
                return null;
            }
        }

        // Check directory first
        Path dirPath = datapacksDir.resolve(packName);
        // Lookup order is exact-name directory, exact-name .zip, then the same two with every ':'
        // replaced by '_'; the first hit wins.
        if (Files.isDirectory(dirPath)) {
            return dirPath;
        }

        // Check .zip
        Path zipPath = datapacksDir.resolve(packName + ".zip");
        if (Files.isRegularFile(zipPath)) {
            return zipPath;
        }

        // Try with ':' replaced by '_' in the pack name
        Path altDir = datapacksDir.resolve(packName.replace(":", "_"));
        // For a pack named 'file:tools' these two steps try datapacks/file_tools and then
        // datapacks/file_tools.zip.
        if (Files.isDirectory(altDir)) {
            return altDir;
        }

        Path altZip = datapacksDir.resolve(packName.replace(":", "_") + ".zip");
        if (Files.isRegularFile(altZip)) {
            return altZip;
        }

        // Null tells resolveOne to report MISSING_ON_DISK.
        return null;
    }
}
