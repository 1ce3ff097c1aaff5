/*
 * Builds the platform repositories on first access and keeps one of each for the life of this
 * object, all wired to the single Context passed in.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context

import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication
import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid

internal class RepositoryDI(val context: Context) {

    /**
     * PUBLICATION mode lets concurrent first reads each run the initializer, but only the first
     * finished value is stored and returned afterwards, so these constructors may run more than
     * once.
     */
    internal val deviceRepository: DeviceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        DeviceRepository(
            AndroidConstants(),
            AndroidContextAPI(context),
            ElteNixUdid()
        )
    }

    internal val applicationRepository: ApplicationRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ApplicationRepository(AndroidApplication(context))
    }

    internal val googleApiRepository: GoogleApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        GoogleApiRepository(context)
    }

    internal val playServiceRepository: PlayServiceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PlayServiceRepository(
            ReferrerClient(context)
        )
    }

    internal val huaweiApiRepository: HuaweiApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        HuaweiApiRepository(context)
    }
}
