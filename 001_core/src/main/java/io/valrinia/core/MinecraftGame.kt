package io.valrinia.core

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val VERSION_MANIFEST =
    "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
private const val JAVA_MANIFEST =
    "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json"

private val gameHosts = setOf(
    "piston-meta.mojang.com",
    "piston-data.mojang.com",
    "launchermeta.mojang.com",
    "launcher.mojang.com",
    "libraries.minecraft.net",
    "resources.download.minecraft.net",
)

/**
 * Only https on the default port to the listed hosts is accepted, with no user info or fragment,
 * so manifest-supplied URLs cannot point elsewhere.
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
    // Backslashes and colons are refused so Windows separators or drive letters cannot slip past
    // the prefix check.
    require(relative.isNotBlank() && '\\' !in relative && ':' !in relative)
    val absoluteRoot = root.toAbsolutePath().normalize()
    val resolved = absoluteRoot.resolve(relative).normalize()
    // Normalising before startsWith rejects ".." escapes, and the root itself is not a valid
    // target.
    require(resolved.startsWith(absoluteRoot) && resolved != absoluteRoot && !Path.of(relative).isAbsolute) {
        "Ruta de Minecraft no válida."
    }
    // Reject symbolic links anywhere between the target and the root.
    var current: Path? = resolved
    // The walk starts at the target, so a link on the target or any parent up to and including the
    // root fails.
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
        val os = rule["os"]?.jsonObject
        val applies =
            (os?.get("name")?.jsonPrimitive?.content?.let { it == platform.os } ?: true) &&
            (os?.get("arch")?.jsonPrimitive?.content?.let { it == platform.arch } ?: true) &&
            (os?.get("version")?.jsonPrimitive?.content?.let { Regex(it).containsMatchIn(platform.osVersion) } ?: true) &&
            (rule["features"]?.jsonObject?.values?.all { !it.jsonPrimitive.boolean } ?: true)
        // A rule that applies overrides earlier results; a null rules array means allowed.
        if (applies) rule.getValue("action").jsonPrimitive.content == "allow" else result
    } ?: true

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
 * Every ${name} must have a replacement; an unknown placeholder fails instead of passing through
 * literally.
 */
private fun MutableList<String>.addArgument(replacements: Map<String, String>, value: String) {
    add(
        value.replace(Regex("\\$\\{([^}]+)}")) { match ->
            replacements[match.groupValues[1]] ?: error("Argumento Minecraft no compatible: ${match.groupValues[1]}")
        },
    )
}
