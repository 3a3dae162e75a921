package droom.daro.mediation.sdk.config;

// Global holder for the active mediation configuration.
public abstract class ConfigHolder {
    /**
     * Starts null and any class may replace it; check before use.
     */
    public static MediationConfig config;

}
