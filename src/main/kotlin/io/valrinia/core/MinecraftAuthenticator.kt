/*
 * Exchanges a Microsoft token for a Minecraft session through five service steps in a fixed order:
 * Xbox user token, XSTS token, Minecraft login, entitlements, then profile. Every step goes
 * through call, which runs the caller's checkpoint around the transport exchange and turns any
 * non-200 reply into a LoginFailure with a specific LoginProblem. The user hash from the Xbox step
 * links the steps: it must match the XSTS reply and is built into the Minecraft identity token.
 * Any missing, blank or out-of-range field ends the login with INVALID.
 */
package io.valrinia.core

import io.valrinia.contracts.Protocol
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

public class MinecraftAuthenticator internal constructor(
    private val transport: AuthTransport,
) {
    /**
     * The public constructor uses the HTTP transport, while the internal one lets another
     * AuthTransport be supplied.
     */
    public constructor() : this(HttpAuthTransport())

    public fun authenticate(
        microsoftToken: String,
        now: Instant = Instant.now(),
        checkpoint: () -> Unit = {},
    ): MinecraftSession {
        val xbox = call(checkpoint, AuthEndpoint.XBOX, buildJsonObject {
            putJsonObject("Properties") {
                put("AuthMethod", "RPS")
                put("SiteName", "user.auth.xboxlive.com")
                put("RpsTicket", "d=$microsoftToken")
            }
            put("RelyingParty", "http://auth.xboxlive.com")
            put("TokenType", "JWT")
        })
        // The hash is kept from the Xbox reply so the XSTS reply can be checked against it and so
        // it can go into the identity token.
        val hash = userHash(xbox)
        val xsts = call(checkpoint, AuthEndpoint.XSTS, buildJsonObject {
            putJsonObject("Properties") {
                put("SandboxId", "RETAIL")
                putJsonArray("UserTokens") { add(required(xbox, "Token")) }
            }
            put("RelyingParty", "rp://api.minecraftservices.com/")
            put("TokenType", "JWT")
        })
        if (userHash(xsts) != hash) throw LoginFailure(LoginProblem.INVALID)
        val minecraft = call(checkpoint, AuthEndpoint.MINECRAFT, buildJsonObject {
            // The identity token combines the Xbox user hash with the XSTS token.
            put("identityToken", "XBL3.0 x=$hash;${required(xsts, "Token")}")
        })
        val token = required(minecraft, "access_token")
        // Lifetime must be between one second and seven days.
        val seconds = (minecraft["expires_in"] as? JsonPrimitive)?.longOrNull
            ?.takeIf { it in 1..604_800L }
            ?: throw LoginFailure(LoginProblem.INVALID)
        val entitlements = call(checkpoint, AuthEndpoint.ENTITLEMENTS, bearer = token)
        // A missing or non-array items field is INVALID, but an empty array gives NO_JAVA; one
        // item named "product_minecraft" is enough to count as owned.
        val owned = (entitlements["items"] as? JsonArray ?: throw LoginFailure(LoginProblem.INVALID)).any {
            val name = (it as? JsonObject)?.get("name") as? JsonPrimitive
            name?.contentOrNull in setOf("game_minecraft", "product_minecraft")
        }
        if (!owned) throw LoginFailure(LoginProblem.NO_JAVA)
        val profile = call(checkpoint, AuthEndpoint.PROFILE, bearer = token)
        val id = required(profile, "id")
        val name = required(profile, "name")
        // The id must be exactly 32 hex characters and the name 1 to 16 letters, digits or
        // underscores.
        if (!id.matches(Regex("[a-fA-F0-9]{32}")) || !name.matches(Regex("[A-Za-z0-9_]{1,16}"))) {
            throw LoginFailure(LoginProblem.INVALID)
        }
        // Expiry is now plus the granted lifetime, so expires_in of 86400 expires one day after
        // now.
        return MinecraftSession(
            account = MinecraftAccount(id, name, now.plusSeconds(seconds)),
            accessToken = token,
        )
    }

    private fun call(
        checkpoint: () -> Unit,
        endpoint: AuthEndpoint,
        body: JsonObject? = null,
        bearer: String? = null,
    ): JsonObject {
        // Running the checkpoint before and after the exchange lets the caller abort between steps
        // by throwing.
        checkpoint()
        val response = transport.exchange(endpoint, body, bearer)
        checkpoint()
        // Unparseable body on a 200 reply is INVALID; on an error status it becomes an empty
        // object, so the status alone picks the problem.
        val data = try {
            Protocol.json.parseToJsonElement(response.body).jsonObject
        } catch (_: Exception) {
            if (response.status == 200) throw LoginFailure(LoginProblem.INVALID)
            JsonObject(emptyMap())
        }
        if (response.status != 200) {
            val xboxError = (data["XErr"] as? JsonPrimitive)?.longOrNull
            val message = (data["errorMessage"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            throw LoginFailure(
                when {
                    // Order matters: throttling and server errors win over everything, and a 403
                    // from the Minecraft step matching the registration message becomes APP_REVIEW
                    // before the generic FORBIDDEN check.
                    response.status == 429 || response.status >= 500 -> LoginProblem.SERVICE
                    // XSTS error codes: account without an Xbox profile, child account needing family approval.
                    endpoint == AuthEndpoint.XSTS && xboxError == 2_148_916_233L -> LoginProblem.XBOX_PROFILE
                    endpoint == AuthEndpoint.XSTS && xboxError == 2_148_916_238L -> LoginProblem.FAMILY
                    endpoint == AuthEndpoint.MINECRAFT && response.status == 403 &&
                        message.contains("Invalid app registration", true) -> LoginProblem.APP_REVIEW
                    response.status == 403 -> LoginProblem.FORBIDDEN
                    endpoint == AuthEndpoint.PROFILE && response.status == 404 -> LoginProblem.NO_PROFILE
                    response.status == 401 -> LoginProblem.EXPIRED
                    else -> LoginProblem.INVALID
                },
            )
        }
        return data
    }

    /**
     * A missing, non-primitive, JSON null or blank value all raise INVALID.
     */
    private fun required(obj: JsonObject, name: String): String {
        val value = (obj[name] as? JsonPrimitive)?.contentOrNull.orEmpty()
        return value.takeIf { it.isNotBlank() } ?: throw LoginFailure(LoginProblem.INVALID)
    }

    /**
     * Reads DisplayClaims.xui[0].uhs; any missing key, wrong type or empty array becomes INVALID.
     */
    private fun userHash(data: JsonObject): String = try {
        val claim = data.getValue("DisplayClaims").jsonObject
            .getValue("xui").jsonArray.first().jsonObject
        required(claim, "uhs")
    } catch (_: Exception) {
        throw LoginFailure(LoginProblem.INVALID)
    }
}
