/*
 * Stand-in for the Bukkit API's BukkitScheduler, holding only the member NorvaDex calls.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task once, off the server thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
