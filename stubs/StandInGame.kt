// Stand-in for the Minecraft game itself, which is not rebuilt here: a main class that writes the
// arguments it was started with into ARGUMENTS_FILE in its working folder, then exits.
@file:JvmName("StandInGame")

package io.valrinia.stubs

import java.nio.file.Files
import java.nio.file.Path
import java.util.Arrays

const val ARGUMENTS_FILE = "launch-arguments.txt"

// The parameter is nullable so that the compiler adds no null check, which would need the Kotlin
// library on the game's class path.
fun main(args: Array<String>?) {
    if (args != null) Files.write(Path.of(ARGUMENTS_FILE), Arrays.asList(*args))
}
