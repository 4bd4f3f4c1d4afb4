/*
 * Holds a version id together with its metadata URL and sha1 string.
 */
package io.valrinia.core

data class MinecraftVersion(val id: String, val metadataUrl: String, val sha1: String)
