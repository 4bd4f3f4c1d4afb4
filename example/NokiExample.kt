// A launcher's day through the library: profiles, the Noki API and its update check, sign-in,
// install and launch into a featured server. It runs against the stand-ins in stubs/, in a fresh
// temporary folder.
package io.valrinia.example

import io.valrinia.contracts.Catalog
import io.valrinia.contracts.FeaturedServer
import io.valrinia.contracts.Release
import io.valrinia.contracts.Server
import io.valrinia.core.FileProfileRepository
import io.valrinia.core.HttpNokiApi
import io.valrinia.core.MinecraftAuthenticator
import io.valrinia.core.MinecraftDirectories
import io.valrinia.core.MinecraftGame
import io.valrinia.core.ProfileService
import io.valrinia.core.ReleaseVerifier
import io.valrinia.core.ServerTarget
import io.valrinia.stubs.ARGUMENTS_FILE
import io.valrinia.stubs.StandInAuthServices
import io.valrinia.stubs.StandInDownloadHosts
import io.valrinia.stubs.StandInNokiApi
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Each ProfileService call returns the whole saved state, and later steps read the profile, API
 * URL and Minecraft folder from the last one kept in state.
 */
fun main() {
    val folder = Files.createTempDirectory("noki-example")
    val nokiData = folder.resolve("noki")

    val profiles = ProfileService(FileProfileRepository(nokiData))
    // create selects the profile it adds, so the id is read from selectedProfileId. Creating
    // Creativo next selects that profile, which is why select(survival) follows.
    val survival = profiles.create("Supervivencia", StandInDownloadHosts.VERSION, "Musgo").selectedProfileId!!
    profiles.create("Creativo", "1.19.4", "Cobre")
    profiles.select(survival)
    var state = profiles.configureMinecraft(folder.resolve("minecraft").toString())
    println("1. Perfiles: ${state.profiles.map { it.name }}; seleccionado: ${state.profiles.first { it.id == state.selectedProfileId }.name}; carpeta: ${state.minecraftDirectory}")

    // The private key signs the served release, and the public key is given to ReleaseVerifier
    // under the same id, noki-2026.
    val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val release = Release(1, 1, 8, "linux-x64", "stable", "0.3.0", "https://descargas.noki.invalid/noki-0.3.0.tar.gz",
        "0".repeat(64), 52_428_800, Instant.now().plus(Duration.ofDays(7)).toString())
    val catalog = Catalog(1, listOf(FeaturedServer(1, Server("valrinia", "Valrinia", "Supervivencia en comunidad", "play.valrinia.net"), "valrinia.png")))
    StandInNokiApi(catalog, mapOf(("stable" to "linux-x64") to StandInNokiApi.sign(release, "noki-2026", keys.private))).use { server ->
        state = profiles.configure(server.url)
        val api = HttpNokiApi(state.apiBaseUrl)
        println("2. API en ${state.apiBaseUrl}: ${api.health()}")
        println("   Catálogo: ${api.catalog().featured.map { "${it.slot}. ${it.server.name} (${it.server.address})" }}")
        val launcher = api.launcherSession()
        println("   Sesión del launcher abierta; presencia aceptada: ${api.launcherHeartbeat(launcher.token).accepted}; ${api.metrics()}")
        // verify checks the signature, the platform, the channel, a sequence of at least 7 and the
        // expiry against now, then returns the decoded Release.
        val update = ReleaseVerifier(mapOf("noki-2026" to keys.public))
            .verify(api.releases("linux-x64", "stable").release, "linux-x64", "stable", 7, Instant.now())
        println("   Actualización verificada: ${update.version} (secuencia ${update.sequence})")
    }

    val session = MinecraftAuthenticator(StandInAuthServices("token-de-microsoft", "0123456789abcdef0123456789abcdef", "Alex"))
        .authenticate("token-de-microsoft")
    println("3. Sesión de Minecraft: ${session.account.name} (${session.account.id}), caduca ${session.account.expiresAt}")

    val directories = MinecraftDirectories.resolve(nokiData, state.minecraftDirectory)
    val game = MinecraftGame(directories, StandInDownloadHosts(folder.resolve("descargas")).publish())
    println("4. Versiones: ${game.versions().map { it.id }}")
    // The selected profile is in DEFAULT mode and has no instance folder, so it installs straight
    // into the configured Minecraft folder.
    val installation = game.install(state.profiles.first { it.id == state.selectedProfileId })
    // A host without a port; for 1.20.4 it reaches the game as --quickPlayMultiplayer.
    val process = installation.launch(session, ServerTarget.parse(catalog.featured.first().server.address))
    // && keeps exitValue from being called on a process still running after 60 seconds, where it
    // would throw instead of failing the check.
    check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "El juego no terminó bien." }
    println("   El juego arrancó con: ${Files.readAllLines(installation.directory.resolve(ARGUMENTS_FILE))}")

    try {
        // A name of only spaces is refused, and profiles.json stays unchanged.
        profiles.create("   ", StandInDownloadHosts.VERSION, "Piedra")
    } catch (mistake: IllegalArgumentException) {
        println("5. Perfil sin nombre rechazado: ${mistake.message}")
    }
}
