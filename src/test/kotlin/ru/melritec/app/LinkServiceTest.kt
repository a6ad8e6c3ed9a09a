/*
 * Runs LinkService through Robolectric's ServiceController against a BoilerServer on a fixed free
 * port, after logIn has signed in and loaded the devices directly through Api so the service has a
 * token and boilers to follow. Nothing advances by itself: until drives the paused main looper and
 * its clock by hand while the socket threads deliver messages. Results are read back from Store
 * and from the shadow NotificationManager, where the notification under LinkService.NOTIF_ID shows
 * the link state and the others carry event and command titles.
 */
package ru.melritec.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.melritec.app.stubs.BoilerServer
import java.net.ServerSocket
import java.time.Duration

/** LinkService as the app starts it after login, on the stand-in's WebSocket. */
@RunWith(RobolectricTestRunner::class)
class LinkServiceTest {
    // A port of its own, not 0: only then may the stand-in take it again while the old socket lingers.
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Started once per test instance; reconnectsAfterLossUntilDestroyed stops it and starts it
     * again on this same port so the service's retries can reach it.
     */
    private val stub = BoilerServer().start(port)
    private val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    /**
     * Only built here; each test calls create and startCommand itself, so the foreground
     * notification can be checked between the two.
     */
    private val service = Robolectric.buildService(LinkService::class.java)

    @Before fun logIn() {
        resetStore()
        // loadDevices fills Store.devices with kv-01 and kv-02 before the service starts.
        runBlocking { Api.login(stub.url, "operator@cheese.test", "syr123"); Api.loadDevices() }
    }
    @After fun stop() = stub.stop()

    /** Runs the main looper, its clock too (for the retry delays), until the condition holds. */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        do {
            // Checked before each step, so the wait fails with IllegalStateException after 15 s of
            // real time; as a do-while, the looper runs at least once even when the condition
            // already holds.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass moves the looper's clock 500 ms ahead and runs whatever falls due, then
            // gives the socket threads 20 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(20)
        } while (!what())
    }
    /**
     * null until the service has posted its own notification.
     */
    private fun linkText() = nm.getNotification(LinkService.NOTIF_ID)?.extras?.getString(Notification.EXTRA_TEXT)
    private fun titles() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
    private fun event(dev: String, kind: String, code: String, text: String) =
        stub.push("""{"type":"event","deviceId":"$dev","data":{"kind":"$kind","code":"$code","text":"$text"}}""")

    @Test fun carriesServerMessagesIntoStoreAndNotifications() {
        service.create()
        assertEquals("Подключаюсь...", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        service.startCommand(0, 1)
        // On open the server sends a status and a tel message for each of the account's two
        // boilers, hence tel.size == 2.
        until { Store.wsConnected && Store.tel.size == 2 }
        assertEquals("На связи", linkText())

        stub.push("""{"type":"status","deviceId":"kv-02","online":true}""")
        until { Store.devices.first { it.id == "kv-02" }.online }
        event("kv-01", "alarm", "t_product", "Перегрев продукта"); until { "АВАРИЯ - Котёл №1" in titles() }
        event("kv-02", "offline", "", "Шлюз пропал"); until { "Котёл №2" in titles() }
        event("kv-01", "phase", "hold_done", "Выдержка окончена"); until { "Котёл №1" in titles() }
        event("kv-01", "phase", "hold", "Выдержка точки 2"); event("kv-09", "alarm", "x", "Чужая авария")
        // "АВАРИЯ - Котёл" is a title of its own, different from "АВАРИЯ - Котёл №1", and only the
        // kv-09 alarm can have produced it; that event is also the newest of the five in Store.
        until { "АВАРИЯ - Котёл" in titles() && Store.events.size == 5 }
        assertEquals(listOf("Чужая авария", "Выдержка точки 2", "Выдержка окончена", "Шлюз пропал", "Перегрев продукта"),
            Store.events.map { it.text })

        // kv-02 is offline in the stand-in: the command fails, its ack shows and leaves a notification.
        val (ok, text) = runBlocking { Api.cmd("kv-02", 0x08) }
        assertFalse(ok)
        until { Store.toast == text && "Команда не выполнена" in titles() }
        // Six titles, counting the service's own link notification.
        assertEquals(6, titles().size)
    }

    @Test fun reconnectsAfterLossUntilDestroyed() {
        service.create().startCommand(0, 1)
        until { Store.wsConnected }
        stub.stop()
        until { !Store.wsConnected && linkText() == "Нет связи с сервером" }
        stub.start(port)
        until { Store.wsConnected && linkText() == "На связи" }
        // A normal close from the server is answered, shown and retried as a drop is.
        stub.closeSockets()
        until { !Store.wsConnected && linkText() == "Нет связи с сервером" }
        until { Store.wsConnected && linkText() == "На связи" }

        service.destroy()
        until { !Store.wsConnected }
        // Ten steps of 30 s move the looper five minutes ahead, long enough for any retry still
        // scheduled to have fired.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); Thread.sleep(20) }
        assertFalse(Store.wsConnected)
    }
}
