/*
 * Tests DiscordMessageFormatter and the limits that DiscordMessage and DiscordEmbed apply. The
 * formatter gets server name lobby, version 26.3, a fixed clock and Europe/Berlin as display zone,
 * so the built-in placeholders have known values. toJson output is parsed back with
 * DiscordMessage.fromJson to compare embeds, mentions and the alert helpers' results.
 */
package com.norvadex.discord.formatting;

import com.norvadex.discord.model.AllowedMentions;
import com.norvadex.discord.model.DiscordEmbed;
import com.norvadex.discord.model.DiscordEmbedField;
import com.norvadex.discord.model.DiscordMessage;
import com.norvadex.discord.model.DiscordMessagePriority;
import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Placeholders, the webhook JSON round trip, and the message and embed limits. */
class DiscordMessageFormatterTest {

    private static final Instant NOW = Instant.parse("2026-12-16T10:15:30Z");
    /**
     * NOW is 10:15:30 UTC in winter, when Berlin is one hour ahead, so %time% renders 11:15:30.
     */
    private final DiscordMessageFormatter formatter =
        new DiscordMessageFormatter("lobby", "26.3", Clock.fixed(NOW, ZoneId.of("UTC")), ZoneId.of("Europe/Berlin"));

    @Test
    void placeholdersResolveCaseInsensitivelyAndLeaveUnknownNamesAsWritten() {
        Map<String, String> values = new HashMap<>();
        values.put("TPS", "19.5");
        values.put("cost", "$1 \\o/");
        values.put("empty", null);
        // %Tps% finds key TPS regardless of case; unknown names such as %gone%, %5% and the bare
        // %% stay as written; $ and backslash in a value are inserted literally; a null value
        // becomes empty.
        assertEquals("19.5 on lobby %gone% %5% %% 2026-12-16 11:15:30 v26.3 $1 \\o/ []",
            formatter.format("%Tps% on %server% %gone% %5% %% %date% %time% v%version% %cost% [%empty%]", values));
        // A caller value named Server overrides the built-in %server%.
        assertEquals("hub", formatter.format("%server%", Map.of("Server", "hub")));
        assertEquals("", formatter.format((String) null, values));

        DiscordMessage message = DiscordMessage.builder().content("%tps%").priority(DiscordMessagePriority.EVENT)
            .addEmbed(DiscordEmbed.builder().title("TPS on %server%").addField("%tps%", "at %time%", true).build()).build();
        // Formatting a message substitutes content, embed title and field name and value, while
        // priority and messageId carry over unchanged.
        DiscordMessage formatted = formatter.format(message, values);
        assertEquals("19.5", formatted.content());
        assertEquals("TPS on lobby", formatted.embeds().get(0).title());
        assertEquals(new DiscordEmbedField("19.5", "at 11:15:30", true), formatted.embeds().get(0).fields().get(0));
        assertEquals(DiscordMessagePriority.EVENT, formatted.priority());
        assertEquals(message.messageId(), formatted.messageId());
    }

