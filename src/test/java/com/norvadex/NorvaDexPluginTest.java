/*
 * Runs the plug-in inside StandInServer from enable to stop. One test lays out a server folder of
 * datapacks and a datapacks.txt list, dispatches the datapacks command and checks the rendered
 * report on the captured console. The other points the webhook transport and then the bot
 * transport at a local HTTP server and checks the request that one formatted message produces.
 * Each server folder is enabled and stopped again, so onEnable and onDisable both run for it.
 */
package com.norvadex;

import com.norvadex.discord.model.DeliveryResult;
import com.norvadex.discord.model.DiscordMessage;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static com.norvadex.TestFiles.mcmeta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in's jobs, from its start in the stand-in server. */
class NorvaDexPluginTest {

    /**
     * JUnit gives each test its own fresh folder, so the server folders and default files written
     * in one test never reach the other.
     */
    @TempDir
    Path temp;

    @Test
    void datapacksCommandRendersTheScanOfTheServersPacks() throws Exception {
        Path server = temp.resolve("server");
        Path packs = server.resolve("datapacks");
        // risky's tick function main calls loop, which calls main again, and main schedules itself
        // at 1t. This pack therefore carries the recursion and short-interval schedule reasons
        // asserted below.
        TestFiles.write(packs.resolve("risky"),
            "pack.mcmeta", mcmeta(48),
            "data/minecraft/tags/function/tick.json", "{\"values\": [\"risky:main\"]}",
            "data/risky/function/main.mcfunction", "# loop\nexecute as @e run say hi\nfunction risky:loop\nschedule function risky:main 1t\n",
            "data/risky/function/loop.mcfunction", "fill ~ ~ ~ ~1 ~1 ~1 air\nfunction risky:main\n");
        TestFiles.write(packs.resolve("calm"),
            "pack.mcmeta", mcmeta(61),
            "data/minecraft/tags/function/tick.json", "{\"values\": [\"calm:tick\"]}",
            "data/calm/function/tick.mcfunction", "scoreboard players add #t t 1\n");
        TestFiles.zip(packs.resolve("zipped.zip"),
            "pack.mcmeta", mcmeta(57),
            "data/minecraft/tags/function/tick.json", "{\"values\": [\"zipped:tick\"]}",
            "data/zipped/function/tick.mcfunction", "kill @e[type=item]\n");
        // Format 15 is rejected like the other out-of-range formats in DatapackRulesTest. The
        // pack's scan fails, so it appears only as one error and not as a scanned pack.
        TestFiles.write(packs.resolve("broken"), "pack.mcmeta", mcmeta(15));
        // Each line gives a pack name, its source and whether it is enabled. Of the ten packs,
        // nine are enabled. BUILT_IN and PLUGIN count as vanilla/plugin, gone has no folder, and
        // the two twin packs share a name and are both ambiguous. That leaves risky, calm, zipped
        // and broken to scan.
        TestFiles.write(server, "datapacks.txt", String.join("\n",
            "vanilla BUILT_IN true", "plugpack PLUGIN true", "risky WORLD true", "calm WORLD true",
            "zipped WORLD true", "broken WORLD true", "gone SERVER true", "twin WORLD true",
            "twin SERVER true", "off WORLD false"));

        // The bare norvadex command has no argument, so onCommand returns false for it; only the
        // second command runs the scan.
        List<String> lines = run(server, "norvadex", "norvadex datapacks");

        assertTrue(lines.contains("  §7Total packs: §f10 §8(§a9 enabled§8, §c1 disabled§8)"), lines::toString);
        assertTrue(lines.contains("  §7Scanned: §f3 §8(§e2 vanilla/plugin §8| §c1 no path §8| §c2 ambiguous§8)"));
        // Finding lines are picked out by their two-space indent and severity word, and the order
        // asserted next is the report's ranking.
        List<String> findings = lines.stream().filter(l -> l.matches("  §.(HIGH|MEDIUM|LOW) .*")).toList();
        assertEquals(3, findings.size());
        assertTrue(findings.get(0).startsWith("  §cHIGH §frisky "), findings::toString);
        assertTrue(findings.get(1).startsWith("  §aLOW §fzipped "));
        assertTrue(findings.get(2).startsWith("  §aLOW §fcalm "));
        assertTrue(lines.contains("    §8↳ §7recursive call chain detected"));
        assertTrue(lines.contains("    §8↳ §7short-interval schedule (≤1t) detected"));
        assertTrue(lines.contains("    §8↳ §72 expensive command(s) in tick path"));
        assertTrue(lines.contains("  §8• §f2 §7pack(s) — Ambiguous namespace §8(Namespace 'twin' shared by multiple enabled packs)"));
        assertTrue(lines.contains("  §8• §f1 §7pack(s) — Missing on disk §8(No directory or .zip found for pack 'gone')"));
        assertTrue(lines.contains("  §8• §fbroken§7: 1 error(s)"));
        assertEquals("/norvadex datapacks", lines.get(0));
        // saveDefaultConfig wrote the default config.yml into the plug-in's data folder under the
        // server folder.
        assertTrue(Files.exists(server.resolve("plugins/NorvaDex/config.yml")));
    }

