// Stand-in for the official Minecraft download hosts, which can't be reached here: a GameTransport
// that serves each URL from a local folder (<folder>/<host>/<path>), and the files that it serves,
// made at run time in the official files' shapes: a version manifest, one version, a small asset
// index, a Java runtime whose bin/java starts this machine's java, and a client jar holding
// the stand-in game.
package io.valrinia.stubs

import io.valrinia.core.GamePlatform
import io.valrinia.core.GameTransport
import io.valrinia.core.officialGameUri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class StandInDownloadHosts(private val folder: Path) : GameTransport {
    override fun read(url: String, maximum: Long, checkpoint: () -> Unit, consume: (InputStream) -> Unit) {
        val uri = officialGameUri(url)
        checkpoint()
        val file = folder.resolve(uri.host + uri.path)
        check(Files.isRegularFile(file)) { "No se pudo descargar Minecraft (404)." }
        val bytes = ByteArrayOutputStream()
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer).takeIf { it >= 0 } ?: break
                checkpoint()
                require(bytes.size() + count <= maximum) { "Descarga Minecraft demasiado grande." }
                bytes.write(buffer, 0, count)
            }
        }
        ByteArrayInputStream(bytes.toByteArray()).use(consume)
        checkpoint()
    }

    /** Writes a served file and returns its download entry: url, sha1 and size. */
    private fun serve(url: String, bytes: ByteArray): JsonObject {
        val file = folder.resolve(URI(url).let { it.host + it.path })
        Files.createDirectories(file.parent)
        Files.write(file, bytes)
        return buildJsonObject {
            put("url", url)
            put("sha1", sha1(bytes))
            put("size", bytes.size)
        }
    }

    private fun sha1(bytes: ByteArray) = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes))

    private fun serve(url: String, json: JsonElement) = serve(url, json.toString().toByteArray())

    /** Publishes VERSION and its files, for [platform]'s Java runtime. */
    internal fun publish(platform: GamePlatform = GamePlatform.current()): StandInDownloadHosts {
        val java = serve(
            "https://piston-data.mojang.com/v1/objects/stand-in/java",
            "#!/bin/sh\nexec '${Path.of(System.getProperty("java.home"), "bin", "java")}' \"$@\"\n".toByteArray(),
        )
        // The runtime manifest lists bin/java with only a raw download, a shell script that starts
        // this machine's java. The official runtime manifests list the whole JVM, with lzma
        // downloads beside raw ones for many files.
        val runtime = serve("https://piston-meta.mojang.com/v1/packages/stand-in/java-runtime-gamma.json", buildJsonObject {
            putJsonObject("files") {
                putJsonObject("bin") { put("type", "directory") }
                putJsonObject("bin/java") {
                    put("type", "file")
                    put("executable", true)
                    putJsonObject("downloads") { put("raw", java) }
                }
            }
        })
        // Only the current platform's key is written, while the official file has an entry for
        // each supported platform.
        serve(JAVA_MANIFEST, buildJsonObject {
            putJsonObject(platform.runtimeKey) { putJsonArray("java-runtime-gamma") { addJsonObject { put("manifest", runtime) } } }
        })
        val asset = "{\"hola\":\"Hola\"}".toByteArray()
        val hash = sha1(asset)
        serve("https://resources.download.minecraft.net/${hash.take(2)}/$hash", asset)
        val index = serve("https://piston-meta.mojang.com/v1/packages/stand-in/12.json", buildJsonObject {
            putJsonObject("objects") { putJsonObject("minecraft/lang/es_es.json") { put("hash", hash); put("size", asset.size) } }
        })
        // The version file has fewer keys than the official one, which also carries fields such as
        // releaseTime, time and logging.
        val version = serve("https://piston-meta.mojang.com/v1/packages/stand-in/$VERSION.json", buildJsonObject {
            put("id", VERSION)
            put("type", "release")
            put("mainClass", "io.valrinia.stubs.StandInGame")
            putJsonObject("arguments") {
                put("game", JsonArray(arguments(
                    "--username", "\${auth_player_name}", "--version", "\${version_name}", "--gameDir", "\${game_directory}",
                    "--assetsDir", "\${assets_root}", "--assetIndex", "\${assets_index_name}", "--uuid", "\${auth_uuid}",
                    "--accessToken", "\${auth_access_token}", "--clientId", "\${clientid}", "--xuid", "\${auth_xuid}",
                    "--userType", "\${user_type}", "--versionType", "\${version_type}",
                ) + ruled("--demo", "features", buildJsonObject { put("is_demo_user", true) })))
                put("jvm", JsonArray(
                    listOf(ruled("-XstartOnFirstThread", "os", buildJsonObject { put("name", "osx") })) + arguments(
                        "-Djava.library.path=\${natives_directory}", "-Dminecraft.launcher.brand=\${launcher_name}",
                        "-Dminecraft.launcher.version=\${launcher_version}", "-cp", "\${classpath}",
                    ),
                ))
            }
            put("assetIndex", JsonObject(index + ("id" to JsonPrimitive("12"))))
            putJsonObject("downloads") { put("client", serve("https://piston-data.mojang.com/v1/objects/stand-in/client.jar", clientJar())) }
            putJsonObject("javaVersion") { put("component", "java-runtime-gamma"); put("majorVersion", 17) }
            putJsonArray("libraries") {
                add(library("allowed", buildJsonArray { addJsonObject { put("action", "allow") } }))
                // The last matching rule refuses it on this platform, so it is never downloaded.
                add(library("refused", buildJsonArray {
                    addJsonObject { put("action", "allow") }
                    addJsonObject { put("action", "disallow"); putJsonObject("os") { put("name", platform.os) } }
                }))
            }
        })
        // The official manifest also has a latest object and a releaseTime for each entry. Each of
        // its entries points to its own version file, while the snapshot here reuses the
        // release's.
        serve(VERSION_MANIFEST, buildJsonObject {
            putJsonArray("versions") {
                addJsonObject { put("id", VERSION); put("type", "release"); put("url", version["url"]!!); put("sha1", version["sha1"]!!) }
                // A snapshot, which no platform supports.
                addJsonObject { put("id", "23w45a"); put("type", "snapshot"); put("url", version["url"]!!); put("sha1", version["sha1"]!!) }
            }
        })
        return this
    }

    private fun arguments(vararg values: String) = values.map(::JsonPrimitive)

    private fun ruled(value: String, condition: String, match: JsonObject) = buildJsonObject {
        putJsonArray("rules") { addJsonObject { put("action", "allow"); put(condition, match) } }
        put("value", value)
    }

    private fun library(name: String, rules: JsonArray) = buildJsonObject {
        val path = "io/valrinia/stand-in/$name/1.0/$name-1.0.jar"
        put("name", "io.valrinia.stand-in:$name:1.0")
        putJsonObject("downloads") { put("artifact", JsonObject(serve("https://libraries.minecraft.net/$path", jar()) + ("path" to JsonPrimitive(path)))) }
        put("rules", rules)
    }

    private fun clientJar() = jar(
        "io/valrinia/stubs/StandInGame.class" to
            javaClass.classLoader.getResourceAsStream("io/valrinia/stubs/StandInGame.class")!!.use { it.readAllBytes() },
    )

    private fun jar(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        JarOutputStream(bytes, Manifest().apply { mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0" }).use { jar ->
            entries.forEach { (name, content) -> jar.putNextEntry(JarEntry(name)); jar.write(content) }
        }
    }.toByteArray()

    companion object {
        const val VERSION = "1.20.4"
        private const val VERSION_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
        private const val JAVA_MANIFEST =
            "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json"
    }
}
