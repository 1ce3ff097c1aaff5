/*
 * Holder that pairs a ClientContext with a provider and a Kotlin ArrayDeque that starts empty; all
 * three are fixed at construction and exposed as public final fields.
 */
package io.appmetrica.analytics.adrevenue.applovin.v12.auto.impl;

import io.appmetrica.analytics.modulesapi.internal.client.ClientContext;

import kotlin.collections.ArrayDeque;

public final class e {

    public final ClientContext clientContext;

    public final d provider;

    public final ArrayDeque c;
    public e( ClientContext clientContext,  d provider) {
        this.clientContext = clientContext;
        this.provider = provider;
        this.c = new ArrayDeque();
    }
}
