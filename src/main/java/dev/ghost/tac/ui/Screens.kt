/*
 * Compose screens for a four-seat room-based card game. RootScreen picks one screen from
 * AppViewModel state and layers the update and error dialogs on top. StartScreen and RoomScreen
 * turn taps into ClientMessage values sent through vm.enter or vm.send. Screens only render what
 * the view model exposes and never change room or game data directly. Purely visual choices, such
 * as the rules toggle, the typed room code, the chosen variant and the server panel, live in
 * remember state local to each composable. Section gives the start and room screens a shared card
 * layout.
 */
package dev.ghost.tac.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.ghost.tac.engine.ClientMessage
import dev.ghost.tac.engine.RoomInfo
import dev.ghost.tac.engine.Variant

/**
 * Title-to-text pairs that RulesScreen shows one card each, in list order, so reordering or adding
 * a pair changes the rules page directly.
 */
private val rules = listOf(
    "Цель" to "Команда (напарники напротив) заводит все 8 шариков в свои Дома. Кто довёл своих, ходит шариками напарника.",
    "Ход" to "Сыграй одну карту. Кто может ходить — обязан, даже во вред себе. Сбросить можно, только если ходить нечем.",
    "Без прыжков" to "Через шарики перепрыгивать нельзя. Встал ровно на чужой (или свой) — выбил его в Предполье.",
    "1 и 13" to "Выводят шарик на Начальную ячейку или ходят на 1/13. Только что вышедший шарик сразу в Дом не заходит.",
    "4" to "Назад на 4. Хитрость: вышел — отступил на 4 — и почти сразу в Дом.",
    "7" to "Делится на шаги между своими шариками; выбивает всех, через кого проходит. Использовать все 7.",
    "8" to "Ход на 8 или пропуск хода следующего игрока (он сбрасывает карту).",
    "Плут" to "Меняет местами два любых шарика на Круге, если у тебя есть шарик на Круге.",
    "TAC" to "Отменяет предыдущий ход и играет его карту за тебя. Нельзя первой картой после раздачи. Отменяет даже победный ход.",
    "Ангел" to "Выводит шарик следующего игрока или двигает его шарик на 1 или 13.",
    "Дьявол" to "Смотришь карты следующего игрока и ходишь одной из них за него; он пропускает ход.",
    "Воин" to "Твой шарик выбивает ближайший шарик впереди и встаёт на его место.",
    "Шут" to "Все руки уходят соседу справа, и ты кладёшь ещё одну карту."
)

@Composable
fun RootScreen(vm: AppViewModel) {
    // Held with remember, not rememberSaveable, so the rules overlay closes again if the activity
    // is recreated.
    val showRules = remember { mutableStateOf(false) }
    // Copying vm.room and vm.game into local vals lets the null checks in the when smart-cast,
    // which reading a mutable property twice would not allow.
    val room = vm.room
    val game = vm.game
    // Branch order matters: rules win over everything, a started room still waiting for its game
    // falls through to RoomScreen, and no room at all means StartScreen.
    when {
        showRules.value -> RulesScreen(onClose = { showRules.value = false })
        room != null && room.started && game != null ->
            GameScreen(vm, game, room.mySeat ?: 0, onRules = { showRules.value = true })
        room != null -> RoomScreen(vm, room)
        else -> StartScreen(vm)
    }
    // Both dialogs are composed after the chosen screen in every branch, so they overlay the
    // rules, game, room and start screens alike.
    UpdateDialog(vm)
    // The error dialog stays up while vm.error is non-null, and both the outside tap and OK clear
    // it to hide it.
    vm.error?.let { msg ->
        AlertDialog(
            onDismissRequest = { vm.error = null },
            confirmButton = { TextButton(onClick = { vm.error = null }) { Text("OK") } },
            title = { Text("Ошибка") },
            text = { Text(msg) }
        )
    }
}

// Секция = карточка с необязательным заголовком.
@Composable
private fun Section(title: String?, content: @Composable ColumnScope.() -> Unit) {
    // The optional gray title sits above the white card, and the content is stacked with 8dp gaps
    // inside it.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        if (title != null) {
            Text(title, fontSize = 13.sp, color = Color.Gray, modifier = Modifier.padding(bottom = 4.dp, start = 4.dp))
        }
        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                content()
            }
        }
    }
}