    private List<String> run(Path serverFolder, String... commands) throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // The stream flushes on each line and, like the decode below, uses UTF-8. This is what
        // lets the report's section signs, arrows and bullets compare equal to the literals in the
        // assertions.
        StandInServer server = new StandInServer(serverFolder, new PrintStream(console, true, StandardCharsets.UTF_8));
        server.enable(getClass().getClassLoader());
        for (String command : commands) server.dispatch(command);
        // Stopping runs onDisable before the console is read.
        server.stop();
        return console.toString(StandardCharsets.UTF_8).lines().toList();
    }

    @Test
    void discordMessagesGoThroughTheDispatcherAndTheConfiguredTransport() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port on the loopback address, and base is built
        // from the port it chose.
        HttpServer discord = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        discord.createContext("/", exchange -> {
            // Each request is kept as its path and query, its Authorization header and its body. A
            // missing header is concatenated as null, and the webhook assertion relies on that.
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every request gets a 200 response with id 4242, which is the messageId both sends
            // return.
            byte[] body = "{\"id\":\"4242\",\"type\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        discord.start();
        String base = "http://127.0.0.1:" + discord.getAddress().getPort();
        try {
            Path webhookServer = temp.resolve("webhook");
            // Only the secrets file is written here. onEnable therefore saves the default
            // config.yml, whose transport is WEBHOOK, and keeps this secrets file because it
            // already exists.
            TestFiles.write(webhookServer, "plugins/NorvaDex/discord-secrets.yml",
                "webhook-url: '" + base + "/api/webhooks/1/tok'\n");
            assertEquals("4242", send(webhookServer).messageId());
            // The webhook URL gets wait=true added, and no Authorization header is sent.
            assertTrue(requests.get(0).startsWith("/api/webhooks/1/tok?wait=true null {"), requests::toString);
            assertTrue(requests.get(0).contains("\"content\":\"hello from Minecraft Server on 26.3\""));
            // The secrets file still holds the local URL, so enabling did not replace it with the
            // bundled copy.
            assertTrue(Files.readString(webhookServer.resolve("plugins/NorvaDex/discord-secrets.yml")).contains(base));

            Path botServer = temp.resolve("bot");
            // The bundled config.yml is copied with BOT as the transport and the bot API base
            // moved to the local server. Both files are written before enable, so neither default
            // is saved over them.
            String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("transport: WEBHOOK", "transport: BOT")
                .replace("https://discord.com/api/v10", base + "/api/v10");
            TestFiles.write(botServer, "plugins/NorvaDex/config.yml", config,
                "plugins/NorvaDex/discord-secrets.yml", "bot-token: 'secret'\nbot-channel-id: '112233445566778899'\n");
            assertEquals("4242", send(botServer).messageId());
            // Index 1 holds the bot request because the webhook run's request sits at index 0. The
            // channel id from the secrets goes into the path, and the token goes into a Bot
            // authorization header.
            assertTrue(requests.get(1).startsWith("/api/v10/channels/112233445566778899/messages Bot secret {"), requests::toString);
        } finally {
            // stop(0) shuts the HTTP server down at once, even when an assertion above has failed.
            discord.stop(0);
        }
    }

    /** Enables the plug-in, sends one templated message, and checks that disabling stops delivery. */
    private DeliveryResult send(Path serverFolder) throws Exception {
        StandInServer server = new StandInServer(serverFolder, System.out);
        NorvaDexPlugin plugin = (NorvaDexPlugin) server.enable(getClass().getClassLoader());
        DiscordMessage message = plugin.discordFormatter().format(
            DiscordMessage.builder().content("hello from %server% on %version%").build(), Map.of());
        DeliveryResult result = plugin.discordDispatcher().dispatch(message).get(30, TimeUnit.SECONDS);
        server.stop();
        // Stopping closed the dispatcher through onDisable, so a message dispatched afterwards is
        // expected to complete as CANCELLED without being delivered.
        assertEquals(DeliveryResult.Status.CANCELLED, plugin.discordDispatcher().dispatch(message).get().status());
        return result;
    }
}
