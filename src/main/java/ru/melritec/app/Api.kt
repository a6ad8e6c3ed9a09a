/*
 * Talks to a JSON HTTP backend through OkHttp and writes parsed results into Store. Every request
 * goes through req, which builds the URL from Store.base and adds a bearer header from
 * Store.token, and then through call, which runs it on the IO dispatcher and throws ApiError for
 * any non-success status. login has to run first, because it sets the Store.base and Store.token
 * that later requests read. The loaders either fill Store (devices, telemetry, recipe, settings,
 * config) or return lists built from JSON arrays to the caller.
 */
package ru.melritec.app

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент бэкенда. Авторизация — Bearer-токен, выданный /api/login.
 */
object Api {

    /**
     * Holds the server's "error" text, or a fallback message with the HTTP status code.
     */
    class ApiError(message: String) : Exception(message)

    /**
     * Sent as the limit parameter on every events request.
     */
    const val EVENTS_PAGE = 150

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        // PING-фрейм каждые 20с держит простаивающее соединение живым.
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private fun url(path: String) = Store.base.trimEnd('/') + path

    private fun req(path: String): Request.Builder {
        val b = Request.Builder().url(url(path))
        // An empty token adds no header. A token left from an earlier session is still sent,
        // including on the login request itself.
        if (Store.token.isNotEmpty()) b.header("Authorization", "Bearer ${Store.token}")
        return b
    }

    /**
     * Moves the blocking execute off the caller's thread. The use block closes the response once
     * the body has been read.
     */
    private suspend fun call(r: Request): String = withContext(Dispatchers.IO) {
        client.newCall(r).execute().use { res ->
            val body = res.body?.string() ?: ""
            if (!res.isSuccessful) {
                // A body that is not JSON, or has no "error" key, yields "". In that case a 404
                // produces the message "Ошибка 404".
                val msg = try { JSONObject(body).optString("error", "") } catch (e: Exception) { "" }
                throw ApiError(msg.ifEmpty { "Ошибка ${res.code}" })
            }
            body
        }
    }

    suspend fun get(path: String): String = call(req(path).get().build())

    suspend fun post(path: String, body: JSONObject): String =
        call(req(path).post(body.toString().toRequestBody(JSON)).build())

    /** Вход по логину/паролю — сохраняет токен в Store. */
    suspend fun login(server: String, email: String, pass: String) {
        // A value starting with "http://" or "https://" keeps its scheme. A bare host gets https.
        val base = if (server.startsWith("http://") || server.startsWith("https://")) server else "https://$server"
        // Set before the post so that the request goes to the new server. It stays set even if the
        // login then fails.
        Store.base = base
        val o = JSONObject().put("email", email).put("password", pass)
        val r = JSONObject(post("/api/login", o))
        // getString throws if the reply has no token, leaving the old token in place.
        Store.token = r.getString("token")
        val name = r.getJSONObject("user").optString("name")
        // If the user's name is empty, the email is shown instead.
        Store.userName = if (name.isNotEmpty()) name else email
    }

