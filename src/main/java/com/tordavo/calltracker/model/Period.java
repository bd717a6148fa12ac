/*
 * Reporting periods, each carrying a display label. Entries exposes the constants in declaration
 * order as a Kotlin EnumEntries list, built once when the enum loads.
 */
package com.tordavo.calltracker.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Period {
    TODAY("Today"), YESTERDAY("Yesterday"), WEEK("This week"), MONTH("This month"), CUSTOM("Custom");

    private final String label;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    private Period(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public static EnumEntries getEntries() {
        return entries;
    }
}
