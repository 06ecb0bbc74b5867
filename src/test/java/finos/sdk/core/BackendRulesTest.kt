/*
 * Checks end to end, under Robolectric, how a C06 start reports backend answers and carries the
 * session token to later requests. Events and errors from the host callbacks are collected in
 * lists. Each test either uses TestHost's backend or serves fixed answers from a loopback
 * HttpServer, then points the SDK's base URL at it. Tests wait with idleUntil before asserting on
 * the collected callbacks and recorded headers, and tearDown stops any server and resets TestHost.
 */
package finos.sdk.core

import com.sun.net.httpserver.HttpServer
import finos.sdk.core.define.EKYCErrorEvent
import finos.sdk.core.define.EKYCErrorResult
import finos.sdk.core.define.EKYCEvent
import finos.sdk.core.model.sdk.config.AppKeyConfig
import finos.sdk.core.model.sdk.config.C06Config
import finos.sdk.core.model.sdk.config.EKYCConfigSDK
import finos.sdk.ekyc.FinOSeKYC
import finos.sdk.testing.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

/** How the backend's answers and the session reach the host, through the C06 job. */
@RunWith(RobolectricTestRunner::class)
class BackendRulesTest {

    private val events = mutableListOf<EKYCEvent>()
    private val errors = mutableListOf<Pair<EKYCErrorEvent, EKYCErrorResult>>()
    /**
     * Set only by serve; it stays null in the test that uses TestHost's backend, so tearDown then
     * has no server to stop.
     */
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        server?.stop(0)
        TestHost.reset()
    }

    /**
     * The app key is key-1, which the header test expects back as X-App-Key.
     */
    private fun startC06(idCard: String) = FinOSeKYC.startEkyc(
        EKYCConfigSDK(appKey = AppKeyConfig("key-1"), c06Config = C06Config("c29k", idCard, "Hà Nội")),
        { event, _ -> events += event },
        { event, result -> errors += event to result },
    )

    /** A loopback server answering each path with a fixed (status, body); it records the requests' headers. */
    private fun serve(answers: Map<String, Pair<Int, String>>): MutableList<Pair<String, Map<String, String?>>> {
        // Synchronized because the handler runs on the server's thread while the test thread reads
        // the list.
        val seen = java.util.Collections.synchronizedList(mutableListOf<Pair<String, Map<String, String?>>>())
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                val names = listOf("Authorization", "X-App-Key", "X-Transaction-Id")
                // Every request is recorded before it is answered, so paths with no answer still
                // appear in the list.
                seen += path to names.associateWith { exchange.requestHeaders.getFirst(it) }
                val (status, body) = answers[path] ?: (404 to "{}")
                val bytes = body.toByteArray()
                // The byte count, not the character count, is sent as the length, because the two
                // differ for non-ASCII bodies.
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        TestHost.initSdk(null)
        // Points the SDK at the loopback server on its chosen port, after initSdk(null) has run.
        GlobalContext.get().setProperty("finos.ekyc.baseUrl", "http://127.0.0.1:${server!!.address.port}/")
        return seen
    }

    @Test
    fun errorAnswerReachesHostWithCodeStatusAndBody() {
        val backend = TestHost.startBackend()
        try {
            TestHost.initSdk(backend)
            // An empty id card leads to the 400 INVALID_ID_CARD answer asserted below.
            startC06(idCard = "")
            // idleUntil's result is asserted, so a timeout fails the test instead of passing with
            // empty lists.
            assertTrue(TestHost.idleUntil { errors.isNotEmpty() })
        } finally {
            // Stopped in finally, so a failed wait does not leave the backend running.
            backend.stop()
        }
        // single also fails unless exactly one error was reported.
        val (event, result) = errors.single()
        assertEquals(EKYCErrorEvent.C06_ERROR, event)
        assertEquals("INVALID_ID_CARD", result.code)
        assertEquals("idCard is missing", result.message)
        assertEquals(400, result.statusCode)
        // The body is passed as the assertion message, so a mismatch prints it.
        assertTrue(result.responseBody, result.responseBody!!.contains("INVALID_ID_CARD"))
    }

    @Test
    fun sessionTokenFromSdkInitIsSentWithLaterRequests() {
        // setTransactionId returns the id that X-Transaction-Id must carry below.
        val transactionId = FinOSeKYC.setTransactionId("tx-host-1")
        val seen = serve(mapOf(
            "/sdk/init" to (200 to """{"data":{"sessionToken":"tok-1","expiresIn":900}}"""),
            "/sdk/c06/check" to (200 to """{"status":"success","code":"00","message":"OK","result":{"verified":true}}"""),
        ))

        startC06(idCard = "079090001234")

        // An error also ends the wait early, so it then fails on the next assertion.
        assertTrue(TestHost.idleUntil { events.size == 2 || errors.isNotEmpty() })
        assertEquals(emptyList<Any>(), errors)
        assertEquals(listOf(EKYCEvent.SDK_START_SUCCESS, EKYCEvent.C06_SUCCESS), events)
        // Only the first two recorded requests are destructured, from a copy of the synchronized
        // list.
        val (init, check) = seen.toList()
        assertEquals("/sdk/init", init.first)
        // sdk/init itself goes out without a bearer token.
        assertNull(init.second["Authorization"])
        assertEquals("/sdk/c06/check", check.first)
        // The sessionToken from the init answer returns as a Bearer header on the check.
        assertEquals("Bearer tok-1", check.second["Authorization"])
        assertEquals("key-1", check.second["X-App-Key"])
        assertEquals(transactionId, check.second["X-Transaction-Id"])
    }

    @Test
    fun refusedSdkInitEndsStartWithStatusAndBody() {
        // Only sdk/init is answered, with 401; any other path would get 404.
        val seen = serve(mapOf("/sdk/init" to (401 to """{"code":"INVALID_APP_KEY","message":"Unknown app key"}""")))

        startC06(idCard = "079090001234")

        assertTrue(TestHost.idleUntil { errors.isNotEmpty() })
        val (event, result) = errors.single()
        // Compared as one pair, so the event and the result are checked together.
        assertEquals(EKYCErrorEvent.SDK_START_ERROR to EKYCErrorResult.SDK_START_ERROR, event to result)
        assertEquals(401, result.statusCode)
        assertTrue(result.responseBody, result.responseBody!!.contains("INVALID_APP_KEY"))
        // A refused init sends no SDK_START_SUCCESS event.
        assertTrue(events.isEmpty())
        // No request follows the refused init, so the C06 check is never sent.
        assertEquals(listOf("/sdk/init"), seen.map { it.first })
    }
}
