/*
 * Holds the logged-in account and releases its access token only before the account's expiry.
 */
package io.valrinia.core

import java.time.Instant

public class MinecraftSession internal constructor(
    public val account: MinecraftAccount,
    private val accessToken: String,
) {
    public fun token(now: Instant = Instant.now()): String {
        // At or after expiresAt, the token is refused with EXPIRED.
        if (!now.isBefore(account.expiresAt)) throw LoginFailure(LoginProblem.EXPIRED)
        return accessToken
    }

    override fun toString(): String = "MinecraftSession([redacted])"
}
