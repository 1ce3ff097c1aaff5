/*
 * Collects version strings of third-party SDKs found in the running app, using reflection only. A
 * lazily created singleton holds a fixed list of SDK name, class name and optional static getter
 * name. getExternalSdkVersions first handles AppsFlyer, which needs an instance call. Then, for
 * each listed class that exists, it reads either the getter's result or a static version field.
 * Any SDK whose class is absent, whose lookup throws, or whose value is not a String is left out
 * of the returned map.
 */
package games.my.mrgs.internal.integration

import games.my.mrgs.internal.MRGSReflection

/**
 * Singleton to check and get version for third-party sdk integration.
 */
class ExternalSDKVersionsInfo private constructor() {

    /**
     * A null sdkMethodName means the version is read from a static field instead of from a static
     * method.
     */
    private data class ExternalSdk(val sdkName: String, val sdkClassName: String, val sdkMethodName: String?)

    private val externalSdkList = ArrayList<ExternalSdk>()

    init {
        externalSdkList.add(ExternalSdk("AppCenter", "com.microsoft.appcenter.AppCenter", "getSdkVersion"))
        externalSdkList.add(ExternalSdk("Applovin", "com.applovin.sdk.AppLovinSdk", null))
        externalSdkList.add(ExternalSdk("IronSource", "com.ironsource.mediationsdk.utils.IronSourceUtils", "getSDKVersion"))
        externalSdkList.add(ExternalSdk("MTracker", "com.my.tracker.MTracker".replace("MT", "MyT"), null))
        externalSdkList.add(ExternalSdk("Firebase", "com.google.firebase.BuildConfig", null))
        externalSdkList.add(ExternalSdk("Facebook", "com.facebook.FacebookSdk", "getSdkVersion"))
    }

    /**
     * @return map of sdk names and its version of third-party using in project if it exists
     */
    fun getExternalSdkVersions(): Map<String, String> {
        val sdkVersions = mutableMapOf<String, String>()
        // AppsFlyer is added before the loop because its version comes from a method on the object
        // returned by getInstance, not from a static member.
        setAppsflyerVersion(sdkVersions)
        externalSdkList.forEach { sdk ->
            if (MRGSReflection.isClassExists(sdk.sdkClassName)) {
                // The choice is made per entry, for example AppCenter goes through
                // getSDKVersionFromMethod with getSdkVersion, while Applovin goes through
                // getSDKVersionFromField.
                val sdkVersion = if (sdk.sdkMethodName == null) {
                    getSDKVersionFromField(sdk.sdkClassName)
                } else {
                    getSDKVersionFromMethod(sdk.sdkClassName, sdk.sdkMethodName)
                }
                if (sdkVersion != null) {
                    sdkVersions[sdk.sdkName] = sdkVersion
                }
            }
        }
        return sdkVersions
    }

    private fun setAppsflyerVersion(sdkVersions: MutableMap<String, String>) {
        if (MRGSReflection.isClassExists("com.appsflyer.AppsFlyerLib")) {
            MRGSReflection.invokeStaticMethodWithResult("com.appsflyer.AppsFlyerLib", "getInstance")?.let {
                try {
                    val version = MRGSReflection.invokeDynamicMethod(it, "getSdkVersion")
                    if (version is String) {
                        // Only the second space-separated token is kept; for a string such as
                        // "version: 6.5.2 (build 3)" that is "6.5.2", and a string with no space
                        // adds no entry.
                        val afVersion = version.split(" ")
                        if (afVersion.size >= 2) {
                            sdkVersions["AppsFlyer"] = afVersion[1]
                        }
                    }
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * @return String version of sdk version obtained from method using reflection or null if exception is occurred.
     */
    private fun getSDKVersionFromMethod(sdkClassName: String, sdkMethodName: String): String? {
        try {
            val version = MRGSReflection.invokeStaticMethodWithResult(sdkClassName, sdkMethodName)
            if (version is String) {
                return version
            }
        } catch (ignore: Exception) {}
        return null
    }

    /**
     * @return String version of sdk version obtained from field using reflection or null if exception is occurred.
     */
    private fun getSDKVersionFromField(sdkClassName: String): String? {
        // For example "com.google.firebase.BuildConfig" is read through VERSION_NAME, while
        // "com.applovin.sdk.AppLovinSdk" is read through VERSION.
        val versionFieldName = if (sdkClassName.contains("BuildConfig")) "VERSION_NAME" else "VERSION"
        try {
            val version = MRGSReflection.getStaticField(sdkClassName, versionFieldName)
            if (version is String) {
                return version
            }
        } catch (ignore: Exception) {}
        return null
    }

    companion object {
        @Volatile
        private var instance: ExternalSDKVersionsInfo? = null

        @JvmStatic
        fun getInstance(): ExternalSDKVersionsInfo =
            instance ?: synchronized(ExternalSDKVersionsInfo::class.java) {
                instance ?: ExternalSDKVersionsInfo().also {
                    instance = it
                }
            }
    }
}
