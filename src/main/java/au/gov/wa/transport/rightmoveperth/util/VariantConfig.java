package au.gov.wa.transport.rightmoveperth.util;

/**
 * Settings of this build variant: the onboarding override and the servers the app talks to. The
 * servers are settings read from system properties, and default to the local replacements on this
 * machine (stubs/localserver).
 */
public class VariantConfig {
	/**
	 * Null uses the stored onboarding state; true shows onboarding once per process.
	 */
	public static final Boolean FORCE_TERMS = null;

	/** Base of the backend: RPC, sync and file downloads. */
	public static final String CELLAR_ENDPOINT = System.getProperty("move.backend", "http://127.0.0.1:8765/");
	public static final String CELLAR_ENVIRONMENT = System.getProperty("move.environment", "production");
	public static final String CELLAR_KEY = System.getProperty("move.key");
	public static final String CELLAR_SECRET = System.getProperty("move.secret");

	/** Base of Google's web services (maps/api/...). */
	public static final String GOOGLE_ENDPOINT = System.getProperty("move.google", CELLAR_ENDPOINT);
	public static final String GOOGLE_API_KEY = System.getProperty("move.google.key", "");

	protected VariantConfig() {
	}
}
