/*
 * Holds mutable, process-wide values: the SDK version string and two A/B test waiting values.
 */
package com.eltenix.analytics.internal.modues.analytics

internal class SdkConstraints {
    companion object {
        var sdkVersion: String = "2.6.2"
        var abConfigWaiting: Double = 0.0
        var abGroupWaiting: Double = 10.0
    }
}
