/*
 * Installs a game version under the private root and builds its launch command. install()
 * downloads the version JSON, libraries, client jar, assets and Java runtime through download()
 * and fetch(), which read through the transport and check size and SHA-1. Every local path passes
 * through gamePath(). The returned installation holds a closure that expands the manifest's
 * argument templates with gameArguments() and gameRulesAllowed().
 */
package io.valrinia.core

import io.valrinia.contracts.Profile
import io.valrinia.contracts.Protocol
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

private const val VERSION_MANIFEST =
    "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
/**
 * Runtime manifest, keyed first by platform.runtimeKey and then by Java component; runtime() reads
 * it.
 */
private const val JAVA_MANIFEST =
    "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json"

// Cap for the files whose size no manifest gives: the two manifests and a version's JSON.
private const val METADATA_LIMIT = 32L * 1024 * 1024

/**
 * Installs official versions into the private root and builds the command that launches them.
 */
class MinecraftGame internal constructor(
    private val directories: MinecraftDirectories,
    private val transport: GameTransport,
    private val platform: GamePlatform,
) {
    constructor(directories: MinecraftDirectories, transport: GameTransport = OfficialGameTransport()) :
        this(directories, transport, GamePlatform.current())

    private val root: Path get() = directories.privateRoot

    /**
     * The manifest has no known size or hash, so fetch() caps it at METADATA_LIMIT. Ids that
     * platform.supports rejects are dropped here, so install() reports them as unavailable.
     */
    fun versions(checkpoint: () -> Unit = {}): List<MinecraftVersion> =
        json(fetch(VERSION_MANIFEST, null, null, checkpoint)).getValue("versions").jsonArray
            .map { it.jsonObject }
            .filter { platform.supports(it.text("id")) }
            .map { MinecraftVersion(it.text("id"), it.text("url"), it.text("sha1")) }

    fun install(profile: Profile, checkpoint: () -> Unit = {}): GameInstallation {
        val version = versions(checkpoint).firstOrNull { it.id == profile.minecraftVersion }
            ?: throw IllegalArgumentException("La versión ${profile.minecraftVersion} de Minecraft no está disponible en este equipo.")
        val id = version.id
        // The version JSON is checked against the SHA-1 from the manifest but has no size, so it
        // is capped at METADATA_LIMIT.
        val metadata = json(Files.readAllBytes(download(version.metadataUrl, "versions/$id/$id.json", version.sha1, null, checkpoint)))
        val natives = gamePath(root, "versions/$id/natives").also { Files.createDirectories(it) }
        // Builds the classpath: each library allowed by its rules adds its artifact path, if it
        // has one, and the client jar goes last.
        val jars = metadata.getValue("libraries").jsonArray.map { it.jsonObject }
            .filter { gameRulesAllowed(it["rules"] as? JsonArray, platform) }
            .mapNotNull { library ->
                val downloads = library.getValue("downloads").jsonObject
                // The natives branch only extracts into the natives directory; its result is
                // dropped, so classifier jars never join the classpath.
                library["natives"]?.let { classifiers ->
                    // Older versions ship natives that are not built for every processor.
                    require(platform.legacyNativeCompatible) { "Esta versión de Minecraft no es compatible con este equipo." }
                    // Classifier names may hold an ${arch} placeholder, which is filled with 64,
                    // so natives-windows-${arch} becomes natives-windows-64. A library with no
                    // classifier for this OS extracts nothing.
                    classifiers.jsonObject[platform.os]?.jsonPrimitive?.content?.replace("\${arch}", "64")?.let {
                        val exclude = library["extract"]?.jsonObject?.get("exclude")?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                        val file = downloads.getValue("classifiers").jsonObject.getValue(it).jsonObject
                        unpack(download(file, "libraries/${file.text("path")}", checkpoint), natives, exclude)
                    }
                }
                downloads["artifact"]?.jsonObject?.let { download(it, "libraries/${it.text("path")}", checkpoint) }
            }.plusElement(download(metadata.getValue("downloads").jsonObject.getValue("client").jsonObject, "versions/$id/$id.jar", checkpoint))
        val assetIndex = metadata.getValue("assetIndex").jsonObject
        val indexId = assetIndex.text("id")
        json(Files.readAllBytes(download(assetIndex, "assets/indexes/$indexId.json", checkpoint)))
            .getValue("objects").jsonObject.values.map { it.jsonObject }.distinctBy { it.text("hash") }.forEach {
                val hash = it.text("hash")
                download("https://resources.download.minecraft.net/${hash.take(2)}/$hash", "assets/objects/${hash.take(2)}/$hash", hash, it.long("size"), checkpoint)
            }
        val java = runtime(metadata.getValue("javaVersion").jsonObject.text("component"), checkpoint)
        val directory = directories.gameDirectory(profile).also { Files.createDirectories(it) }
        val arguments = metadata["arguments"]?.jsonObject
        // Versions without an arguments object get a default JVM list, and their game arguments
        // come from the space-separated minecraftArguments string.
        val jvm = arguments?.get("jvm")?.jsonArray
            ?: JsonArray(listOf("-Djava.library.path=\${natives_directory}", "-cp", "\${classpath}").map(::JsonPrimitive))
        val game = arguments?.get("game")?.jsonArray
            ?: JsonArray(metadata.text("minecraftArguments").split(' ').map(::JsonPrimitive))
        return GameInstallation(java, directory, id) { session ->
            val replacements = mapOf(
                "auth_player_name" to session.account.name,
                "auth_uuid" to session.account.id,
                "auth_access_token" to session.token(),
                // The session carries no Xbox user id nor client id, so these stay empty.
                "auth_xuid" to "",
                "clientid" to "",
                "user_type" to "msa",
                "user_properties" to "{}",
                "version_name" to id,
                "version_type" to metadata.text("type"),
                "game_directory" to directory.toString(),
                "assets_root" to gamePath(root, "assets").toString(),
                "assets_index_name" to indexId,
                "natives_directory" to natives.toString(),
                "classpath" to jars.joinToString(File.pathSeparator),
                "launcher_name" to "Noki",
                "launcher_version" to "0.2.0",
            )
            // JVM arguments and the heap limit must come before the main class, and game arguments
            // after it, so that the JVM passes only the latter to the game.
            listOf(java.toString()) + gameArguments(jvm, platform, replacements) + "-Xmx${profile.memoryMiB}M" +
                metadata.text("mainClass") + gameArguments(game, platform, replacements)
        }
    }

    /**
     * Downloads the Java component into runtime/<component> and returns its java executable. The
     * outer manifest is only size-capped, while the component manifest is checked against its
     * listed SHA-1 and size.
     */
    private fun runtime(component: String, checkpoint: () -> Unit): Path {
        // Only the first entry for the component is used; a missing platform key or component ends
        // in IllegalArgumentException.
        val manifest = json(fetch(JAVA_MANIFEST, null, null, checkpoint))[platform.runtimeKey]?.jsonObject?.get(component)
            ?.jsonArray?.firstOrNull()?.jsonObject?.getValue("manifest")?.jsonObject
            ?: throw IllegalArgumentException("Java para Minecraft no está disponible en este sistema.")
        json(fetch(manifest.text("url"), manifest.text("sha1"), manifest.long("size"), checkpoint))
            .getValue("files").jsonObject.forEach { (name, value) ->
                val file = value.jsonObject
                // Links are not created: gamePath refuses any path that passes through one.
                when (file.text("type")) {
                    "directory" -> Files.createDirectories(gamePath(root, "runtime/$component/$name"))
                    "file" -> download(file.getValue("downloads").jsonObject.getValue("raw").jsonObject, "runtime/$component/$name", checkpoint)
                        .takeIf { file["executable"]?.jsonPrimitive?.boolean == true }?.toFile()?.setExecutable(true)
                }
            }
        return gamePath(root, "runtime/$component/" + when (platform.os) {
            "osx" -> "jre.bundle/Contents/Home/bin/java"
            "windows" -> "bin/javaw.exe"
            else -> "bin/java"
        })
    }

    private fun download(file: JsonObject, relative: String, checkpoint: () -> Unit): Path =
        download(file.text("url"), relative, file.text("sha1"), file.long("size"), checkpoint)

    /**
     * Resolves the target through gamePath first, so a bad relative path fails before any network
     * read.
     */
    private fun download(url: String, relative: String, sha1: String, size: Long?, checkpoint: () -> Unit): Path {
        val target = gamePath(root, relative)
        // A file left by an earlier install is kept while its SHA-1 still matches.
        if (Files.isRegularFile(target) && sha1(Files.readAllBytes(target)) == sha1) return target
        val bytes = fetch(url, sha1, size, checkpoint)
        Files.createDirectories(target.parent)
        Files.write(target, bytes)
        return target
    }

    private fun fetch(url: String, sha1: String?, size: Long?, checkpoint: () -> Unit): ByteArray {
        var bytes = ByteArray(0)
        // The known size, or METADATA_LIMIT when none is given, becomes the transport's maximum;
        // the consumer copies the whole stream.
        transport.read(url, size ?: METADATA_LIMIT, checkpoint) { bytes = it.readAllBytes() }
        // Size and hash are each checked only when given, so the two manifests, which have
        // neither, are accepted as read.
        check((size == null || bytes.size.toLong() == size) && (sha1 == null || sha1(bytes) == sha1)) {
            "Archivo de Minecraft dañado. Vuelve a intentarlo."
        }
        return bytes
    }

    /**
     * Each entry name goes through gamePath against the target, so names that climb out with .. or
     * are absolute are rejected instead of written; existing files are overwritten.
     */
    private fun unpack(jar: Path, target: Path, exclude: List<String>) = ZipInputStream(Files.newInputStream(jar)).use { zip ->
        generateSequence { zip.nextEntry }.filterNot { it.isDirectory || exclude.any(it.name::startsWith) }.forEach {
            val file = gamePath(target, it.name)
            Files.createDirectories(file.parent)
            Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun sha1(bytes: ByteArray) = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes))

    private fun json(bytes: ByteArray) = Protocol.json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject

    private fun JsonObject.text(name: String) = getValue(name).jsonPrimitive.content

    private fun JsonObject.long(name: String) = getValue(name).jsonPrimitive.long
}

