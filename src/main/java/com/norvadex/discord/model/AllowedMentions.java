/*
 * Holds the allowed-mentions settings of a webhook message as an immutable record, built directly,
 * through none(), or from a Gson JsonObject in fromJson. The compact constructor turns each null
 * list into an empty one and stores an immutable copy, so later changes to a caller's list never
 * reach the record. fromJson reads each of the four keys only when present and leaves absent ones
 * empty or false.
 */
package com.norvadex.discord.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls which mentions in a Discord message are allowed to ping users, roles,
 * or everyone. Mirrors the Discord Webhook {@code allowed_mentions} field.
 *
 * <p>{@link #none()} mentions nothing (all lists empty, repliedUser false).
 */
public record AllowedMentions(
        /** Mention types to allow. */
        List<String> parse,
        /** Role IDs to explicitly allow. */
        List<String> roles,
        /** User IDs to explicitly allow. */
        List<String> users,
        /** Whether to allow mentioning a replied user. */
        boolean repliedUser
) {
    public AllowedMentions {
        // List.copyOf also rejects null elements, so a list holding a null entry makes
        // construction throw NullPointerException.
        parse = List.copyOf(parse == null ? List.of() : parse);
        roles = List.copyOf(roles == null ? List.of() : roles);
        users = List.copyOf(users == null ? List.of() : users);
    }

    /** Returns an allowed-mentions config that prevents all pings. */
    public static AllowedMentions none() {
        return new AllowedMentions(List.of(), List.of(), List.of(), false);
    }

    /**
     * A key holding the wrong JSON type, such as an object under roles, makes getAsJsonArray or
     * getAsBoolean throw, so a malformed object fails as a whole instead of being partly applied.
     */
    public static AllowedMentions fromJson(JsonObject obj) {
        List<String> parse = new ArrayList<>();
        List<String> roles = new ArrayList<>();
        List<String> users = new ArrayList<>();
        boolean repliedUser = false;

        if (obj.has("parse")) {
            JsonArray parseArray = obj.get("parse").getAsJsonArray();
            for (JsonElement e : parseArray) {
                parse.add(e.getAsString());
            }
        }
        if (obj.has("roles")) {
            JsonArray rolesArray = obj.get("roles").getAsJsonArray();
            for (JsonElement e : rolesArray) {
                roles.add(e.getAsString());
            }
        }
        if (obj.has("users")) {
            JsonArray usersArray = obj.get("users").getAsJsonArray();
            for (JsonElement e : usersArray) {
                users.add(e.getAsString());
            }
        }
        if (obj.has("replied_user")) {
            repliedUser = obj.get("replied_user").getAsBoolean();
        }

        return new AllowedMentions(parse, roles, users, repliedUser);
    }
}
