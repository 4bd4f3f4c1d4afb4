/*
 * Turns a version and a ServerTarget into launch arguments, and checks the featured-server list.
 */
package io.valrinia.core

import io.valrinia.contracts.FeaturedServer

fun serverLaunchArguments(version: String, target: ServerTarget): List<String> {
    require(Regex("1\\.[0-9]+(?:\\.[0-9]+)?").matches(version))
    // For example, "1.20.4" has minor 20 and yields the quick-play pair, while "1.19" has minor 19
    // and yields separate host and port flags.
    val minor = version.split('.')[1].toInt()
    return if (minor >= 20) listOf("--quickPlayMultiplayer", target.address)
    else listOf("--server", target.host, "--port", target.port.toString())
}

fun validateFeatured(entries: List<FeaturedServer>) {
    // There can be at most three entries, with distinct slots and distinct server ids.
    require(entries.size <= 3 && entries.map { it.slot }.distinct().size == entries.size)
    require(entries.map { it.server.id }.distinct().size == entries.size)
    entries.forEach {
        require(it.slot in 1..3 && Regex("[a-z0-9-]{1,64}").matches(it.server.id))
        require(it.server.name.length in 1..80 && it.server.description.length <= 500)
        require(Regex("[a-z0-9-]{1,64}\\.(?:png|svg)").matches(it.banner))
        ServerTarget.parse(it.server.address) // validates the address; the result is not used
    }
}
