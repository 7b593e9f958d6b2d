package apps.ipsofacto.swiftopen;

/**
 * What Android's build would generate: this build is a release one.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