    /** Список устройств; первичная инициализация телеметрии из поля tel. */
    suspend fun loadDevices() {
        val arr = JSONArray(get("/api/devices"))
        val list = ArrayList<Device>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing myRole defaults to "operator".
            list.add(Device(o.getString("id"), o.optString("name"), o.optBoolean("online"),
                o.optBoolean("plcLink"), o.optString("myRole", "operator")))
            // Telemetry is stored only when a tel object is present. Otherwise any earlier entry
            // for that id is kept.
            o.optJSONObject("tel")?.let { Store.tel[o.getString("id")] = parseTel(it) }
        }
        // The full list is parsed before Store.devices is replaced, so a parse error leaves the
        // old list in place.
        Store.devices.clear(); Store.devices.addAll(list)
        // The first device is picked only when nothing is selected yet. An empty list leaves the
        // selection null.
        if (Store.selected == null) Store.selected = list.firstOrNull()?.id
    }

    /** Полный снимок устройства: телеметрия + конфигурация. */
    suspend fun loadDevice(id: String) {
        val o = JSONObject(get("/api/devices/$id"))
        o.optJSONObject("tel")?.let { Store.tel[id] = parseTel(it) }
        o.optJSONObject("cfg")?.let { parseCfg(it) }
    }

    suspend fun history(id: String, hours: Int): List<Sample> {
        val arr = JSONArray(get("/api/devices/$id/history?hours=$hours"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // "t" is required. Any other missing field becomes 0.
            Sample(o.getLong("t"), o.optInt("tp"), o.optInt("tj"), o.optInt("tgt"), o.optInt("ph"))
        }
    }

    /** Newest first, one page of EVENTS_PAGE; with before, only events older than that id. */
    suspend fun events(id: String, before: Long? = null): List<Ev> {
        // A null before adds no parameter. With before = 900 the query ends
        // "limit=150&before=900".
        val arr = JSONArray(get("/api/devices/$id/events?limit=$EVENTS_PAGE" + (before?.let { "&before=$it" } ?: "")))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Ev(o.getLong("id"), o.optString("ts"), o.optString("kind"), o.optString("code"), o.optString("text"))
        }
    }

    suspend fun batches(id: String): List<Batch> {
        val arr = JSONArray(get("/api/devices/$id/batches"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // isNull is true for both a missing key and JSON null, so an unfinished batch gets
            // Kotlin nulls rather than defaults.
            Batch(o.getLong("id"), o.optString("started_at"),
                if (o.isNull("finished_at")) null else o.optString("finished_at"),
                if (o.isNull("finished_ok")) null else o.optBoolean("finished_ok"),
                o.optInt("max_tp"), o.optInt("alarms"))
        }
    }

    /**
     * Returns the batch together with its sample points. Both "batch" and "points" are required
     * keys.
     */
    suspend fun batch(bid: Long): Pair<Batch, List<Sample>> {
        val o = JSONObject(get("/api/batches/$bid"))
        val b = o.getJSONObject("batch")
        val batch = Batch(b.getLong("id"), b.optString("started_at"),
            if (b.isNull("finished_at")) null else b.optString("finished_at"),
            if (b.isNull("finished_ok")) null else b.optBoolean("finished_ok"),
            b.optInt("max_tp"), b.optInt("alarms"))
        val pa = o.getJSONArray("points")
        val pts = (0 until pa.length()).map { i ->
            val p = pa.getJSONObject(i)
            Sample(p.getLong("t"), p.optInt("tp"), p.optInt("tj"), p.optInt("tgt"), p.optInt("ph"))
        }
        return batch to pts
    }

    /** Команда на контроллер → (ok, текст для пользователя). */
    suspend fun cmd(id: String, code: Int, a1: Int = 0, extra: JSONObject? = null): Pair<Boolean, String> {
        // The caller's extra object is changed in place, and any "c" or "a1" keys it already has
        // are overwritten.
        val o = extra ?: JSONObject(); o.put("c", code); o.put("a1", a1)
        val r = JSONObject(post("/api/devices/$id/cmd", o))
        // A reply without "text" gives "-".
        return r.optBoolean("ok") to r.optString("text", "-")
    }

    fun parseTel(o: JSONObject): Tel {
        // Missing state or outputs become empty objects, so all of their flags read as false.
        val st = o.optJSONObject("state") ?: JSONObject()
        val out = o.optJSONObject("outputs") ?: JSONObject()
        val al = ArrayList<AlarmItem>()
        o.optJSONArray("alarms")?.let { a ->
            for (i in 0 until a.length()) {
                val x = a.getJSONObject(i)
                al.add(AlarmItem(x.optString("key"), x.optString("text"), x.optString("sev")))
            }
        }
        // Missing numbers default to 0 and a missing phaseName to "-".
        return Tel(
            ts = o.optLong("ts"),
            tProduct = o.optDouble("tProduct", 0.0), tJacket = o.optDouble("tJacket", 0.0),
            target = o.optDouble("target", 0.0), dt = o.optDouble("dt", 0.0),
            point = o.optInt("point"), phase = o.optInt("phase"), phaseName = o.optString("phaseName", "-"),
            holdLeft = o.optInt("holdLeft"), stirrer = o.optInt("stirrer"), vfdError = o.optInt("vfdError"),
            plcLink = o.optBoolean("plcLink"), rssi = o.optInt("rssi"), lastResult = o.optInt("lastResult"),
            keyOn = st.optBoolean("keyOn"), recipeRunning = st.optBoolean("recipeRunning"),
            holdRunning = st.optBoolean("holdRunning"), waitWater = st.optBoolean("waitWater"),
            recipeDone = st.optBoolean("recipeDone"), stirrerOn = st.optBoolean("stirrerOn"),
            holdCounting = st.optBoolean("holdCounting"),
            heater = out.optBoolean("heater"), pump = out.optBoolean("pump"), water = out.optBoolean("water"),
            chiller = out.optBoolean("chiller"), siren = out.optBoolean("siren"),
            alarms = al
        )
    }

    fun parseCfg(o: JSONObject) {
        o.optJSONArray("recipe")?.let { ra ->
            val l = ArrayList<Point>()
            for (i in 0 until ra.length()) {
                val p = ra.getJSONObject(i)
                val v = HashMap<String, Int>()
                // Only numeric values are kept, and each is truncated to Int, so 12.7 becomes 12.
                for (k in p.keys()) { val x = p.opt(k); if (x is Number) v[k] = x.toInt() }
                // Without "n", the point number is the 1-based index.
                l.add(Point(p.optInt("n", i + 1), v))
            }
            // The recipe is replaced only when the reply contains a recipe array.
            Store.recipe = l
        }
        o.optJSONObject("settings")?.let { Store.settings = toIntMap(it) }
        o.optJSONObject("config")?.let { Store.config = toIntMap(it) }
    }

    private fun toIntMap(o: JSONObject): Map<String, Int> {
        val m = HashMap<String, Int>()
        // Unlike the recipe parsing, a non-numeric value here is not skipped but stored as 0.
        for (k in o.keys()) m[k] = o.optInt(k)
        return m
    }
}
