/*
 * Runs HttpNokiApi against a StandInNokiApi serving a two-entry catalog and one release signed for
 * stable on linux-x64. It also checks ReleaseVerifier on envelopes signed here with a key made per
 * test instance. api sets the server's URL through ProfileService, so the client uses the stored
 * apiBaseUrl, and it closes the server once the block returns or throws.
 */
package io.valrinia.core

import io.valrinia.contracts.Catalog
import io.valrinia.contracts.FeaturedServer
import io.valrinia.contracts.Metrics
import io.valrinia.contracts.Protocol
import io.valrinia.contracts.Release
import io.valrinia.contracts.Server
import io.valrinia.contracts.SignedRelease
import io.valrinia.stubs.StandInNokiApi
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.encodeToString
import org.junit.jupiter.api.io.TempDir

class NokiApiTest {
    @TempDir
    lateinit var folder: Path

    private val now = Instant.parse("2026-12-12T10:00:00Z")
    private val valrinia = Server("valrinia", "Valrinia", "Supervivencia en comunidad", "play.valrinia.net")
    /**
     * Slots 1 and 3: the entries don't need consecutive slots, and the second address carries a
     * port.
     */
    private val catalog = Catalog(1, listOf(
        FeaturedServer(1, valrinia, "valrinia.png"),
        FeaturedServer(3, valrinia.copy(id = "norte", address = "norte.valrinia.net:25570"), "norte.svg"),
    ))
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * Sequence 8, expiring seven days after now.
     */
    private val release = Release(1, 1, 8, "linux-x64", "stable", "0.3.0", "https://descargas.noki.example/noki-0.3.0.tar.gz",
        "0".repeat(64), 52_428_800, "2026-12-19T10:00:00Z")
    private val verifier = ReleaseVerifier(mapOf("noki-2026" to keys.public))

    private fun <T> api(catalog: Catalog = this.catalog, use: (NokiApi) -> T): T =
        StandInNokiApi(catalog, mapOf(("stable" to "linux-x64") to StandInNokiApi.sign(release, "noki-2026", keys.private))).use {
            use(HttpNokiApi(ProfileService(FileProfileRepository(folder)).configure(it.url).apiBaseUrl))
        }

    @Test
    fun `health and catalog come back as served`() = api {
        assertEquals("ok", it.health().status)
        assertEquals(catalog, it.catalog())
    }

    @Test
    fun `metrics count the launcher and player heartbeats`() = api {
        assertEquals(Metrics(0, 0), it.metrics())
        val token = it.launcherSession().token
        assertTrue(it.launcherHeartbeat(token).accepted)
        // Two heartbeats with one launcher token count as one launcher, and the player heartbeat
        // counts as one player, giving Metrics(1, 1).
        assertTrue(it.launcherHeartbeat(token).accepted)
        assertTrue(it.heartbeat("token-de-jugador").accepted)
        assertEquals(Metrics(1, 1), it.metrics())
    }

    @Test
    fun `an update in the feed is verified into its release`() = api {
        // verify is given 8, the release's own sequence, so an equal sequence is accepted.
        assertEquals(release, verifier.verify(it.releases("linux-x64", "stable").release, "linux-x64", "stable", 8, now))
    }

    @Test
    fun `the client refuses what the server or the caller get wrong`() {
        api {
            // A token the server never issued comes back as an IllegalStateException naming status
            // 401.
            assertContains(assertFailsWith<IllegalStateException> { it.launcherHeartbeat("no-emitido") }.message!!, "401")
            assertFailsWith<IllegalArgumentException> { it.releases("linux-arm64", "stable") }
            assertFailsWith<IllegalArgumentException> { it.releases("linux-x64", "nightly") }
        }
        val entry = catalog.featured.first()
        // Each catalog breaks one rule and is refused: four entries, two servers in slot 1, a .gif
        // banner, and an address that is a bare name.
        listOf(
            (1..4).map { entry.copy(slot = it, server = valrinia.copy(id = "s$it")) },
            listOf(entry, entry.copy(server = valrinia.copy(id = "otro"))),
            listOf(entry.copy(banner = "valrinia.gif")),
            listOf(entry.copy(server = valrinia.copy(address = "valrinia"))),
        ).forEach { featured -> assertFailsWith<IllegalArgumentException> { api(Catalog(1, featured)) { it.catalog() } } }
    }

    @Test
    fun `the verifier refuses a release that is not the expected one`() {
        fun verify(envelope: SignedRelease, platform: String = "linux-x64", channel: String = "stable") =
            assertFailsWith<IllegalArgumentException> { verifier.verify(envelope, platform, channel, 8, now) }
        fun signed(release: Release) = StandInNokiApi.sign(release, "noki-2026", keys.private)
        val envelope = signed(release)
        // The payload is re-encoded with sequence 9 while the signature still covers sequence 8,
        // so the signature check fails.
        val tampered = Base64.getEncoder().encodeToString(Protocol.json.encodeToString(release.copy(sequence = 9)).toByteArray())
        verify(envelope.copy(payload = tampered))
        verify(envelope.copy(keyId = "desconocida"))
        // These are properly signed but still refused: sequence 7 is below 8, the second expired
        // one second before now, and the third has an http download URL.
        verify(signed(release.copy(sequence = 7)))
        verify(signed(release.copy(expiresAt = "2026-12-12T09:59:59Z")))
        verify(signed(release.copy(downloadUrl = "http://descargas.noki.example/noki-0.3.0.tar.gz")))
        // A valid envelope asked for under another platform or channel is refused.
        verify(envelope, platform = "windows-x64")
        verify(envelope, channel = "beta")
    }
}
