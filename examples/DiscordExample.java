/*
 * Example: what another part of NorvaDex does to send Discord messages. It enables the plug-in in
 * the stand-in server on the given folder, takes the plug-in's dispatcher and formatter, sends a
 * templated EVENT message and a CRITICAL TPS alert, and prints each DeliveryResult and the
 * dispatcher's snapshot. Run it from the project root, after the build (see README.md):
 *
 *   java -cp stubs/target/norvadex-stubs-26.3.jar:target/NorvaDex-26.3.jar examples/DiscordExample.java <server-folder>
 */
import com.norvadex.NorvaDexPlugin;
import com.norvadex.discord.dispatcher.DiscordDispatcher;
import com.norvadex.discord.formatting.DiscordMessageFormatter;
import com.norvadex.discord.model.DiscordMessage;
import com.norvadex.discord.model.DiscordMessagePriority;
import standin.StandInServer;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DiscordExample {
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args[0]), System.out);
        NorvaDexPlugin plugin = (NorvaDexPlugin) server.enable(DiscordExample.class.getClassLoader());
        DiscordDispatcher dispatcher = plugin.discordDispatcher();
        DiscordMessageFormatter formatter = plugin.discordFormatter();

        DiscordMessage joined = formatter.format(DiscordMessage.builder()
                .content("%player% joined %server% at %time% (NorvaDex %version%)")
                .priority(DiscordMessagePriority.EVENT)
                .build(), Map.of("player", "Alex"));
        System.out.println("templated message: " + dispatcher.dispatch(joined).get(1, TimeUnit.MINUTES));

        DiscordMessage alert = DiscordMessage.fromJson(formatter.formatTpsAlert(
                "TPS alert", "TPS fell to 14.2 over the last minute", DiscordMessagePriority.CRITICAL));
        System.out.println("TPS alert: " + dispatcher.dispatch(alert).get(1, TimeUnit.MINUTES));

        System.out.println(dispatcher.snapshot());
        server.stop();
    }
}
