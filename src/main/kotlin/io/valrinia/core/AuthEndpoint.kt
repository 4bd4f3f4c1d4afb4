/*
 * Names each remote endpoint used for sign-in, entitlement and profile lookups, binding it to the
 * fixed URL the transport builds its request from.
 */
package io.valrinia.core

internal enum class AuthEndpoint(val url: String) {
    XBOX("https://user.auth.xboxlive.com/user/authenticate"),
    XSTS("https://xsts.auth.xboxlive.com/xsts/authorize"),
    MINECRAFT("https://api.minecraftservices.com/authentication/login_with_xbox"),
    ENTITLEMENTS("https://api.minecraftservices.com/entitlements/mcstore"),
    PROFILE("https://api.minecraftservices.com/minecraft/profile"),
}
