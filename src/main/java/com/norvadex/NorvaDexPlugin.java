/*
 * The plug-in's main class, which the host starts. On enable it writes the default config.yml and
 * discord-secrets.yml where they are absent and reads them into the datapack scan settings and the
 * Discord config; it then builds the configured Discord transport, starts the dispatcher on it and
 * creates the message formatter, which other parts of the plug-in take through the accessors. The
 * /norvadex datapacks command runs the datapack scan off the server thread and sends the rendered
 * report to the sender. On disable it closes the dispatcher, which closes the transport.
 */
package com.norvadex;

import com.norvadex.datapack.Confidence;
import com.norvadex.datapack.DatapackScan;
import com.norvadex.datapack.DatapackScanFormatter;
import com.norvadex.datapack.DatapackScanSettings;
import com.norvadex.datapack.ScoringWeights;
import com.norvadex.discord.config.DiscordConfig;
import com.norvadex.discord.config.DiscordSecrets;
import com.norvadex.discord.dispatcher.DiscordDispatcher;
import com.norvadex.discord.formatting.DiscordMessageFormatter;
import com.norvadex.discord.transport.BotRestTransport;
import com.norvadex.discord.transport.DiscordTransport;
import com.norvadex.discord.transport.WebhookTransport;
import io.papermc.paper.datapack.Datapack;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NorvaDexPlugin extends JavaPlugin {

    private static final String SECRETS_FILE = "discord-secrets.yml";

    private DatapackScanSettings scanSettings;
    private DiscordDispatcher discordDispatcher;
    private DiscordMessageFormatter discordFormatter;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        File secretsFile = new File(getDataFolder(), SECRETS_FILE);
        if (!secretsFile.exists()) saveResource(SECRETS_FILE, false);
        FileConfiguration config = getConfig();
        scanSettings = readScanSettings(config);
        DiscordConfig discordConfig = readDiscordConfig(config, YamlConfiguration.loadConfiguration(secretsFile));

        DiscordTransport transport = "BOT".equalsIgnoreCase(discordConfig.transport())
            ? new BotRestTransport(discordConfig, getLogger())
            : new WebhookTransport(discordConfig, getLogger());
        if (!transport.isConfigured()) {
            getLogger().warning("Discord " + transport.name() + " transport is not configured in " + SECRETS_FILE
                + "; messages to Discord will fail");
        }
        discordDispatcher = new DiscordDispatcher(discordConfig.queue(), transport);
        discordDispatcher.start();
        discordFormatter = new DiscordMessageFormatter(config.getString("server-name"), getDescription().getVersion());
    }

    @Override
    public void onDisable() {
        if (discordDispatcher != null) discordDispatcher.close();
    }

    /** /norvadex datapacks; any other arguments give the usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("datapacks")) return false;
        // The pack list is taken on the server thread; reading the packs' files is not.
        List<Datapack> packs = new ArrayList<>(Bukkit.getDatapackManager().getPacks());
        Bukkit.getScheduler().runTaskAsynchronously(this, () ->
            DatapackScanFormatter.render(DatapackScan.run(packs, scanSettings, getLogger())).forEach(sender::sendMessage));
        return true;
    }

    public DiscordDispatcher discordDispatcher() {
        return discordDispatcher;
    }

    public DiscordMessageFormatter discordFormatter() {
        return discordFormatter;
    }

    private static DatapackScanSettings readScanSettings(FileConfiguration config) {
        String scan = "datapack-scan.";
        String scoring = scan + "scoring.";
        return new DatapackScanSettings(
            config.getStringList(scan + "expensive-command-patterns"),
            config.getInt(scan + "max-total-commands"),
            config.getInt(scan + "max-functions-per-pack"),
            config.getInt(scan + "max-call-depth"),
            Confidence.valueOf(config.getString(scan + "minimum-confidence").toUpperCase(Locale.ROOT)),
            new ScoringWeights(
                config.getInt(scoring + "tick-function-weight"),
                config.getInt(scoring + "command-weight"),
                config.getDouble(scoring + "call-depth-weight"),
                config.getDouble(scoring + "recursive-call-penalty"),
                config.getDouble(scoring + "short-schedule-penalty"),
                config.getInt(scoring + "expensive-command-weight")),
            config.getInt(scan + "top-results"));
    }

    private static DiscordConfig readDiscordConfig(FileConfiguration config, FileConfiguration secrets) {
        return new DiscordConfig(
            config.getString("discord.transport"),
            new DiscordConfig.QueueConfig(
                config.getInt("discord.queue.critical-capacity"),
                config.getInt("discord.queue.event-capacity"),
                config.getInt("discord.queue.chat-capacity")),
            new DiscordConfig.WebhookConfig(
                config.getString("discord.webhook.username"),
                config.getString("discord.webhook.avatar-url")),
            new DiscordConfig.BotConfig(config.getString("discord.bot.api-base")),
            new DiscordConfig.TimeoutConfig(
                config.getInt("discord.timeout.connect-seconds"),
                config.getInt("discord.timeout.request-seconds")),
            new DiscordConfig.RetryConfig(config.getInt("discord.retry.max-attempts")),
            new DiscordSecrets(
                secrets.getString("webhook-url"),
                secrets.getString("bot-token"),
                secrets.getString("bot-channel-id")));
    }
}
