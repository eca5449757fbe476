/*
 * Stand-in for a Paper server, for running NorvaDex on this machine; not a Minecraft server. It does
 * the host's part and no more: given a server folder it loads the plug-in jar as Paper does
 * (plugin.yml's main class, data folder plugins/<name>/), enables it, hands each console line to
 * the plug-in command it names, prints what is sent to the console sender, and disables the
 * plug-in on "stop" or at the end of input. Its world container is the server folder as given, so
 * "." started from that folder is relative, as on a default Paper server. Its datapack
 * list is the folder's datapacks.txt, one pack a line: name, source (BUILT_IN, DEFAULT, FEATURE,
 * PLUGIN, WORLD or SERVER) and enabled flag, for example "tools WORLD true"; # starts a comment.
 *
 * Usage: java -jar norvadex-stubs-26.3.jar <server-folder> <plugin-jar>
 */
package standin;

import io.papermc.paper.datapack.Datapack;
import io.papermc.paper.datapack.DatapackManager;
import io.papermc.paper.datapack.DatapackSource;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class StandInServer implements Server, BukkitScheduler, DatapackManager {
    private final Path folder;
    private final PrintStream console;
    private final List<Datapack> packs;
    private final ExecutorService async = Executors.newCachedThreadPool();
    private JavaPlugin plugin;

    public StandInServer(Path folder, PrintStream console) throws IOException {
        this.folder = folder;
        this.console = console;
        this.packs = readPackList(this.folder.resolve("datapacks.txt"));
        Bukkit.setServer(this);
    }

    private static List<Datapack> readPackList(Path file) throws IOException {
        List<Datapack> packs = new ArrayList<>();
        if (!Files.exists(file)) return packs;
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 3 || parts[0].startsWith("#")) continue;
            packs.add(new ListedPack(parts[0], DatapackSource.valueOf(parts[1]), Boolean.parseBoolean(parts[2])));
        }
        return packs;
    }

    /** Reads plugin.yml and its main class through the loader, then enables the plug-in. */
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, folder.resolve("plugins").resolve(description.getName()).toFile());
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line as a command; when the plug-in returns false, prints the usage. */
    public void dispatch(String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        Map<String, Object> entry = plugin.getDescription().getCommands().get(words[0].toLowerCase(Locale.ROOT));
        if (entry == null) {
            console.println("Unknown command. Type \"/help\" for help.");
            return;
        }
        Command command = new Command(String.valueOf(entry.getOrDefault("usage", "/" + words[0])));
        if (!plugin.onCommand(console::println, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            console.println(command.getUsage().replace("<command>", words[0]));
        }
    }

    /** Lets running async tasks finish, then disables the plug-in. */
    public void stop() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(2, TimeUnit.MINUTES);
        if (plugin != null) plugin.onDisable();
    }

    @Override
    public File getWorldContainer() {
        return folder.toFile();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public DatapackManager getDatapackManager() {
        return this;
    }

    @Override
    public Collection<Datapack> getPacks() {
        return packs;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        async.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                owner.getLogger().log(Level.WARNING, "Exception in an asynchronous task", e);
            }
        });
        return new BukkitTask() {};
    }

    private record ListedPack(String name, DatapackSource source, boolean enabled) implements Datapack {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public DatapackSource getSource() {
            return source;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: java -jar norvadex-stubs-26.3.jar <server-folder> <plugin-jar>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(Path.of(args[0]), System.out);
        server.enable(new URLClassLoader(new URL[] {Path.of(args[1]).toUri().toURL()}, StandInServer.class.getClassLoader()));
        System.out.println("Done. Type a command, or stop.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) server.dispatch(line);
        }
        server.stop();
    }
}
