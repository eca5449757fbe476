/*
 * Stand-in for the Paper API's Datapack: one pack as the server lists it. Holds only the members
 * that NorvaDex calls; the stand-in server implements it from its pack list file.
 */
package io.papermc.paper.datapack;

public interface Datapack {
    String getName();

    DatapackSource getSource();

    boolean isEnabled();
}
