/*
 * A data-free RemoteConfigSealedClass singleton, told apart from RemoteConfig by type.
 */
package com.eltenix.analytics.internal.backend.repository

object RemoteConfigErr : RemoteConfigSealedClass()
