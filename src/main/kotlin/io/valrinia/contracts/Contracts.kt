/*
 * Holds the serializable shapes shared by the local state file and the Noki API, which are read
 * and written with Protocol.json. LocalState and its Profiles are what ProfileService saves.
 * Catalog, Health, Metrics, LauncherSession and PresenceAccepted are API answers. A Release
 * travels inside a SignedRelease, which ReleaseVerifier checks and decodes.
 */
package io.valrinia.contracts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object Protocol {
    /**
     * Defaults are written, so a saved state always carries its schema version; unknown keys from
     * newer servers are ignored.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}

@Serializable
data class LocalState(
    val schemaVersion: Int = 1,
    val selectedProfileId: String? = null,
    val profiles: List<Profile> = emptyList(),
    val apiBaseUrl: String = "",
    val minecraftDirectory: String? = null,
)

/**
 * validateState refuses a mascot outside its accepted set, and a memoryMiB of 512 or 65,536.
 */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val minecraftVersion: String,
    val mascot: String,
    val memoryMiB: Int = 2048,
    val gameDirectoryMode: GameDirectoryMode = GameDirectoryMode.DEFAULT,
)

/**
 * DEFAULT uses the profile's isolated folder once that folder exists, and the shared Minecraft
 * folder until then.
 */
enum class GameDirectoryMode { DEFAULT, SHARED, ISOLATED }

@Serializable
data class Catalog(val schemaVersion: Int, val featured: List<FeaturedServer>)

@Serializable
data class FeaturedServer(val slot: Int, val server: Server, val banner: String)

@Serializable
data class Server(val id: String, val name: String, val description: String, val address: String)

/**
 * payload is the Base64 of the Release encoded with Protocol.json, and signature is checked with
 * the key named by keyId.
 */
@Serializable
data class SignedRelease(val keyId: String, val payload: String, val signature: String)

@Serializable
data class Release(
    val schemaVersion: Int,
    val minApiVersion: Int,
    val sequence: Long,
    val platform: String,
    val channel: String,
    val version: String,
    val downloadUrl: String,
    val sha256: String,
    val size: Long,
    val expiresAt: String,
)

@Serializable
data class Health(val status: String)

@Serializable
data class Metrics(val launchers: Int, val players: Int)

@Serializable
data class ReleaseFeed(val release: SignedRelease)

@Serializable
data class LauncherSession(val token: String)

@Serializable
data class PresenceAccepted(val accepted: Boolean)
