// Stand-in for the Microsoft, Xbox Live, XSTS and Minecraft sign-in services, which are not
// rebuilt here: an AuthTransport that plays the five calls for one account. Each call must carry
// what the one before handed out, and the errors are those the services answer with.
package io.valrinia.stubs

import io.valrinia.core.AuthEndpoint
import io.valrinia.core.AuthReply
import io.valrinia.core.AuthTransport
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class StandInAuthServices(
    private val microsoftToken: String,
    private val profileId: String,
    private val profileName: String,
    private val accessToken: String = "minecraft-access-token",
    private val expiresIn: Long = 86_400,
    private val userHash: String = "user-hash",
    private val xstsUserHash: String = userHash,
    private val problem: Problem? = null,
) : AuthTransport {
    enum class Problem { NO_XBOX_PROFILE, CHILD_ACCOUNT, APP_NOT_REGISTERED, NO_GAME, NO_PROFILE, RATE_LIMITED }

    private val xboxToken = "xbox-token-for-$userHash"
    private val xstsToken = "xsts-token-for-$userHash"

    override fun exchange(endpoint: AuthEndpoint, body: JsonObject?, bearer: String?): AuthReply = when (endpoint) {
        AuthEndpoint.XBOX -> when (body.at("Properties", "RpsTicket")) {
            "d=$microsoftToken" -> reply(200, claims(xboxToken, userHash))
            else -> reply(401)
        }
        AuthEndpoint.XSTS -> when {
            (body?.get("Properties") as? JsonObject)?.get("UserTokens")?.jsonArray?.singleOrNull().at() != xboxToken -> reply(401)
            problem == Problem.NO_XBOX_PROFILE -> reply(401, buildJsonObject { put("XErr", 2_148_916_233L) })
            problem == Problem.CHILD_ACCOUNT -> reply(401, buildJsonObject { put("XErr", 2_148_916_238L) })
            else -> reply(200, claims(xstsToken, xstsUserHash))
        }
        AuthEndpoint.MINECRAFT -> when {
            body.at("identityToken") != "XBL3.0 x=$userHash;$xstsToken" -> reply(401)
            problem == Problem.RATE_LIMITED -> reply(429)
            problem == Problem.APP_NOT_REGISTERED -> reply(403, buildJsonObject { put("errorMessage", "Invalid app registration") })
            else -> reply(200, buildJsonObject { put("access_token", accessToken); put("expires_in", expiresIn) })
        }
        AuthEndpoint.ENTITLEMENTS -> when (bearer) {
            accessToken -> reply(200, buildJsonObject {
                putJsonArray("items") {
                    if (problem != Problem.NO_GAME) listOf("product_minecraft", "game_minecraft").forEach { add(buildJsonObject { put("name", it) }) }
                }
            })
            else -> reply(401)
        }
        AuthEndpoint.PROFILE -> when {
            bearer != accessToken -> reply(401)
            problem == Problem.NO_PROFILE -> reply(404, buildJsonObject { put("error", "NOT_FOUND") })
            else -> reply(200, buildJsonObject { put("id", profileId); put("name", profileName) })
        }
    }

    /**
     * Replies carry only Token and the uhs claim, while real Xbox Live and XSTS replies also
     * include IssueInstant and NotAfter.
     */
    private fun claims(token: String, hash: String) = buildJsonObject {
        put("Token", token)
        putJsonObject("DisplayClaims") { putJsonArray("xui") { add(buildJsonObject { put("uhs", hash) }) } }
    }

    private fun reply(status: Int, body: JsonObject = JsonObject(emptyMap())) = AuthReply(status, body.toString())

    private fun JsonElement?.at(vararg path: String): String? =
        path.fold(this) { value, name -> (value as? JsonObject)?.get(name) }.let { (it as? JsonPrimitive)?.contentOrNull }
}
