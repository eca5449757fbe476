/*
 * Stand-in for the Bukkit API's static Bukkit facade: each call goes to the server that the host
 * set. Unlike Bukkit, setServer may be called again, so tests can start one server after another.
 */
package org.bukkit;

import io.papermc.paper.datapack.DatapackManager;
import org.bukkit.scheduler.BukkitScheduler;

import java.io.File;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static File getWorldContainer() {
        return server.getWorldContainer();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static DatapackManager getDatapackManager() {
        return server.getDatapackManager();
    }
}
