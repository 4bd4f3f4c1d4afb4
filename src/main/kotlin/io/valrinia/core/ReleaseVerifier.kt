/*
 * Checks a signed release envelope and returns its Release only if every check passes, throwing
 * otherwise. The Base64 payload is verified with Ed25519 against the key picked by keyId, then
 * parsed as JSON and matched against the expected platform, channel, sequence floor, expiry and
 * download fields.
 */
package io.valrinia.core

import io.valrinia.contracts.Protocol
import io.valrinia.contracts.Release
import io.valrinia.contracts.SignedRelease

import java.net.URI
import java.security.PublicKey
import java.security.Signature
import java.time.Instant
import java.util.Base64

import kotlinx.serialization.decodeFromString

class ReleaseVerifier(private val trustedKeys: Map<String, PublicKey>) {
    fun verify(envelope: SignedRelease, platform: String, channel: String, minimumSequence: Long, now: Instant): Release {
        val key = trustedKeys[envelope.keyId] ?: throw IllegalArgumentException("Clave de publicación no reconocida.")
        // Length caps apply to the encoded text, before any decoding work.
        require(envelope.payload.length <= 64_000 && envelope.signature.length <= 128)
        val bytes = Base64.getDecoder().decode(envelope.payload)
        val signature = Signature.getInstance("Ed25519").apply { initVerify(key); update(bytes) }
        if (!signature.verify(Base64.getDecoder().decode(envelope.signature))) throw IllegalArgumentException("Firma de actualización inválida.")
        // JSON is parsed only after the signature passes, from exactly the signed bytes.
        val release: Release = Protocol.json.decodeFromString(String(bytes, Charsets.UTF_8))
        require(release.schemaVersion == 1 && release.minApiVersion <= 1)
        // The floor is inclusive: with minimumSequence 5, sequence 5 passes and 4 fails.
        require(release.sequence >= minimumSequence && release.sequence > 0)
        require(release.platform == platform && release.channel == channel)
        require(Instant.parse(release.expiresAt).isAfter(now)) { "Información de actualización caducada." }
        val url = URI(release.downloadUrl)
        // Only https URLs with a host pass; any user info or fragment is rejected.
        require(url.scheme == "https" && url.host != null && url.userInfo == null && url.fragment == null)
        require(Regex("[a-f0-9]{64}").matches(release.sha256) && release.size in 1L..2_000_000_000L)
        require(Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(release.version))
        return release
    }
}
