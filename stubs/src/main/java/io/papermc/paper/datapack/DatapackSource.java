/*
 * Stand-in for the Paper API's DatapackSource: where the server found a pack.
 */
package io.papermc.paper.datapack;

public enum DatapackSource {
    BUILT_IN,
    DEFAULT,
    FEATURE,
    PLUGIN,
    WORLD,
    SERVER
}
