/*
 * Runs MinecraftGame against StandInDownloadHosts published in a temporary folder. It covers
 * version listing, install and launch into a server, refused downloads, and the helpers for game
 * paths, official URLs, argument templates, rules and server targets. directories, hosts and game
 * are lazy because @TempDir sets folder only after the test instance is built, and hosts publishes
 * on first use.
 */
package io.valrinia.core

import io.valrinia.contracts.GameDirectoryMode
import io.valrinia.contracts.Profile
import io.valrinia.stubs.ARGUMENTS_FILE
import io.valrinia.stubs.StandInAuthServices
import io.valrinia.stubs.StandInDownloadHosts
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import org.junit.jupiter.api.io.TempDir

class MinecraftGameTest {
    @TempDir
    lateinit var folder: Path

    private val directories by lazy { MinecraftDirectories.resolve(folder.resolve("noki"), folder.resolve("minecraft").toString()) }
    private val hosts by lazy { StandInDownloadHosts(folder.resolve("descargas")).publish() }
    private val game by lazy { MinecraftGame(directories, hosts) }

    /**
     * ISOLATED mode with 3072 MiB, so the install gets its own folder and the JVM gets -Xmx3072M.
     */
    private fun profile(version: String = StandInDownloadHosts.VERSION) =
        Profile(UUID.randomUUID().toString(), "Supervivencia", version, "Musgo", 3072, GameDirectoryMode.ISOLATED)

    @Test
    fun `versions lists the ids of the manifest that the platform supports`() {
        assertEquals(listOf(StandInDownloadHosts.VERSION), game.versions().map { it.id })
    }

    @Test
    fun `an installed version launches into a server with the signed-in player`() {
        val session = MinecraftAuthenticator(StandInAuthServices("token-de-microsoft", "0123456789abcdef0123456789abcdef", "Alex"))
            .authenticate("token-de-microsoft")
        val profile = profile()
        val installation = game.install(profile)
        assertEquals(directories.gameDirectory(profile), installation.directory)
        val process = installation.launch(session, ServerTarget.parse("play.valrinia.net:25570"))
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0)
        val arguments = Files.readAllLines(installation.directory.resolve(ARGUMENTS_FILE))
        assertTrue("-Xmx3072M" in arguments)
        // dropWhile skips the JVM arguments. The rest follows the version file's game template in
        // order, with --demo absent because its rule needs is_demo_user, and assetIndex 12 taken
        // from the version file.
        assertEquals(
            listOf(
                "--username", "Alex", "--version", "1.20.4", "--gameDir", installation.directory.toString(),
                "--assetsDir", directories.privateRoot.resolve("assets").toString(), "--assetIndex", "12",
                "--uuid", "0123456789abcdef0123456789abcdef", "--accessToken", "minecraft-access-token",
                "--clientId", "", "--xuid", "", "--userType", "msa", "--versionType", "release",
                "--quickPlayMultiplayer", "play.valrinia.net:25570",
            ),
            arguments.dropWhile { it != "--username" },
        )
    }

    @Test
    fun `an install fails on a file whose SHA-1 differs and on a version it cannot have`() {
        // 1.21 is not in the manifest and 23w45a is a snapshot, so both are refused.
        assertFailsWith<IllegalArgumentException> { game.install(profile("1.21")) }
        assertFailsWith<IllegalArgumentException> { game.install(profile("23w45a")) }
        // game.install above has already published the files, so this edit to client.jar is not
        // overwritten, and its SHA-1 no longer matches the version file.
        val client = folder.resolve("descargas/piston-data.mojang.com/v1/objects/stand-in/client.jar")
        Files.write(client, Files.readAllBytes(client).also { it[it.size - 1] = (it.last() + 1).toByte() })
        assertFailsWith<IllegalStateException> { game.install(profile()) }
    }

    @Test
    fun `game paths and hosts stay where they belong`() {
        val root = folder.resolve("raiz")
        // Each path leaves the root, is absolute, uses a backslash or names a drive.
        listOf("../fuera", "/etc/passwd", "libraries\\a.jar", "C:a.jar").forEach {
            assertFailsWith<IllegalArgumentException>(it) { gamePath(root, it) }
        }
        Files.createDirectories(root)
        Files.createSymbolicLink(root.resolve("enlace"), folder)
        // A symbolic link inside the root is refused too, since it can point outside the root.
        assertFailsWith<IllegalArgumentException> { gamePath(root, "enlace/a.jar") }
        // Refused: another host, plain http, a non-default port, and user info.
        listOf(
            "https://example.com/a.jar",
            "http://libraries.minecraft.net/a.jar",
            "https://libraries.minecraft.net:8443/a.jar",
            "https://usuario@libraries.minecraft.net/a.jar",
        ).forEach { assertFailsWith<IllegalArgumentException>(it) { officialGameUri(it) } }
    }

    @Test
    fun `arguments and rules follow the version files`() {
        val linux = GamePlatform("linux", "amd64", "6.1")
        fun rules(json: String) = Json.parseToJsonElement(json) as JsonArray
        assertFailsWith<IllegalStateException> { gameArguments(rules("""["${'$'}{desconocido}"]"""), linux, emptyMap()) }
        // The last rule that matches decides: disallow then allow for linux is allowed, and the
        // reverse is not.
        assertTrue(gameRulesAllowed(rules("""[{"action":"disallow"},{"action":"allow","os":{"name":"linux"}}]"""), linux))
        assertFalse(gameRulesAllowed(rules("""[{"action":"allow"},{"action":"disallow","os":{"name":"linux"}}]"""), linux))
        // A rule on features does not match when is_demo_user isn't set, so its allow is skipped
        // and nothing is allowed.
        assertFalse(gameRulesAllowed(rules("""[{"action":"allow","features":{"is_demo_user":true}}]"""), linux))
        // On amd64, 1.8.9 is supported but 1.8.8 and a pre-release are not; on aarch64, 1.19 is
        // supported but 1.18.2 is not.
        assertEquals(listOf(true, false, false), listOf("1.8.9", "1.8.8", "1.20-pre1").map(linux::supports))
        assertEquals(listOf(true, false), listOf("1.19", "1.18.2").map(linux.copy(arch = "aarch64")::supports))
    }

    @Test
    fun `server targets are parsed and passed in each version's form`() {
        // Refused: a bare name, an IP address, a non-numeric port, a port over 65535, an IPv6
        // literal, a .local host, and a leading space.
        listOf("valrinia", "1.2.3.4", "play.valrinia.net:puerto", "play.valrinia.net:70000", "[::1]:25565", "servidor.local", " play.valrinia.net")
            .forEach { assertFailsWith<RuntimeException>(it) { ServerTarget.parse(it) } }
        val target = ServerTarget.parse("Play.Valrinia.net:25570")
        // The host is lowercased; 1.20.4 gets --quickPlayMultiplayer host:port, while 1.19 gets
        // separate --server and --port.
        assertEquals(listOf("--quickPlayMultiplayer", "play.valrinia.net:25570"), serverLaunchArguments("1.20.4", target))
        assertEquals(listOf("--server", "play.valrinia.net", "--port", "25570"), serverLaunchArguments("1.19", target))
    }
}