@Composable
fun StartScreen(vm: AppViewModel) {
    // The typed code and chosen variant are local until a button sends them. The new-room variant
    // starts at MASTER.
    val code = remember { mutableStateOf("") }
    val variant = remember { mutableStateOf(Variant.MASTER) }
    val showServer = remember { mutableStateOf(false) }
    // A blank name disables both the create and join buttons, so vm.enter is only reached with a
    // name set.
    val hasName = vm.name.isNotBlank()

    Column(
        Modifier.fillMaxSize().background(Palette.backgroundBrush)
            .systemBarsPadding().imePadding().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text("TAC", fontSize = 48.sp, fontWeight = FontWeight.Black, color = Palette.seats[0],
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 24.dp, bottom = 8.dp))

        Section("Как тебя зовут") {
            OutlinedTextField(
                value = vm.name, onValueChange = { vm.updateName(it) },
                label = { Text("Имя") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
        }
        Section("Новая комната") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One radio per Variant entry. Any entry other than MASTER gets the basic label.
                for (v in Variant.entries) {
                    RadioButton(selected = variant.value == v, onClick = { variant.value = v })
                    Text(if (v == Variant.MASTER) "С мастер-картами" else "Базовая версия")
                }
            }
            // The selected variant is only read at tap time, so switching radios sends nothing by
            // itself.
            Button(onClick = { vm.enter(ClientMessage.Create(variant.value)) }, enabled = hasName) {
                Text("Создать комнату")
            }
        }
        Section("Войти к друзьям") {
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it.uppercase().take(4) },
                label = { Text("Код комнаты") }, singleLine = true,
                textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace, fontSize = 20.sp),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                modifier = Modifier.fillMaxWidth()
            )
            // Join needs exactly four characters, so "AB" keeps the button disabled.
            Button(
                onClick = { vm.enter(ClientMessage.Join(code.value)) },
                enabled = hasName && code.value.length == 4
            ) { Text("Войти") }
        }

        // Состояние сервера, проверка обновления и смена адреса сервера (скрыта за переключателем).
        Section(null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The status dot is green when vm.connected is true and orange otherwise.
                Box(Modifier.size(8.dp).background(
                    if (vm.connected) Color(0xFF2E9E44) else Color(0xFFE08A00), CircleShape))
                Spacer(Modifier.width(8.dp))
                // With no connection, the hint depends on the name: a blank name asks for one,
                // otherwise it says connecting happens on room entry.
                Text(
                    if (vm.connected) "Сервер на связи"
                    else if (vm.name.isBlank()) "Введи имя" else "Подключусь, когда войдёшь в комнату",
                    color = Color.Gray
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Toggles the server panel below. Nothing is sent to the view model.
                TextButton(onClick = { showServer.value = !showServer.value }) {
                    Text(if (showServer.value) "Скрыть адрес сервера" else "Адрес сервера",
                        fontSize = 13.sp, color = Color.Gray)
                }
                Spacer(Modifier.weight(1f))
                // manual = true is passed here, unlike any other caller, so the view model can
                // treat this check as user-requested.
                TextButton(onClick = { vm.checkUpdate(manual = true) }) {
                    Text("Обновление", fontSize = 13.sp, color = Color.Gray)
                }
            }
            if (showServer.value) {
                // A blank active URL is shown as a dash, and it may differ from the edited
                // serverUrl until reconnect is pressed.
                Text("Сейчас: ${vm.activeUrl.ifBlank { "—" }}", fontSize = 12.sp, color = Color.Gray)
                // Edits go to vm.updateServer on every keystroke, but the reconnect is a separate
                // explicit button.
                OutlinedTextField(
                    value = vm.serverUrl, onValueChange = { vm.updateServer(it) },
                    label = { Text("Адрес сервера") }, placeholder = { Text("ws://server.example") },
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                OutlinedButton(onClick = { vm.reconnect() }) { Text("Переподключиться") }
            }
        }
    }
}

@Composable
fun RoomScreen(vm: AppViewModel, room: RoomInfo) {
    // Read during composition because LocalContext can't be read inside the onClick lambda.
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().background(Palette.backgroundBrush)
            .systemBarsPadding().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // --- код + кнопка «позвать» ---
        Section(null) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Код комнаты", color = Color.Gray)
                Text(room.code, fontSize = 48.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                Text(if (room.variant == Variant.MASTER) "С мастер-картами" else "Базовая версия", fontSize = 12.sp)
            }
            // Builds a plain-text share intent with the room code and wraps it in a chooser, so
            // the user picks the app.
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Заходи в TAC, код комнаты: ${room.code}")
                context.startActivity(Intent.createChooser(send, "Позвать друзей"))
            }) { Text("Пригласить друзей") }
        }

        // --- места, сгруппированные по командам ---
        for (team in 0..1) {
            // Team t holds seats t and t+2: team 0 gets indices 0 and 2 (shown as places 1 and 3),
            // team 1 gets 1 and 3, matching the host hint below.
            Section(if (team == 0) "Команда тёплых" else "Команда холодных") {
                for (i in listOf(team, team + 2)) SeatRow(vm, room, i)
            }
        }

        // --- старт / выход ---
        Section(null) {
            if (room.isHost) {
                // Start is enabled only when no seat reports isEmpty, so each empty place must get
                // a player or bot first.
                Button(onClick = { vm.send(ClientMessage.Start) }, enabled = room.seats.all { !it.isEmpty }) {
                    Text("Начать партию")
                }
                // The hint's place numbers are one-based, as in SeatRow's labels.
                Text("Напарники сидят друг напротив друга: места 1 и 3, 2 и 4.", fontSize = 12.sp, color = Color.Gray)
            } else {
                Text("Ждём, пока хозяин комнаты начнёт партию", color = Color.Gray)
            }
            // Leave is shown to host and guests alike.
            TextButton(onClick = { vm.send(ClientMessage.Leave) }) { Text("Выйти") }
        }
    }
}

