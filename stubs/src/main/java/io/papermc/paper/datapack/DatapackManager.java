/*
 * Stand-in for the Paper API's DatapackManager: lists every pack the server knows, enabled or not.
 */
package io.papermc.paper.datapack;

import java.util.Collection;

public interface DatapackManager {
    Collection<Datapack> getPacks();
}
