/*
 * Drives MainActivity end to end under Robolectric against a local BoilerServer, through login,
 * session restore, boiler choice, live telemetry, recipe editing, the journal, paged alarms and
 * setup. Each test starts from a reset Store in fresh(), launches the activity with start()
 * (mostly via logIn), finds widgets by their visible Russian text or by index among text fields,
 * and waits up to ten seconds for text to appear or vanish. Checks read the screen, the shared
 * Store, the "cv" preferences and the server's device JSON. stop() closes the activity, lets
 * pending requests land on the main looper and only then shuts the server.
 */
package ru.melritec.app

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.melritec.app.stubs.BoilerServer

/** Store is one object for the whole sandbox: every test starts from a logged-out, empty one. */
fun resetStore() {
    // Store.clear() alone is not relied on; each field is reset by hand so a value one test
    // leaves, such as busy or a toast, cannot leak into the next, because the object outlives
    // every ActivityScenario.
    Store.clear(); Store.base = ""; Store.userName = ""; Store.settings = emptyMap(); Store.config = emptyMap()
    Store.wsConnected = false; Store.busy = false; Store.toast = null
}

/** The app as a user starts it: MainActivity under Robolectric, against the stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The empty rule launches nothing itself: tests open MainActivity through ActivityScenario,
     * and the rule only finds nodes and waits for Compose.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit builds a new AppTest for each test, so each test gets its own freshly started server,
     * which stop() shuts.
     */
    private val stub = BoilerServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("cv", 0)

    @Before fun fresh() = resetStore()
    /**
     * Requests still running when the screen closes finish, and what they post to the main looper runs, before
     * Robolectric clears that looper for the next test: a message Compose's UI dispatcher lost there would leave it
     * waiting for good, and a later test would never see Compose idle.
     */
    @After fun stop() {
        scenario?.close()
        // Polls every 10 ms until the client reports no running call; a call that never ended
        // would keep the test here.
        while (Api.client.dispatcher.runningCallsCount() > 0) Thread.sleep(10)
        // Gives callbacks of the calls that just ended time to post their results before the
        // looper is drained.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        // The server goes last, so every request still in flight got its answer.
        stub.stop()
    }
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun start() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /**
     * On the login screen index 0 is the server URL, 1 the login and 2 the password; in a dialog
     * index 0 is its first field.
     */
    private fun fields() = rule.onAllNodes(hasSetTextAction())
    /**
     * waitUntil fails the test if the condition is still false after 10 000 ms.
     */
    private fun see(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * nextStartedService takes the intent off the shadow's queue, so a second call in the same
     * test would see the next start, not this one.
     */
    private fun linkStarted() = shadowOf(app).nextStartedService?.component?.className == LinkService::class.java.name
    /**
     * Locked on stub because the server's own thread also reads and changes its devices.
     */
    private fun device(id: String) = synchronized(stub) { stub.devices.getValue(id) }

    /**
     * By default logs in with the right password and waits for "обновить"; a wrong password passes
     * the error text to wait for instead.
     */
    private fun logIn(pass: String = "syr123", expect: String = "обновить") {
        start()
        // Replacement drops whatever the URL field already holds, while the other two fields
        // receive appended input.
        fields()[0].performTextReplacement(stub.url)
        fields()[1].performTextInput("operator@cheese.test")
        fields()[2].performTextInput(pass)
        rule.onNodeWithText("Войти").performClick()
        see(expect)
    }

    @Test fun startsOnLoginWithoutSessionAndNeedsEveryField() {
        start().onActivity {
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        val button = rule.onNodeWithText("Войти")
        button.assertIsNotEnabled()
        fields()[1].performTextInput("operator@cheese.test")
        fields()[2].performTextInput("x")
        button.assertIsEnabled()
        // A URL of only a space disables the button again, so blank text counts as empty.
        fields()[0].performTextReplacement(" ")
        button.assertIsNotEnabled()
        assertFalse(linkStarted())
    }

    @Test fun restoresSavedSession() {
        // Logs in through Api to get a real token, writes it to the preferences as the app would,
        // then wipes Store so only the preferences can restore the session.
        runBlocking { Api.login(stub.url, "operator@cheese.test", "syr123") }
        prefs.edit().putString("base", Store.base).putString("token", Store.token).putString("user", Store.userName).apply()
        resetStore()
        start()
        see("Котёл №1")
        assertEquals("Иван Петров", Store.userName)
        assertTrue(linkStarted())
    }

    @Test fun logsInAndSavesSession() {
        logIn(pass = "wrong", expect = "Неверный логин или пароль")
        rule.onNodeWithText("Войти").assertIsEnabled()
        fields()[2].performTextReplacement("syr123")
        rule.onNodeWithText("Войти").performClick()
        see("Котёл №1")
        assertEquals(stub.url, prefs.getString("base", null))
        assertEquals(Store.token, prefs.getString("token", null))
        assertEquals("Иван Петров", prefs.getString("user", null))
        assertTrue(linkStarted())
    }

    @Test fun picksAndReloadsBoiler() {
        logIn()
        see("на связи")
        rule.onNodeWithText("Котёл №1").performClick()
        see("Котлы")
        rule.onNodeWithText("Котёл №2").performClick()
        see("не в сети")
        // Boiler kv-02's recipe and events load asynchronously after the switch, so the test waits
        // for both before checking Store.
        rule.waitUntil(10_000) { Store.recipe.size == 2 && Store.events.firstOrNull()?.text == "Шлюз пропал со связи" }
        assertEquals("kv-02", Store.selected)
        assertEquals(3, Store.cur()!!.vfdError)
        assertEquals(900, Store.settings["maxTProduct"])
        // Renames the device on the server; only a fresh fetch after "обновить" can show "Котёл
        // Б".
        synchronized(stub) { device("kv-02").put("name", "Котёл Б") }
        rule.onNodeWithText("обновить").performClick()
        see("Котёл Б")
    }

    @Test fun liveShowsTelemetryAndChart() {
        logIn()
        see("${fmtT(32.4)} °C")
        see("Выдержка · точка 2 · выдержка 25:25")
        see("мешалка 45 об/мин")
        see("нагрев: вкл"); see("вода: выкл"); see("ключ: вкл")
        see("Крышка открыта")
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("график: 6 точек")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun recipePointIsEditedAndSaved() {
        logIn()
        rule.onNodeWithText("Рецепт").performClick()
        val row2 = "${fmtT(32.5)} °C · выдержка 30 мин"
        see(row2)
        rule.onNodeWithText("${fmtT(30.0)} °C · выдержка 10 мин").performClick()
        see("Точка 1")
        // Typing 99 and then cancelling must leave point 1 unchanged, which the saved targets
        // below confirm with 300.
        fields()[0].performTextReplacement("99")
        rule.onNodeWithText("Отмена").performClick()
        gone("Точка 1")
        rule.onNodeWithText(row2).performClick()
        see("Точка 2")
        // A comma as decimal mark is accepted: "33,5" is stored as 335 tenths, as the saved JSON
        // checks.
        fields()[0].performTextReplacement("33,5")
        fields()[1].performTextReplacement("35")
        rule.onNodeWithText("Сохранить").performClick()
        see("Команда 20 выполнена")
        see("${fmtT(33.5)} °C · выдержка 35 мин")
        val saved = device("kv-01").getJSONArray("recipe")
        assertEquals(listOf(300, 335), (0..1).map { saved.getJSONObject(it).getInt("target") })
        assertEquals(35, saved.getJSONObject(1).getInt("holdMin"))
    }

    @Test fun journalOpensBatchWithChart() {
        logIn()
        rule.onNodeWithText("Журнал").performClick()
        see("завершена"); see("идёт")
        rule.onNodeWithText("прервана").performClick()
        see("максимальная температура ${fmtT(28.7)} °C")
        rule.onNodeWithText("аварий: 2").assertExists()
        rule.onNode(hasContentDescription("график: 2 точек")).assertExists()
        rule.onNodeWithText("Закрыть").performClick()
        gone("аварий: 2")
    }

    @Test fun eventsLoadOlderPages() {
        // 160 alarms are queued before login, so the first page starts with "Авария 159" and older
        // ones need "Загрузить ещё".
        repeat(160) { stub.push("""{"type":"event","deviceId":"kv-01","data":{"kind":"alarm","code":"t","text":"Авария $it"}}""") }
        logIn()
        rule.onNodeWithText("Тревоги").performClick()
        see("Авария 159")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Загрузить ещё"))
        rule.onNodeWithText("Загрузить ещё").performClick()
        gone("Загрузить ещё")
        // 160 pushed alarms plus the server's own events make 165; once the last page arrives the
        // cursor is null and the button disappears.
        assertEquals(165, Store.events.size)
        val ids = Store.events.map { it.id }
        // Merged pages must stay newest first, ids strictly in descending order.
        assertEquals(ids.sortedDescending(), ids)
        assertEquals("Котёл на связи", Store.events.last().text)
        assertNull(Store.eventsCursor)
    }

    @Test fun setupSavesLimitsRunsCommandAndLogsOut() {
        logIn()
        rule.onNodeWithText("Связь").performClick()
        see("продукт до ${fmtT(95.0)} °C · рубашка до ${fmtT(110.0)} °C")
        rule.onNodeWithText("Изменить").performClick()
        fields()[0].performTextReplacement("96,5")
        rule.onNodeWithText("Сохранить").performClick()
        see("Команда 21 выполнена")
        see("продукт до ${fmtT(96.5)} °C · рубашка до ${fmtT(110.0)} °C")
        // 96,5 degrees arrives at the server as 965 tenths.
        assertEquals(965, device("kv-01").getJSONObject("settings").getInt("maxTProduct"))
        rule.onNodeWithText("Запуск").performClick()
        see("Команда 8 выполнена")
        rule.onNodeWithText("Выйти").performClick()
        see("Войти")
        // Logging out must empty the saved preferences, the token and the device list.
        assertTrue(prefs.all.isEmpty())
        assertEquals("", Store.token)
        assertTrue(Store.devices.isEmpty())
    }
}
