/*
 * Runs a foreground service that keeps one WebSocket open to the server at Store.base, passing
 * Store.token in the query string. Incoming JSON messages are dispatched by type to update
 * Store.devices, Store.tel, Store.events and Store.toast, always through posts to the main looper.
 * Some events and failed acks also raise notifications. A persistent notification on the
 * low-importance channel shows the connection state. Failures and closes schedule a reconnect with
 * exponential backoff until onDestroy sets stopped.
 */
package ru.melritec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Держит WebSocket к серверу в фоне — телеметрия, события, ответы на команды.
 * Постоянное уведомление показывает состояние связи; события/аварии
 * приходят отдельными уведомлениями.
 */
class LinkService : Service() {
    companion object {
        const val CH_LINK = "link"
        const val CH_ALARM = "alarm"
        const val NOTIF_ID = 1
        /**
         * A socket is only opened if Store.token is non-empty when onStartCommand runs.
         */
        fun start(ctx: Context) {
            val i = Intent(ctx, LinkService::class.java)
            ctx.startForegroundService(i)
        }
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, LinkService::class.java)) }
    }

    /**
     * Store mutations and reconnect timers run through this main-thread handler, because OkHttp
     * listener callbacks arrive on background threads.
     */
    private val main = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    /**
     * Set only in onDestroy; once it is true, connect and retry return at once, which ends the
     * reconnect loop.
     */
    private var stopped = false
    /**
     * Backoff exponent: reset to 0 on a successful open and capped at 6 by retry.
     */
    private var attempt = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        channels()
        // foreground сразу же — иначе startForegroundService требует startForeground за ~5 с.
        startForeground(NOTIF_ID, linkNotification("Подключаюсь..."))
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. With an empty token
     * the link notification keeps its initial text.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Store.token.isNotEmpty()) connect()
        return START_STICKY
    }

    /**
     * Setting stopped before closing makes the resulting onClosed skip the notification update and
     * the retry. 1000 is the normal-closure code.
     */
    override fun onDestroy() { stopped = true; ws?.close(1000, null); super.onDestroy() }

    // ---- каналы уведомлений ----
    private fun channels() {
        // Re-creating a channel with an existing id does not reset the user's settings for it, so
        // this can run on every onCreate.
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel(CH_LINK, "Связь с котлом", NotificationManager.IMPORTANCE_MIN)
                .apply { setShowBadge(false) }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_ALARM, "Аварии и события", NotificationManager.IMPORTANCE_HIGH)
                .apply { enableVibration(true); setShowBadge(true) }
        )
    }

    private fun openApp(): PendingIntent {
        val i = Intent(this, MainActivity::class.java)
        // Request code 0 with UPDATE_CURRENT means every notification shares this one intent.
        return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun linkNotification(text: String): Notification =
        NotificationCompat.Builder(this, CH_LINK)
            .setContentTitle("Сыроварня")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(openApp())
            .build()

    private fun setLinkText(text: String) {
        // Re-posting under NOTIF_ID replaces the foreground notification's text in place instead
        // of adding another notification.
        getSystemService(NotificationManager::class.java)!!.notify(NOTIF_ID, linkNotification(text))
    }

    private fun alarm(title: String, text: String, high: Boolean) {
        // Non-high alerts go to the min-importance link channel, so they appear quietly. High ones
        // use the vibrating alarm channel.
        val n = NotificationCompat.Builder(this, if (high) CH_ALARM else CH_LINK)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setAutoCancel(true)
            .setPriority(if (high) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(openApp())
            .build()
        // The id is the current time modulo 100000, so separate alerts normally show as distinct
        // notifications. Two alerts whose times differ by a multiple of 100 s share an id, and the
        // later one replaces the earlier.
        getSystemService(NotificationManager::class.java)!!.notify((System.currentTimeMillis() % 100000).toInt(), n)
    }

    // ---- WebSocket с переподключением ----
    private fun connect() {
        // Nothing happens after destruction or without both a server base and a token.
        if (stopped || Store.base.isEmpty() || Store.token.isEmpty()) return
        val url = Store.base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
            .trimEnd('/') + "/ws?token=" + Store.token
        ws = Api.client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Resetting here makes the next outage start again from a 2 s delay.
                attempt = 0
                main.post { Store.wsConnected = true }
                setLinkText("На связи")
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Malformed JSON, or a missing data object that getJSONObject throws on, is
                // swallowed, so one bad message does not tear down the socket.
                try { handle(JSONObject(text)) } catch (e: Exception) {}
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                main.post { Store.wsConnected = false }
                setLinkText("Нет связи с сервером")
                // OkHttp reports either onFailure or onClosed for a socket, so each path schedules
                // its own retry.
                retry()
            }
            // The server's close is answered, so onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                main.post { Store.wsConnected = false }
                if (!stopped) setLinkText("Нет связи с сервером")
                retry()
            }
        })
    }

    private fun retry() {
        if (stopped) return
        // Worked example: attempts 1 to 6 give 2, 4, 8, 16, 32 and 64 s. The last is clamped to 60
        // s, so the delay tops out at one minute.
        attempt = (attempt + 1).coerceAtMost(6)
        val delay = (1000L shl attempt).coerceAtMost(60_000L)
        // The delayed connect runs on the main thread, and its stopped check covers a destroy
        // during the wait.
        main.postDelayed({ connect() }, delay)
    }

    private fun handle(o: JSONObject) {
        // A missing type or deviceId reads as an empty string, so a message without a known type
        // matches no branch and is ignored.
        val type = o.optString("type"); val dev = o.optString("deviceId")
        when (type) {
            "status" -> { val online = o.optBoolean("online")
                // Replaces the matching device with a copy because Device is immutable. Unknown
                // ids change nothing.
                main.post { val i = Store.devices.indexOfFirst { it.id == dev }; if (i >= 0) Store.devices[i] = Store.devices[i].copy(online = online) } }
            "tel" -> { val t = Api.parseTel(o.getJSONObject("data")); main.post { Store.tel[dev] = t } }
            "event" -> { val d = o.getJSONObject("data"); val kind = d.optString("kind"); val text = d.optString("text")
                // Read on the socket thread before posting. A fixed label is used when the device
                // is not in the list.
                val devName = Store.devices.firstOrNull { it.id == dev }?.name ?: "Котёл"
                // Newest events go to index 0, and trimming the tail keeps the list at 300 entries
                // at most.
                main.post { Store.events.add(0, Ev(d.optLong("id"), d.optString("ts"), kind, d.optString("code"), text))
                    if (Store.events.size > 300) Store.events.removeAt(Store.events.size - 1) }
                // Уведомления о важных событиях
                when (kind) {
                    "offline" -> alarm(devName, "Шлюз пропал со связи", true)
                    "alarm" -> alarm("АВАРИЯ - $devName", text, true)
                    "phase" -> if (d.optString("code") == "hold_done" || d.optString("code") == "stop")
                        // Only phase events with code hold_done or stop notify, and only at
                        // default priority.
                        alarm(devName, text, false)
                } }
            "ack" -> { val txt = o.optString("text"); val ok = o.optBoolean("ok")
                // Every ack text reaches Store.toast. A failed ack also raises a low-priority
                // notification.
                main.post { Store.toast = txt }
                if (!ok) alarm("Команда не выполнена", txt, false) }
        }
    }
}
