package games.my.mrgs;

/**
 * The store platform the app is built for; it chooses the advertising and vendor id clients.
 */
public enum MRGSPlatform {
    ANDROID("ANDROID"),
    HUAWEI("HUAWEI"),
    FACEBOOK_CLOUD("FACEBOOK_CLOUD");

    /**
     * The text that from() matches, ignoring case.
     */
    public final String platformName;

    MRGSPlatform(String platformName) {
        this.platformName = platformName;
    }

    /**
     * Matches the platform name, ignoring case; an unknown or null name throws
     * IllegalArgumentException.
     */
    public static MRGSPlatform from(String name) {
        for (MRGSPlatform platform : values()) {
            // equalsIgnoreCase(null) returns false, so a null name falls through to the throw.
            if (platform.platformName.equalsIgnoreCase(name)) {
                return platform;
            }
        }
        throw new IllegalArgumentException("Unknown MRGS platform: " + name);
    }
}