    @Test
    void toJsonWritesWebhookJsonThatFromJsonReadsBack() {
        DiscordEmbed embed = DiscordEmbed.builder().title("Lag").description("TPS 12 <&>").colorHex("#00ff00")
            .footer("NorvaDex", "https://cdn.test/f.png").author("Watchdog", "https://a.test", "https://cdn.test/a.png")
            .timestamp(NOW).addField("TPS", "12", true).thumbnail("https://cdn.test/t.png").image("https://cdn.test/i.png").build();
        DiscordMessage message = DiscordMessage.builder().content("alert").username("Bot").avatarUrl("https://cdn.test/av.png")
            .allowedMentions(new AllowedMentions(List.of("users"), List.of("42"), List.of(), true)).addEmbed(embed).build();

        String json = formatter.toJson(message);
        // Footer icon and replied_user use snake_case keys; the timestamp is written in ISO-8601
        // UTC and < & > appear unescaped.
        assertTrue(json.contains("\"icon_url\":\"https://cdn.test/f.png\"") && json.contains("\"replied_user\":true"), json);
        assertTrue(json.contains("\"timestamp\":\"2026-12-16T10:15:30Z\"") && json.contains("TPS 12 <&>"), json);
        DiscordMessage back = DiscordMessage.fromJson(json);
        // The round trip must rebuild an equal embed and equal allowed mentions, not just similar
        // text.
        assertEquals(List.of(embed), back.embeds());
        assertEquals(message.allowedMentions(), back.allowedMentions());
        assertEquals(List.of("alert", "Bot", "https://cdn.test/av.png"), List.of(back.content(), back.username(), back.avatarUrl()));

        // The alert helpers return JSON, so fromJson is used to inspect them; the priority picks
        // the embed color, CRITICAL giving 15158332 and EVENT 3066993 here.
        DiscordEmbed tps = DiscordMessage.fromJson(formatter.formatTpsAlert("TPS", "low", DiscordMessagePriority.CRITICAL)).embeds().get(0);
        assertEquals(List.of("TPS", "low", 15158332, "NorvaDex"), List.of(tps.title(), tps.description(), tps.color(), tps.footer().text()));
        assertEquals(3066993, DiscordMessage.fromJson(formatter.formatMsptAlert("MSPT", "high", DiscordMessagePriority.EVENT)).embeds().get(0).color());
        assertEquals("Hang", DiscordMessage.fromJson(formatter.formatWatchdogAlert("Hang", "5s", DiscordMessagePriority.CRITICAL)).embeds().get(0).title());
    }

    @Test
    void messagesAndEmbedsAreCutToDiscordsLimits() {
        List<DiscordEmbed> embeds = new ArrayList<>();
        embeds.add(null);
        for (int i = 0; i < 12; i++) embeds.add(DiscordEmbed.builder().title("e" + i).build());
        // Built with the constructor rather than the builder, so the constructor itself cuts the
        // values: content 2500 to 2000 characters, username 100 to 80, a blank avatar URL to null
        // and a null priority to CHAT.
        DiscordMessage message = new DiscordMessage("x".repeat(2500), embeds, "u".repeat(100), " ", null, null, null, null);
        assertEquals(2000, message.content().length());
        // 10 of the 12 embeds remain and the first is e0, so the null entry is removed before the
        // list is cut.
        assertEquals(10, message.embeds().size());
        assertEquals("e0", message.embeds().get(0).title());
        assertEquals(80, message.username().length());
        assertNull(message.avatarUrl());
        assertEquals(DiscordMessagePriority.CHAT, message.priority());
        // Blank content with no embeds is rejected by the builder.
        assertThrows(IllegalArgumentException.class, () -> DiscordMessage.builder().content("  ").build());

        List<DiscordEmbedField> fields = new ArrayList<>(List.of(new DiscordEmbedField(" ", "blank", false)));
        for (int i = 0; i < 30; i++) fields.add(new DiscordEmbedField("f" + i, "v".repeat(2000), false));
        // Title 300 is cut to 256, description 5000 to 4096 and 30 fields to 25 after the
        // blank-named field is dropped; values are cut to 1024 and the blank URL becomes null.
        DiscordEmbed embed = new DiscordEmbed("t".repeat(300), "d".repeat(5000), " ", null, null, null, null, fields, null, null);
        assertEquals(List.of(256, 4096, 25), List.of(embed.title().length(), embed.description().length(), embed.fields().size()));
        assertEquals("f0", embed.fields().get(0).name());
        assertEquals(1024, embed.fields().get(0).value().length());
        assertNull(embed.url());
        // Color keeps the low 24 bits: 0x1FF0000 & 0xFFFFFF is 0xFF0000.
        assertEquals(0xFF0000, DiscordEmbed.builder().color(0x1FF0000).build().color());
    }
}
