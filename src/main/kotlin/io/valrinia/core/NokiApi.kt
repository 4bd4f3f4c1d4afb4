/*
 * Declares the client calls to the backend service, returning contract types for status, catalog,
 * metrics and release feeds, plus token-based presence heartbeats and launcher sessions.
 */
package io.valrinia.core

import io.valrinia.contracts.Catalog
import io.valrinia.contracts.Health
import io.valrinia.contracts.LauncherSession
import io.valrinia.contracts.Metrics
import io.valrinia.contracts.PresenceAccepted
import io.valrinia.contracts.ReleaseFeed

public interface NokiApi {
    public fun health(): Health
    public fun catalog(): Catalog
    public fun metrics(): Metrics
    public fun releases(platform: String, channel: String): ReleaseFeed
    public fun heartbeat(token: String): PresenceAccepted
    /**
     * The token defaults to null, so a launcher session can be requested without one.
     */
    public fun launcherSession(token: String? = null): LauncherSession
    public fun launcherHeartbeat(token: String): PresenceAccepted
}
