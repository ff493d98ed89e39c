package au.gov.wa.transport.rightmoveperth.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents an available transport mode.
 */

public enum TransportMode {

    Driving,
    Walking,
    Bicycling,
    Transit,
    Other;

    // Cached values for ordinal lookups
    private static final TransportMode[] lookup;

    static {
        lookup = values();
    }

    /**
     * Out-of-range ordinals map to Other instead of throwing.
     */
    public static TransportMode valueOf(int ordinal) {
        return (ordinal >= 0) && (ordinal < lookup.length) ? lookup[ordinal] : Other;
    }

    /**
     * Matching is case-insensitive against the lower-case name, so "WALKING" gives Walking. Null
     * or unknown input gives Other.
     */
    public static TransportMode fromString(String mode) {

        TransportMode result = null;
        if (mode != null) {
            mode = mode.toLowerCase();
            for (int i = 0; i < lookup.length; i++) {
                if (lookup[i].toString().equals(mode)) {
                    result = lookup[i];
                    break;
                }
            }
        }

        return result != null ? result : Other;
    }

    @Override
    public String toString() {
        return name().toLowerCase();
    }

    // For easy persistence
    public static int[] ordinals(Collection<TransportMode> modes) {

        // Ordinals follow declaration order. Reordering or inserting constants changes what stored
        // arrays decode to.
        int[] ordinals = new int[modes.size()];

        int i = 0;
        for (TransportMode mode : modes) {
            ordinals[i++] = mode.ordinal();
        }

        return ordinals;
    }

    // For easy persistence
    public static Collection<TransportMode> valuesOf(int[] ordinals) {

        List<TransportMode> modes = new ArrayList<>(ordinals.length);
        for (int ordinal : ordinals) {
            // Ordinals past the end are dropped, so stored entries with no matching constant are
            // lost.
            if (ordinal < lookup.length) {
                modes.add(lookup[ordinal]);
            }
        }

        return modes;
    }

    /**
     * Whether interaction is allowed in this mode. It is not allowed while driving or cycling.
     */
    public boolean allowInteraction() {
        switch (this) {
            case Driving:
            case Bicycling:
                return false;
        }

        return true;
    }

    /**
     * Whether the user should be notified by voice in this mode.
     */
    public boolean voiceNotifications() {
        switch (this) {
            case Driving:
            case Bicycling:
                return true;
        }

        return false;
    }
}
