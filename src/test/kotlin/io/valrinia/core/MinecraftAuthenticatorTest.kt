package io.valrinia.core

import io.valrinia.stubs.StandInAuthServices
import io.valrinia.stubs.StandInAuthServices.Problem
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.JsonObject

class MinecraftAuthenticatorTest {
    private val id = "0123456789abcdef0123456789abcdef"
    private val now = Instant.parse("2026-12-12T10:00:00Z")

    private fun services(problem: Problem? = null, id: String = this.id, name: String = "Alex", expiresIn: Long = 3600, xstsUserHash: String = "user-hash") =
        StandInAuthServices("token-de-microsoft", id, name, expiresIn = expiresIn, xstsUserHash = xstsUserHash, problem = problem)

    // The stand-in's answers, but for one endpoint that answers with the given status.
    private fun answering(failing: AuthEndpoint, status: Int) = object : AuthTransport {
        override fun exchange(endpoint: AuthEndpoint, body: JsonObject?, bearer: String?) =
            if (endpoint == failing) AuthReply(status, "{}") else services().exchange(endpoint, body, bearer)
    }

    private fun problem(transport: AuthTransport, microsoftToken: String = "token-de-microsoft") =
        assertFailsWith<LoginFailure> { MinecraftAuthenticator(transport).authenticate(microsoftToken, now) }.problem

    @Test
    fun `sign-in gives a session that hands out the access token until it expires`() {
        val session = MinecraftAuthenticator(services()).authenticate("token-de-microsoft", now)
        assertEquals(MinecraftAccount(id, "Alex", now.plusSeconds(3600)), session.account)
        assertEquals("minecraft-access-token", session.token(now.plusSeconds(3599)))
        // At exactly 3600 seconds the token counts as expired; one second earlier it is still
        // handed out.
        assertEquals(LoginProblem.EXPIRED, assertFailsWith<LoginFailure> { session.token(now.plusSeconds(3600)) }.problem)
    }

    @Test
    fun `each refusal of the services maps to its problem`() {
        // A different Microsoft token gets a 401 from the Xbox step, which maps to EXPIRED.
        assertEquals(LoginProblem.EXPIRED, problem(services(), "otro-token"))
        assertEquals(LoginProblem.XBOX_PROFILE, problem(services(Problem.NO_XBOX_PROFILE)))
        assertEquals(LoginProblem.FAMILY, problem(services(Problem.CHILD_ACCOUNT)))
        assertEquals(LoginProblem.APP_REVIEW, problem(services(Problem.APP_NOT_REGISTERED)))
        // A bare 403 from ENTITLEMENTS is FORBIDDEN, while the 403 with an error message from the
        // MINECRAFT step is APP_REVIEW.
        assertEquals(LoginProblem.FORBIDDEN, problem(answering(AuthEndpoint.ENTITLEMENTS, 403)))
        assertEquals(LoginProblem.NO_JAVA, problem(services(Problem.NO_GAME)))
        assertEquals(LoginProblem.NO_PROFILE, problem(services(Problem.NO_PROFILE)))
        assertEquals(LoginProblem.SERVICE, problem(services(Problem.RATE_LIMITED)))
        assertEquals(LoginProblem.SERVICE, problem(answering(AuthEndpoint.PROFILE, 503)))
    }

    @Test
    fun `an answer that does not add up is invalid`() {
        assertEquals(LoginProblem.INVALID, problem(services(xstsUserHash = "otro-usuario")))
        // Lifetimes of 0 and 604,801 seconds are refused; 604,801 is one second over seven days.
        assertEquals(LoginProblem.INVALID, problem(services(expiresIn = 0)))
        assertEquals(LoginProblem.INVALID, problem(services(expiresIn = 604_801)))
        assertEquals(LoginProblem.INVALID, problem(services(id = "0123-no-hex")))
        assertEquals(LoginProblem.INVALID, problem(services(name = "Alex Smith")))
    }

    @Test
    fun `a checkpoint that throws stops the chain before the next call`() {
        val calls = mutableListOf<AuthEndpoint>()
        val recording = object : AuthTransport {
            override fun exchange(endpoint: AuthEndpoint, body: JsonObject?, bearer: String?) =
                services().exchange(endpoint, body, bearer).also { calls += endpoint }
        }
        assertFailsWith<IllegalStateException> {
            // The checkpoint passes while nothing has been called and throws once XBOX has
            // answered. The list below therefore shows that it runs before each call, and that its
            // exception comes out as it is, not as a LoginFailure.
            MinecraftAuthenticator(recording).authenticate("token-de-microsoft", now) { check(calls.isEmpty()) { "Cancelado." } }
        }
        assertEquals(listOf(AuthEndpoint.XBOX), calls)
    }
}