private val gameHosts = setOf(
    "piston-meta.mojang.com",
    "piston-data.mojang.com",
    "launchermeta.mojang.com",
    "launcher.mojang.com",
    "libraries.minecraft.net",
    "resources.download.minecraft.net",
)

/**
 * Accepts a URL only over HTTPS, to one of gameHosts, on the default port or 443, with no user
 * info or fragment; anything else throws IllegalArgumentException.
 */
fun officialGameUri(url: String): URI = URI(url).also { uri ->
    require(
        uri.scheme == "https" &&
            uri.host in gameHosts &&
            uri.port in setOf(-1, 443) &&
            uri.userInfo == null &&
            uri.fragment == null
    ) { "Origen de Minecraft no permitido." }
}

fun gamePath(root: Path, relative: String): Path {
    // Backslashes and colons are refused outright, keeping Windows separators and drive letters
    // out of the relative part.
    require(relative.isNotBlank() && '\\' !in relative && ':' !in relative)
    val absoluteRoot = root.toAbsolutePath().normalize()
    val resolved = absoluteRoot.resolve(relative).normalize()
    // The normalized path must sit strictly inside the root: a/../../x resolves above the root and
    // is rejected, and . is rejected because it resolves to the root itself.
    require(resolved.startsWith(absoluteRoot) && resolved != absoluteRoot && !Path.of(relative).isAbsolute) {
        "Ruta de Minecraft no válida."
    }
    // Reject symbolic links anywhere between the target and the root.
    var current: Path? = resolved
    while (current != null && current.startsWith(absoluteRoot)) {
        require(!Files.isSymbolicLink(current)) { "Ruta enlazada no permitida." }
        current = current.parent
    }
    return resolved
}

