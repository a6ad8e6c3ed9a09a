/*
 * Stand-in for the boiler server that the app talks to (Api.kt, LinkService.kt): the real one
 * commands boilers and can't be had here. It holds accounts and boilers in memory, seeded from
 * stubs/seed.json, listens on 127.0.0.1 only and serves just the calls the app makes, over
 * mockwebserver3. Alone (prints its URL and logins; each JSON line typed goes to every WebSocket):
 *   mvn -q test-compile && mvn -q exec:java -Dexec.classpathScope=test \
 *     -Dexec.mainClass=ru.melritec.app.stubs.BoilerServerKt -Dexec.arguments=8080
 * (two runs: the build's resource step would take the standard input)
 */
package ru.melritec.app.stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

class BoilerServer(seed: JSONObject = JSONObject(File("stubs/seed.json").readText())) : Dispatcher() {
    private val started = System.currentTimeMillis()
    private val accounts = seed.getJSONArray("accounts").objects()
    /** Boilers by id; seed times ("ago", in minutes) become epoch ms (t) and ISO strings. */
    val devices = seed.getJSONArray("devices").objects().associateBy { it.getString("id") }
    private val tokens = HashMap<String, JSONObject>()
    private val sockets = HashSet<WebSocket>()
    private var nextEventId = 1L
    private var server: MockWebServer? = null

    init {
        for (d in devices.values) {
            d.getJSONArray("history").objects().forEach { it.put("t", at(it.remove("ago") as Int)) }
            d.getJSONArray("events").objects().forEach { it.put("id", nextEventId++).put("ts", iso(at(it.remove("ago") as Int))) }
            for (b in d.getJSONArray("batches").objects()) {
                b.put("started_at", iso(at(b.remove("startedAgo") as Int)))
                b.put("finished_at", (b.remove("finishedAgo") as? Int)?.let { iso(at(it)) } ?: JSONObject.NULL)
                b.getJSONArray("points").objects().forEach { it.put("t", at(it.remove("ago") as Int)) }
            }
        }
    }

    val url: String get() = "http://127.0.0.1:${server!!.port}"
    val logins: List<String> get() = accounts.map { "${it.getString("email")} / ${it.getString("password")}" }

    /** Listens on 127.0.0.1:port (0: any free port); after stop() it can start again, state kept. */
    fun start(port: Int = 0): BoilerServer {
        server = MockWebServer().also { it.dispatcher = this; it.start(InetAddress.getByName("127.0.0.1"), port) }
        return this
    }

    fun stop() {
        // Closing the server drops the open WebSockets too, as a server that goes away does.
        synchronized(this) { sockets.clear() }
        server?.close()
    }

    /** Closes every open WebSocket normally (1001, going away); the server itself stays up. */
    fun closeSockets() = synchronized(this) { sockets.toList().forEach { it.close(1001, "going away") } }

