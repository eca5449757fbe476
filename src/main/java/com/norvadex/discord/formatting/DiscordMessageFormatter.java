/*
 * Fills %name% placeholders from caller values plus built-in server, version, date and time
 * entries, and serializes messages to webhook JSON with Gson. format(DiscordMessage) rebuilds the
 * message and every embed part through the string format, keeping priority, mentions, ids and
 * timestamps unchanged. toJson then writes the non-null top-level fields. The alert helpers skip
 * placeholder resolution and build a single-embed message directly.
 */
package com.norvadex.discord.formatting;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.norvadex.discord.model.DiscordEmbed;
import com.norvadex.discord.model.DiscordEmbedAuthor;
import com.norvadex.discord.model.DiscordEmbedField;
import com.norvadex.discord.model.DiscordEmbedFooter;
import com.norvadex.discord.model.DiscordEmbedImage;
import com.norvadex.discord.model.DiscordMessage;
import com.norvadex.discord.model.DiscordMessagePriority;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiscordMessageFormatter {
  /**
   * Names start with a letter and may hold letters, digits, underscores and hyphens, so %tps%
   * matches but %5% and %% do not.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z][A-Za-z0-9_-]*)%");
  /**
   * With HTML escaping off, characters such as <, > and & appear as written in the JSON instead of
   * as unicode escapes. Record components are written under webhook names (iconUrl as icon_url,
   * repliedUser as replied_user), and instants as ISO-8601 text, which DiscordMessage.fromJson
   * reads back.
   */
  private static final Gson GSON = new GsonBuilder()
      .disableHtmlEscaping()
      .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
      .registerTypeAdapter(Instant.class, (JsonSerializer<Instant>) (instant, type, context) -> new JsonPrimitive(instant.toString()))
      .create();
  private final String serverName;
  private final String pluginVersion;
  private final Clock clock;
  private final ZoneId zoneId;

  public DiscordMessageFormatter(String serverName, String pluginVersion) {
    this(serverName, pluginVersion, Clock.systemUTC(), ZoneId.of("UTC"));
  }

  DiscordMessageFormatter(String serverName, String pluginVersion, Clock clock, ZoneId zoneId) {
    // Null names become empty strings, so the server and version placeholders always resolve.
    this.serverName = Objects.requireNonNullElse(serverName, "");
    this.pluginVersion = Objects.requireNonNullElse(pluginVersion, "");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.zoneId = Objects.requireNonNull(zoneId, "zoneId");
  }

  public String format(String template, Map<String, String> values) {
    // Null and empty templates both give an empty string, so after format(DiscordMessage) null
    // text fields turn into empty ones.
    if (template == null || template.isEmpty()) return "";
    Map<String, String> resolved = standardValues(values);
    Matcher matcher = PLACEHOLDER.matcher(template);
    StringBuffer formatted = new StringBuffer(template.length());
    while (matcher.find()) {
      // Keys match case-insensitively. For serverName lobby and values {TPS=19.5}, the template
      // %Tps% on %server% %gone% yields 19.5 on lobby %gone%, because unknown names stay as
      // written.
      String key = matcher.group(1).toLowerCase(Locale.ROOT);
      String replacement = resolved.get(key);
      // quoteReplacement stops a $ or backslash in a value from being read as a group reference or
      // escape.
      matcher.appendReplacement(formatted, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
    }
    matcher.appendTail(formatted);
    return formatted.toString();
  }

  public DiscordMessage format(DiscordMessage message, Map<String, String> values) {
    Objects.requireNonNull(message, "message");
    List<DiscordEmbed> embeds = new ArrayList<>(message.embeds().size());
    for (DiscordEmbed embed : message.embeds()) embeds.add(format(embed, values));
    return new DiscordMessage(
        format(message.content(), values),
        embeds,
        format(message.username(), values),
        format(message.avatarUrl(), values),
        message.allowedMentions(),
        message.priority(),
        message.messageId(),
        message.createdAt());
  }

  public String serverName() {
    return serverName;
  }

  public String pluginVersion() {
    return pluginVersion;
  }
  public String toJson(DiscordMessage message) {
    Objects.requireNonNull(message, "message");
    Map<String, Object> payload = new LinkedHashMap<>();
    // Insertion order fixes the JSON key order. After format(DiscordMessage), content, username
    // and avatar are empty strings rather than null, so they are still written.
    if (message.content() != null) payload.put("content", message.content());
    if (!message.embeds().isEmpty()) payload.put("embeds", message.embeds());
    if (message.username() != null) payload.put("username", message.username());
    if (message.avatarUrl() != null) payload.put("avatar_url", message.avatarUrl());
    // allowed_mentions is put even when null, unlike the other fields.
    payload.put("allowed_mentions", message.allowedMentions());
    return GSON.toJson(payload);
  }

  private DiscordEmbed format(DiscordEmbed embed, Map<String, String> values) {
    List<DiscordEmbedField> fields = new ArrayList<>(embed.fields().size());
    for (DiscordEmbedField field : embed.fields())
      fields.add(new DiscordEmbedField(format(field.name(), values), format(field.value(), values), field.inline()));
    // Absent optional parts stay null, so no empty footer, author or image object is created.
    DiscordEmbedFooter footer = embed.footer() == null ? null : new DiscordEmbedFooter(format(embed.footer().text(), values), format(embed.footer().iconUrl(), values));
    DiscordEmbedAuthor author = embed.author() == null ? null : new DiscordEmbedAuthor(format(embed.author().name(), values), format(embed.author().url(), values), format(embed.author().iconUrl(), values));
    DiscordEmbedImage thumbnail = embed.thumbnail() == null ? null : new DiscordEmbedImage(format(embed.thumbnail().url(), values));
    DiscordEmbedImage image = embed.image() == null ? null : new DiscordEmbedImage(format(embed.image().url(), values));
    return new DiscordEmbed(
        format(embed.title(), values),
        format(embed.description(), values),
        format(embed.url(), values),
        embed.color(),
        footer,
        author,
        embed.timestamp(),
        fields,
        thumbnail,
        image);
  }

  private Map<String, String> standardValues(Map<String, String> supplied) {
    Map<String, String> values = new LinkedHashMap<>();
    // Supplied keys are lowercased, null keys are skipped and null values become empty. If two
    // keys differ only in case, the one iterated last wins.
    if (supplied != null) supplied.forEach((key, value) -> {
      if (key != null) values.put(key.toLowerCase(Locale.ROOT), Objects.requireNonNullElse(value, ""));
    });
    // The clock is read once, so date and time describe the same instant.
    Instant now = clock.instant();
    // putIfAbsent lets caller values override the built-in server, version, date and time entries.
    values.putIfAbsent("server", serverName);
    values.putIfAbsent("version", pluginVersion);
    values.putIfAbsent("date", DateTimeFormatter.ISO_LOCAL_DATE.withZone(zoneId).format(now));
    values.putIfAbsent("time", DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zoneId).format(now));
    return values;
  }

  // Helper methods that build JSON payloads for common alerts
  public String formatTpsAlert(String title, String description, DiscordMessagePriority priority) {
    // Timestamps here come from the system clock, not the injected one. Title and description are
    // used as given, with no placeholder resolution.
    DiscordEmbed embed = new DiscordEmbed(
        title,
        description,
        null,
        priority == DiscordMessagePriority.CRITICAL ? 15158332 : 3066993, // Red for critical, Green for others
        new DiscordEmbedFooter("NorvaDex", null),
        null,
        Instant.now(),
        List.of(),
        null,
        null
    );
    
    // The empty content is non-null, so toJson writes it beside the single embed. Username, avatar
    // and mentions are left null.
    DiscordMessage message = new DiscordMessage(
        "",
        List.of(embed),
        null,
        null,
        null,
        priority,
        null,
        Instant.now()
    );
    
    return toJson(message);
  }

  /**
   * Builds the same single-embed payload as formatTpsAlert. Only the method name differs.
   */
  public String formatMsptAlert(String title, String description, DiscordMessagePriority priority) {
    DiscordEmbed embed = new DiscordEmbed(
        title,
        description,
        null,
        priority == DiscordMessagePriority.CRITICAL ? 15158332 : 3066993,
        new DiscordEmbedFooter("NorvaDex", null),
        null,
        Instant.now(),
        List.of(),
        null,
        null
    );
    
    DiscordMessage message = new DiscordMessage(
        "",
        List.of(embed),
        null,
        null,
        null,
        priority,
        null,
        Instant.now()
    );
    
    return toJson(message);
  }

  /**
   * Same payload shape as the TPS and MSPT helpers, with the given title, description and
   * priority.
   */
  public String formatWatchdogAlert(String title, String description, DiscordMessagePriority priority) {
    DiscordEmbed embed = new DiscordEmbed(
        title,
        description,
        null,
        priority == DiscordMessagePriority.CRITICAL ? 15158332 : 3066993,
        new DiscordEmbedFooter("NorvaDex", null),
        null,
        Instant.now(),
        List.of(),
        null,
        null
    );
    
    DiscordMessage message = new DiscordMessage(
        "",
        List.of(embed),
        null,
        null,
        null,
        priority,
        null,
        Instant.now()
    );
    
    return toJson(message);
  }
}
