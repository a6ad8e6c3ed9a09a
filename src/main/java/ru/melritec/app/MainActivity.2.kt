package ru.melritec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

val Brand = Color(0xFF8A4A1B)
val Danger = Color(0xFFB3261E)
val Ok = Color(0xFF1F7A4D)
val Ink = Color(0xFF1F2328)
val Muted = Color(0xFF5B6570)
val Bg = Color(0xFFF7F6F3)

val Scheme = lightColorScheme(
    primary = Brand, onPrimary = Color.White,
    secondary = Brand,
    surface = Color.White, onSurface = Ink,
    background = Bg, onBackground = Ink,
    error = Danger,
)

@Composable
fun Root(onSaveSession: () -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    // An empty token is the only check for showing the login screen. Any non-empty token goes
    // straight to the main screen.
    if (Store.token.isEmpty()) {
        // The session is saved before the link service starts.
        LoginScreen(onLoggedIn = {
            onSaveSession()
            LinkService.start(ctx)
        })
    } else {
        MainScaffold(onLogout = onLogout)
    }
}

// =================================== ВХОД ===================================

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    // The stored server is prefilled. A placeholder host is used only when none is stored.
    var base by remember { mutableStateOf(if (Store.base.isEmpty()) "server.example" else Store.base) }
    var email by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().background(Bg).padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Сыроварня", color = Brand, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("удалённое управление котлом", color = Muted, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))

        OutlinedTextField(base, { base = it }, label = { Text("Сервер") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            email, { email = it }, label = { Text("Логин — email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            pass, { pass = it }, label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        if (err != null) { Spacer(Modifier.height(12.dp)); Text(err!!, color = Danger) }
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = {
                err = null; Store.busy = true
                scope.launch {
                    try {
                        Api.login(base, email, pass)
                        onLoggedIn()
                    } catch (e: Exception) {
                        // A failure shows the exception text, or a fixed message when it has none.
                        err = e.message ?: "не вышло войти"
                    } finally { Store.busy = false }
                }
            },
            enabled = !Store.busy && base.isNotBlank() && email.isNotBlank() && pass.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            if (Store.busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Войти")
        }
    }
}

// =========================== ОБОЛОЧКА (после входа) ===========================

@Composable
fun MainScaffold(onLogout: () -> Unit) {
    var tab by remember { mutableStateOf(Tab.LIVE) }
    var pickDevice by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    // Loaded once when this screen enters composition. Errors are dropped and the list keeps what
    // it had.
    LaunchedEffect(Unit) {  // сразу тяну список котлов
        try { Api.loadDevices() } catch (e: Exception) {}
    }
    // подгружаю данные котла и события при переключении котла
    LaunchedEffect(Store.selected) {
        // With no boiler selected there is nothing to load. The body then shows the placeholder
        // instead of any tab.
        val id = Store.selected ?: return@LaunchedEffect
        try { Api.loadDevice(id) } catch (e: Exception) {}
        // Events are cleared before the request, so if it fails the list stays empty rather than
        // showing the previous boiler's events.
        try { Store.events.clear(); Store.events += Api.events(id) } catch (e: Exception) {}
    }
    // A new toast restarts this effect and cancels the snackbar still on screen. The toast is
    // reset to null only after the snackbar closes, and the null value restarts the effect with
    // nothing to show.
    LaunchedEffect(Store.toast) {
        Store.toast?.let { snack.showSnackbar(it); Store.toast = null }
    }

    // Null when nothing is selected or the selected id is not in the loaded list. The title then
    // asks the user to pick a boiler.
    val dev = Store.devices.firstOrNull { it.id == Store.selected }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // кнопка с именем котла — переключатель
                        TextButton(onClick = { pickDevice = true }) {
                            Text(dev?.name ?: "выбери котёл", color = Ink)
                            Text(" ▾", color = Muted)
                        }
                        // The weight pushes the online status to the far end of the title row.
                        Spacer(Modifier.weight(1f))
                        dev?.let {
                            Box(
                                Modifier.size(10.dp).clip(CircleShape)
                                    .background(if (it.online) Ok else Muted)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(if (it.online) "на связи" else "не в сети", color = Muted, fontSize = 12.sp)
                        }
                    }
                },
                actions = {
                    Text("обновить", color = Brand, modifier = Modifier
                        .clickable { scope.launch { runCatching { Api.loadDevices() }; Store.selected?.let { runCatching { Api.loadDevice(it); Api.events(it).also { e -> Store.events.clear(); Store.events += e } } } } }
                        .padding(12.dp))
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                // Bar order follows the declaration order of Tab. Both `when` expressions below
                // must cover every entry, so a new tab fails to compile until it gets an icon and
                // a label.
                Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = {
                            Text(when (t) {
                                Tab.LIVE -> "◉"; Tab.RECIPE -> "▤"; Tab.JOURNAL -> "≡"; Tab.EVENTS -> "!"; Tab.SETUP -> "⚙"
                            }, fontSize = 18.sp)
                        },
                        label = {
                            Text(when (t) {
                                Tab.LIVE -> "Плита"; Tab.RECIPE -> "Рецепт"; Tab.JOURNAL -> "Журнал"; Tab.EVENTS -> "Тревоги"; Tab.SETUP -> "Связь"
                            }, fontSize = 11.sp)
                        },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize().background(Bg)) {
            if (Store.selected == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("К вашей учётной записи не привязан ни один котёл.",
                        color = Muted, modifier = Modifier.padding(32.dp))
                }
            } else when (tab) {
                Tab.LIVE -> LiveScreen()
                Tab.RECIPE -> RecipeScreen()
                Tab.JOURNAL -> JournalScreen()
                Tab.EVENTS -> EventsScreen()
                Tab.SETUP -> SetupScreen(onLogout = onLogout)
            }
        }

        if (pickDevice) {
            AlertDialog(
                onDismissRequest = { pickDevice = false },
                confirmButton = { TextButton(onClick = { pickDevice = false }) { Text("Закрыть") } },
                title = { Text("Котлы") },
                text = {
                    Column {
                        Store.devices.forEach { d ->
                            Row(Modifier.fillMaxWidth().clickable { Store.selected = d.id; pickDevice = false }.padding(vertical = 10.dp)) {
                                Box(Modifier.size(10.dp).clip(CircleShape).background(if (d.online) Ok else Muted).align(Alignment.CenterVertically))
                                Spacer(Modifier.width(10.dp))
                                Text(d.name, color = Ink)
                                Spacer(Modifier.weight(1f))
                                if (d.id == Store.selected) Text("✓", color = Brand, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                },
            )
        }
    }
}