// The last matching rule decides; when none matches the entry is not allowed.
internal fun gameRulesAllowed(rules: JsonArray?, platform: GamePlatform): Boolean =
    rules?.fold(false) { result, element ->
        val rule = element.jsonObject
        // An os block narrows the rule by name, arch and a version regex matched anywhere in
        // osVersion; absent fields match any value.
        val os = rule["os"]?.jsonObject
        // A features map makes the rule apply only when every listed value is false, so rules that
        // require a feature are passed over.
        val applies =
            (os?.get("name")?.jsonPrimitive?.content?.let { it == platform.os } ?: true) &&
            (os?.get("arch")?.jsonPrimitive?.content?.let { it == platform.arch } ?: true) &&
            (os?.get("version")?.jsonPrimitive?.content?.let { Regex(it).containsMatchIn(platform.osVersion) } ?: true) &&
            (rule["features"]?.jsonObject?.values?.all { !it.jsonPrimitive.boolean } ?: true)
        if (applies) rule.getValue("action").jsonPrimitive.content == "allow" else result
    } ?: true

/**
 * Flattens an argument list. Plain strings are always kept, and rule objects only when their rules
 * allow them. A value may be one string or an array of strings, and every string is expanded by
 * addArgument.
 */
internal fun gameArguments(
    values: JsonArray,
    platform: GamePlatform,
    replacements: Map<String, String>,
): List<String> = buildList {
    values.forEach { item ->
        if (item is JsonPrimitive) {
            addArgument(replacements, item.content)
        } else {
            item.jsonObject.let { argument ->
                if (gameRulesAllowed(argument["rules"] as? JsonArray, platform)) {
                    argument.getValue("value").let {
                        if (it is JsonArray) {
                            it.forEach { addArgument(replacements, it.jsonPrimitive.content) }
                        } else {
                            addArgument(replacements, it.jsonPrimitive.content)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Replaces each ${name} with its entry in replacements, so ${natives_directory} becomes the
 * natives path. A name with no entry throws, which stops the launch instead of passing the
 * placeholder through.
 */
private fun MutableList<String>.addArgument(replacements: Map<String, String>, value: String) {
    add(
        value.replace(Regex("\\$\\{([^}]+)}")) { match ->
            replacements[match.groupValues[1]] ?: error("Argumento Minecraft no compatible: ${match.groupValues[1]}")
        },
    )
}
