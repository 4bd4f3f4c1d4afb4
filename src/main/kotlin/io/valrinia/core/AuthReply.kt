/*
 * Pairs an HTTP status with response text, hiding the text whenever the reply is printed.
 */
package io.valrinia.core

internal class AuthReply(val status: Int, val body: String) {
    override fun toString(): String = "AuthReply(status=$status, body=[redacted])"
}
