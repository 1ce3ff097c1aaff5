/*
 * Another data-free singleton result, separate from RemoteConfigErr so callers can tell them
 * apart.
 */
package com.eltenix.analytics.internal.backend.repository

object RemoteConfigJsonError : RemoteConfigSealedClass()
