/*
 * Declares four fixed module states, with no fields or behaviour attached.
 */
package com.norvadex.core;

public enum ModuleState {
    ENABLED,
    DISABLED,
    SUSPENDED,
    ADMIN_DISABLED
}
