/*
 * Stand-in for the Bukkit API's BukkitTask: a task handed to the scheduler. NorvaDex calls none of
 * its members.
 */
package org.bukkit.scheduler;

public interface BukkitTask {
}
