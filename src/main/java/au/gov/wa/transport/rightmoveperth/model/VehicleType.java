/*
 * Lists the public transport vehicle kinds and maps each one to a lowercase, underscore-separated
 * string. fromString reverses that mapping and falls back to Other, while valueOf(int) indexes a
 * cached copy of the constants.
 */
package au.gov.wa.transport.rightmoveperth.model;

/**
 * Represents a vehicle type for public transport.
 */

public enum VehicleType {

    Rail,
    MetroRail,
    Subway,
    Tram,
    Monorail,
    HeavyRail,
    CommuterTrain,
    HighSpeedTrain,
    Bus,
    IntercityBus,
    TrolleyBus,
    ShareTaxi,
    Ferry,
    CableCar,
    GondolaLift,
    Funicular,
    Other;

    // Cached values for ordinal lookups
    private static final VehicleType[] lookup;

    static {
        // values() returns a new array on every call, so it is copied once here for the lookups.
        lookup = values();
    }

    /**
     * The ordinal must be between 0 and 16; other values throw ArrayIndexOutOfBoundsException.
     */
    public static VehicleType valueOf(int ordinal) {
        return lookup[ordinal];
    }

    public static VehicleType fromString(String type) {

        VehicleType result = null;
        for (int i = 0; i < lookup.length; i++) {
            // Matching is exact and case sensitive: "heavy_rail" gives HeavyRail, while
            // "HEAVY_RAIL" or null give Other.
            if (lookup[i].toString().equals(type)) {
                result = lookup[i];
                break;
            }
        }

        return result != null ? result : Other;
    }

    @Override
    public String toString() {

        String result;
        // Only names with several words need underscores; the rest are lowercased as they are,
        // e.g. CableCar becomes "cablecar".
        switch (this) {
            case MetroRail:
                result = "metro_rail";
                break;
            case HeavyRail:
                result = "heavy_rail";
                break;
            case CommuterTrain:
                result = "commuter_train";
                break;
            case HighSpeedTrain:
                result = "high_speed_train";
                break;
            case IntercityBus:
                result = "intercity_bus";
                break;
            case TrolleyBus:
                result = "trolley_bus";
                break;
            case ShareTaxi:
                result = "share_taxi";
                break;
            case GondolaLift:
                result = "gondola_lift";
                break;
            default:
                result = name().toLowerCase();
                break;
        }

        return result;
    }
}
