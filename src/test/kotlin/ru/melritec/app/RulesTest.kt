/*
 * Checks the helpers the screens rely on with fixed inputs: scaleBy10, fmtHold and shortTime, the
 * message Api builds from a failed HTTP response served by MockWebServer, and how Api.parseCfg
 * fills Store.
 */
package ru.melritec.app

import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

/** The rules the screens rest on: units, times, the server's error text, the config's parts. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun degreesAndTimesAsEditedAndShown() {
        // A comma decimal and a leading space are accepted, 85,0 → 850 and 96.5 → 965, while text
        // that is not a number gives 0.
        assertEquals(listOf(850, 965, 0), listOf(scaleBy10("85,0"), scaleBy10(" 96.5"), scaleBy10("много")))
        // 125 s is 2 min 5 s; 3725 s is 1 h 2 min 5 s, shown without its seconds.
        assertEquals(listOf("-", "2:05", "1 ч 2 мин"), listOf(fmtHold(0), fmtHold(125), fmtHold(3725)))
        // A string that does not parse as a timestamp comes back unchanged.
        assertEquals(listOf("08:05  17.12", "вчера"), listOf(shortTime("2026-12-17T08:05:00Z"), shortTime("вчера")))
    }

    @Test fun apiErrorsCarryServerTextElseCode() = runBlocking {
        MockWebServer().use { server ->
            server.enqueue(MockResponse.Builder().code(403).body("""{"error":"Нет доступа"}""").build())
            server.enqueue(MockResponse.Builder().code(502).body("<html>Bad gateway</html>").build())
            server.enqueue(MockResponse.Builder().code(404).body("""{"error":""}""").build())
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            Store.base = server.url("/").toString()
            // The three calls take the three queued responses in order.
            val messages = (1..3).map { runCatching { Api.get("/api/devices") }.exceptionOrNull()?.message }
            // The server's "error" text is used when the body is JSON with a non-empty one;
            // otherwise the message is "Ошибка" and the status code.
            assertEquals(listOf("Нет доступа", "Ошибка 502", "Ошибка 404"), messages)
        }
        // A bare host gets https://, and keeps it though the login fails.
        assertFalse(runCatching { Api.login("127.0.0.1:1", "a@b.c", "p") }.isSuccess)
        assertEquals("https://127.0.0.1:1", Store.base)
    }

    @Test fun parseCfgKeepsNumbersAndAbsentParts() {
        Store.config = mapOf("volume" to 300)
        Api.parseCfg(JSONObject("""{"recipe":[{"target":325.7,"name":"x"},{"n":5,"holdMin":3}],
            "settings":{"maxRpm":"fast","maxDt":15}}"""))
        // 325.7 is cut to 325 rather than rounded, the non-numeric "name" is dropped, and the
        // point without "n" gets 1.
        assertEquals(listOf(1 to mapOf("target" to 325), 5 to mapOf("n" to 5, "holdMin" to 3)), Store.recipe.map { it.n to it.f })
        // A non-numeric setting becomes 0.
        assertEquals(mapOf("maxRpm" to 0, "maxDt" to 15), Store.settings)
        // The JSON has no config part, so Store.config keeps its earlier value.
        assertEquals(mapOf("volume" to 300), Store.config)
    }
}
