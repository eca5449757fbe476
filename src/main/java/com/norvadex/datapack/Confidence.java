/*
 * Three confidence levels, HIGH down to LOW, carried by each DatapackFinding.
 */
package com.norvadex.datapack;

public enum Confidence {
    HIGH,
    MEDIUM,
    LOW
}