    /** Sends a message to every open WebSocket; an "event" is also logged for its boiler first. */
    fun push(line: String) = synchronized(this) {
        val m = JSONObject(line)
        if (m.optString("type") == "event") devices[m.optString("deviceId")]?.let { d ->
            val e = m.getJSONObject("data").put("id", nextEventId++)
            if (!e.has("ts")) e.put("ts", iso(System.currentTimeMillis()))
            d.getJSONArray("events").put(e)
        }
        sockets.forEach { it.send(m.toString()) }
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.url
        val path = url.pathSegments
        val body = request.body?.utf8()?.takeIf { it.isNotEmpty() }?.let(::JSONObject) ?: JSONObject()
        if (request.method == "POST" && path == listOf("api", "login")) {
            val acc = accounts.firstOrNull { it.getString("email") == body.optString("email") && it.getString("password") == body.optString("password") }
                ?: return error(401, "Неверный логин или пароль")
            val token = UUID.randomUUID().toString().also { tokens[it] = acc }
            return json(JSONObject().put("token", token).put("user", JSONObject().put("name", acc.getString("name"))))
        }
        if (path == listOf("ws")) {
            val acc = tokens[url.queryParameter("token")] ?: return error(401, "Неверный токен")
            return MockResponse.Builder().webSocketUpgrade(Link(acc)).build()
        }
        val acc = tokens[request.headers["Authorization"]?.removePrefix("Bearer ")] ?: return error(401, "Нужен вход")
        val mine = boilersOf(acc)
        if (path == listOf("api", "devices")) return json(JSONArray(mine.map { brief(it) }))
        if (path.size == 3 && path[1] == "batches") {
            val b = mine.flatMap { it.getJSONArray("batches").objects() }.firstOrNull { it.getLong("id") == path[2].toLongOrNull() }
                ?: return error(404, "Партия не найдена")
            return json(JSONObject().put("batch", batchOnly(b)).put("points", b.getJSONArray("points")))
        }
        val d = mine.firstOrNull { path.size >= 3 && path[1] == "devices" && it.getString("id") == path[2] }
            ?: return error(404, "Котёл не найден")
        return when (path.getOrNull(3)) {
            null -> json(JSONObject().put("tel", d.getJSONObject("tel")).put("cfg", JSONObject()
                .put("recipe", d.getJSONArray("recipe")).put("settings", d.getJSONObject("settings")).put("config", d.getJSONObject("config"))))
            "history" -> {
                val since = System.currentTimeMillis() - (url.queryParameter("hours")?.toLongOrNull() ?: 24) * 3_600_000
                json(JSONArray(d.getJSONArray("history").objects().filter { it.getLong("t") >= since }))
            }
            "events" -> {
                val before = url.queryParameter("before")?.toLongOrNull() ?: Long.MAX_VALUE
                json(JSONArray(d.getJSONArray("events").objects().filter { it.getLong("id") < before }
                    .sortedByDescending { it.getLong("id") }.take(url.queryParameter("limit")?.toIntOrNull() ?: 150)))
            }
            "batches" -> json(JSONArray(d.getJSONArray("batches").objects().map(::batchOnly)))
            "cmd" -> command(d, body)
            else -> error(404, "Нет такого запроса")
        }
    }

    /** 20 replaces recipe point a1, 21 the settings, others are accepted; an offline boiler changes nothing. */
    private fun command(d: JSONObject, c: JSONObject): MockResponse {
        val ok = d.getBoolean("online")
        val code = c.optInt("c")
        if (ok) when (code) {
            20 -> {
                val recipe = d.getJSONArray("recipe")
                val i = recipe.objects().indexOfFirst { it.optInt("n") == c.optInt("a1") }
                recipe.put(if (i >= 0) i else recipe.length(), c.getJSONObject("point"))
            }
            21 -> d.put("settings", c.getJSONObject("settings"))
        }
        val text = if (ok) "Команда $code выполнена" else "Котёл не в сети, команда $code не выполнена"
        val ack = JSONObject().put("type", "ack").put("deviceId", d.getString("id")).put("ok", ok).put("text", text)
        sockets.forEach { it.send(ack.toString()) }
        return json(JSONObject().put("ok", ok).put("text", text))
    }

    private fun boilersOf(acc: JSONObject) = acc.getJSONArray("devices").let { a -> (0 until a.length()).map { devices.getValue(a.getString(it)) } }
    private fun brief(d: JSONObject) = JSONObject(d, arrayOf("id", "name", "online", "plcLink", "myRole", "tel"))

    private inner class Link(private val acc: JSONObject) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@BoilerServer) {
            sockets += webSocket
            for (d in boilersOf(acc)) {
                webSocket.send(JSONObject().put("type", "status").put("deviceId", d.getString("id")).put("online", d.getBoolean("online")).toString())
                webSocket.send(JSONObject().put("type", "tel").put("deviceId", d.getString("id")).put("data", d.getJSONObject("tel")).toString())
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { forget(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
        private fun forget(webSocket: WebSocket) = synchronized(this@BoilerServer) { sockets.remove(webSocket); Unit }
    }

    private fun batchOnly(b: JSONObject) = JSONObject(b, arrayOf("id", "started_at", "finished_at", "finished_ok", "max_tp", "alarms"))
    private fun at(minutesAgo: Int) = started - minutesAgo * 60_000L
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()
    private fun json(o: Any) = MockResponse.Builder().addHeader("Content-Type", "application/json").body(o.toString()).build()
    private fun error(code: Int, text: String) = MockResponse.Builder().code(code).addHeader("Content-Type", "application/json")
        .body(JSONObject().put("error", text).toString()).build()
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun main(args: Array<String>) {
    val stub = BoilerServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Boiler server stand-in on ${stub.url}; logins:")
    stub.logins.forEach { println("  $it") }
    generateSequence(::readLine).forEach { line -> runCatching { stub.push(line) }.onFailure { println("not sent: ${it.message}") } }
    Thread.currentThread().join()
}
