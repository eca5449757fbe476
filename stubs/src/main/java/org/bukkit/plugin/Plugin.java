/*
 * Stand-in for the Bukkit API's Plugin: what a plug-in is to the server.
 */
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    Logger getLogger();
}
