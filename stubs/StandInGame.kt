// Stand-in for the Minecraft game itself, which is not rebuilt here: a main class that writes the
// arguments it was started with, the JVM's and then its own, one a line into ARGUMENTS_FILE in its
// working folder, then exits.
@file:JvmName("StandInGame")

package io.valrinia.stubs

import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.Arrays

const val ARGUMENTS_FILE = "launch-arguments.txt"

// The parameter is nullable and only JDK calls are made, so that the compiled class needs no
// Kotlin library on the game's class path.
fun main(args: Array<String>?) {
    val lines = ArrayList(ManagementFactory.getRuntimeMXBean().inputArguments)
    if (args != null) lines.addAll(Arrays.asList(*args))
    Files.write(Path.of(ARGUMENTS_FILE), lines)
}
