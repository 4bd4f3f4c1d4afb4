/*
 * Holds an account id, name and expiry instant, and equality compares all three.
 */
package io.valrinia.core

import java.time.Instant

data class MinecraftAccount(val id: String, val name: String, val expiresAt: Instant)
