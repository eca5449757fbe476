/*
 * Stand-in for the Bukkit API's Server, holding only the members that NorvaDex calls through Bukkit.
 */
package org.bukkit;

import io.papermc.paper.datapack.DatapackManager;
import org.bukkit.scheduler.BukkitScheduler;

import java.io.File;

public interface Server {
    File getWorldContainer();

    BukkitScheduler getScheduler();

    DatapackManager getDatapackManager();
}