@Composable
private fun SeatRow(vm: AppViewModel, room: RoomInfo, idx: Int) {
    // idx must be a valid index into both room.seats and Palette.seats. RoomScreen only passes 0
    // to 3.
    val s = room.seats[idx]
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(14.dp).background(Palette.seats[idx], CircleShape))
        Spacer(Modifier.width(8.dp))
        Text("Место ${idx + 1} ", color = Color.Gray)
        // A null name marks the seat as free and renders in normal weight. Named seats are bold.
        Text(s.name ?: "свободно", fontWeight = if (s.name != null) FontWeight.Bold else FontWeight.Normal)
        if (room.mySeat == idx) Text(" (ты)", color = Color.Gray)
        // The warning marks a named human seat that is offline. Bots never get it.
        if (!s.isBot && s.name != null && !s.online) Text(" ⚠", color = Color.Red)
        Spacer(Modifier.weight(1f))
        // Sit appears on another empty or bot seat when you have no seat or the game hasn't
        // started. After the start, a seated player sees no Sit, but someone without a seat can
        // still take a bot's place.
        if (room.mySeat != idx && (s.isEmpty || s.isBot) && (room.mySeat == null || !room.started)) {
            TextButton(onClick = { vm.send(ClientMessage.Sit(idx)) }) { Text("Сесть") }
        }
        // Add-bot depends only on host status and an empty seat, not on whether the game has
        // started.
        if (room.isHost && s.isEmpty) TextButton(onClick = { vm.send(ClientMessage.AddBot(idx)) }) { Text("Бот") }
        // Removing a bot is limited to hosts before the start, unlike adding one.
        if (room.isHost && s.isBot && !room.started) TextButton(onClick = { vm.send(ClientMessage.RemoveBot(idx)) }) { Text("Убрать") }
    }
}

@Composable
fun RulesScreen(onClose: () -> Unit) {
    // The Done button only calls onClose. RootScreen resets its flag there, returning to whichever
    // screen state applies.
    Column(Modifier.fillMaxSize().background(Palette.backgroundBrush).systemBarsPadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Правила", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("Готово") }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Each Pair is destructured into title and body for one card.
            items(rules) { (title, text) ->
                Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.padding(12.dp).fillMaxWidth()) {
                        Text(title, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(text, color = Color.Gray)
                    }
                }
            }
        }
    }
}

// Диалог обновления: показывает доступную версию, заметки, прогресс скачивания, кнопка
// «Установить» (или «Позже»). Пока идёт скачивание, «Установить» заблокирован.
@Composable
fun UpdateDialog(vm: AppViewModel) {
    // Both values are read once per composition, so the branches below see a consistent pair.
    val release = vm.update
    val message = vm.updateMessage
    // Without a release, only a plain message dialog can appear, and the early return skips the
    // release dialog entirely.
    if (release == null) {
        // Нет доступного обновления: показываем только сообщение, если оно есть.
        message?.let { msg ->
            AlertDialog(
                onDismissRequest = { vm.dismissUpdate() },
                confirmButton = { TextButton(onClick = { vm.dismissUpdate() }) { Text("OK") } },
                text = { Text(msg) }
            )
        }
        return
    }
    // Null progress means no download is running. Otherwise it is a fraction, e.g. 0.457 shows
    // "45%" because toInt truncates.
    val progress = vm.updateProgress
    AlertDialog(
        onDismissRequest = { if (progress == null) vm.dismissUpdate() },
        title = { Text("Доступна версия ${release.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (release.notes.isNotBlank()) Text(release.notes)
                if (progress != null) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text("Скачиваю… ${(progress * 100).toInt()}%", fontSize = 12.sp, color = Color.Gray)
                }
                // The message shows in red under the notes and progress, so it can appear
                // alongside an active download.
                message?.let { Text(it, fontSize = 13.sp, color = Color(0xFFC62828)) }
            }
        },
        confirmButton = {
            Button(onClick = { vm.installUpdate() }, enabled = progress == null) { Text("Установить") }
        },
        dismissButton = {
            if (progress == null) TextButton(onClick = { vm.dismissUpdate() }) { Text("Позже") }
        }
    )
}
