/*
 * Stand-in for the Bukkit API's CommandSender: whoever ran a command, and where its replies go.
 */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
