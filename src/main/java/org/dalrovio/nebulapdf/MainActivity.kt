/*
 * Builds the Compose interface of an English-to-Spanish PDF translator drawn as a desktop with one
 * window, a start menu and a taskbar; `NebulaDesktop` keeps a saveable `Screen` value that picks
 * which screen fills the window. On the translator screen, a PDF chosen with the system picker or
 * handed in through `incoming` is first copied into the cache by `importPdf`. Its path and display
 * name are then passed to `TranslationService.start`. Progress, results and errors come back
 * through the shared `TranslationState.state` flow, which every branch of the screen reads.
 * Finished files are opened or shared through `FileProvider` URIs, and the library screen lists
 * the `translated` folder; one `Settings` instance is shared by the translator and glossary
 * screens.
 */
package org.dalrovio.nebulapdf

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.dalrovio.nebulapdf.core.TermProtector
import org.dalrovio.nebulapdf.ui.Desktop
import org.dalrovio.nebulapdf.ui.Xp
import org.dalrovio.nebulapdf.ui.XpButton
import org.dalrovio.nebulapdf.ui.XpCheckbox
import org.dalrovio.nebulapdf.ui.XpGroup
import org.dalrovio.nebulapdf.ui.XpProgress
import org.dalrovio.nebulapdf.ui.XpStartMenu
import org.dalrovio.nebulapdf.ui.XpTaskbar
import org.dalrovio.nebulapdf.ui.XpWindow
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Copia el PDF a un directorio de entrada que solo contiene este archivo. */
suspend fun importPdf(context: Context, uri: Uri): Picked? = withContext(Dispatchers.IO) {
    // Any failure inside this block makes the function return null instead of throwing: a failed
    // query, a null input stream hitting `!!`, or an I/O error during the copy. The caller only
    // checks for null.
    runCatching {
        val resolver = context.contentResolver
        // Reads the user-visible name from the first row of the provider's display-name column. If
        // the query returns null, has no rows, or the column holds null, the name falls back to
        // `"documento.pdf"`.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: "documento.pdf"
        // `mkdirs()` returns false when the directory already exists, and its result is ignored,
        // so an existing folder is simply reused.
        val dir = File(context.cacheDir, "input").apply { mkdirs() }
        // Clears every earlier import before copying, so the folder holds at most the newest file.
        // Any older `Picked` path that points here stops existing after the next import.
        dir.listFiles()?.forEach { it.delete() }
        // The millisecond timestamp gives each import a new file name, for example
        // `input-1700000000000.pdf`.
        val file = File(dir, "input-${System.currentTimeMillis()}.pdf")
        // Both streams are closed by `use`, even when the copy fails partway.
        resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        Picked(file.absolutePath, name)
    }.getOrNull()
}

private fun uriFor(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

private fun openPdf(context: Context, file: File) {
    // The read-grant flag lets the receiving viewer open the content URI without any storage
    // permission of its own.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uriFor(context, file), "application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // When no app handles `application/pdf` views, a toast is shown instead of letting the
    // exception end the app.
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No hay un lector de PDF instalado", Toast.LENGTH_LONG).show()
    }
}

private fun sharePdf(context: Context, file: File) {
    // The URI goes in `EXTRA_STREAM` with a read grant, so the chosen target can read the file.
    val intent = Intent(Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uriFor(context, file))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Wrapping the intent in a chooser makes the system list the share targets every time, with
    // this title.
    context.startActivity(Intent.createChooser(intent, "Compartir PDF traducido"))
}

/**
 * Serves both web links and `mailto:` links from the about screen.
 */
private fun openLink(context: Context, url: String) {
    // Every exception is swallowed, so a tap with no matching app installed does nothing.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        // sin navegador disponible
    }
}

/**
 * Draws the launcher foreground over a vertical three-colour gradient inside a rounded clip. The
 * size comes entirely from the caller's modifier: 16 dp in window titles, 26 dp in the menu and
 * taskbar, and 56 or 72 dp on the screens.
 */
@Composable
fun AppIcon(modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(22))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF6CB3FF), Color(0xFF2F74E6), Color(0xFF1846B8)),
                ),
            ),
    ) { Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.fillMaxSize()) }
}

/**
 * `incoming` is owned by the caller and is only passed on to `TranslatorScreen`, which consumes a
 * shared PDF and sets the value back to null.
 */
@Composable
fun NebulaDesktop(incoming: MutableState<Picked?>) {
    val context = LocalContext.current
    // `remember` keeps one `Settings` object for the whole composition, so both screens read and
    // write through the same instance.
    val settings = remember { Settings(context) }
    // `rememberSaveable` keeps the current screen across configuration changes. The start menu
    // flag and the clock below are plain `remember` state and are lost.
    var screen by rememberSaveable { mutableStateOf(Screen.Translator) }
    var startOpen by remember { mutableStateOf(false) }
    var clock by remember { mutableStateOf("") }
    // Keyed on `Unit`, this loop starts once and runs until the desktop leaves composition.
    // Because it refreshes every 15 seconds, the taskbar time can trail the real minute by up to
    // 15 seconds.
    LaunchedEffect(Unit) {
        val fmt = SimpleDateFormat("h:mm a", Locale.getDefault())
        while (true) {
            clock = fmt.format(Date())
            delay(15_000)
        }
    }

    Desktop(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            // The weighted box takes all the height the taskbar leaves. This is also what lets the
            // start menu overlay sit above the taskbar instead of covering it.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(10.dp),
                ) {
                    // A close action is passed only on the secondary screens, and it returns to
                    // the translator. On the translator itself, `onClose` is null.
                    XpWindow(
                        screen.title,
                        Modifier.fillMaxWidth(),
                        { AppIcon(Modifier.size(16.dp)) },
                        onClose = if (screen != Screen.Translator) {
                            { screen = Screen.Translator }
                        } else null,
                    ) {
                        when (screen) {
                            // The translator can switch screens through its `navigate` callback,
                            // which it uses to open the glossary. Finishing the glossary always
                            // returns to the translator.
                            Screen.Translator -> TranslatorScreen(settings, incoming) { screen = it }
                            Screen.Library -> LibraryScreen()
                            Screen.Glossary -> GlossaryScreen(settings) { screen = Screen.Translator }
                            Screen.About -> AboutScreen()
                        }
                    }
                }
                // overlay a pantalla completa para cerrar el menú con un toque fuera
                if (startOpen) {
                    // This full-size transparent box is composed before the menu, so the menu
                    // draws on top of it. Any tap outside the menu lands on the box and closes the
                    // menu.
                    Box(Modifier.fillMaxSize().clickable { startOpen = false })
                    // Each menu entry both switches the screen and closes the menu. Leaving out
                    // `startOpen = false` would keep the overlay capturing taps.
                    XpStartMenu(
                        title = "Nebula PDF",
                        icon = { AppIcon(Modifier.size(26.dp)) },
                        modifier = Modifier.align(Alignment.BottomStart),
                        items = listOf(
                            "Traducir un PDF" to { screen = Screen.Translator; startOpen = false },
                            "Mis traducciones" to { screen = Screen.Library; startOpen = false },
                            "Glosario técnico" to { screen = Screen.Glossary; startOpen = false },
                            "Acerca de" to { screen = Screen.About; startOpen = false },
                        ),
                        footer = "ACME LABS · CONTOSO SOFT",
                    )
                }
            }
            // The start button toggles the menu. Tapping the window title shown in the taskbar
            // only closes it.
            XpTaskbar(
                "Inicio",
                onClick = { startOpen = !startOpen },
                clock = clock,
                icon = { AppIcon(Modifier.size(26.dp)) },
            ) {
                Text(
                    screen.title,
                    style = Xp.small,
                    maxLines = 1,
                    modifier = Modifier.clickable { startOpen = false },
                )
            }
        }
    }
}

@Composable
fun TranslatorScreen(
    settings: Settings,
    incoming: MutableState<Picked?>,
    navigate: (Screen) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collects the app-wide job state only while the lifecycle is at least started. Every `when`
    // branch below is chosen from this value.
    val state by TranslationState.state.collectAsStateWithLifecycle()
    // A `Picked` cannot go straight into the saved state, so this saver stores it as a `[path,
    // name]` list. A null becomes an empty list, and any list whose size is not 2 restores to
    // null.
    var picked by rememberSaveable(
        stateSaver = Saver<Picked?, List<String>>(
            save = { if (it != null) listOf(it.path, it.name) else emptyList() },
            restore = { list -> if (list.size == 2) Picked(list[0], list[1]) else null },
        ),
    ) { mutableStateOf<Picked?>(null) }
    // These local states mirror the settings so the checkboxes recompose. Each toggle writes both
    // the local state and `settings`, and the values are not passed to `TranslationService.start`
    // here.
    var keepTerms by remember { mutableStateOf(settings.keepTechnicalTerms) }
    var useOcr by remember { mutableStateOf(settings.useOcr) }
    // Stays true while `importPdf` copies a file, which disables selecting and translating during
    // the copy.
    var loading by remember { mutableStateOf(false) }

    // un PDF compartido desde otra app se convierte en el documento seleccionado
    LaunchedEffect(incoming.value) {
        // The effect is keyed on `incoming.value`, and setting it back to null lets the same PDF
        // be handed in again later as a new key. Resetting `TranslationState` drops any result
        // from the previous document.
        incoming.value?.let {
            picked = it
            TranslationState.reset()
            incoming.value = null
        }
    }

    // avanza la animación del indicador de ocupado
    var tick by remember { mutableLongStateOf(0L) }
    // The effect restarts whenever `running` flips. The loop checks the value captured at launch,
    // so it is stopped by cancellation when the job leaves `Running`. At 140 ms per step, `tick`
    // rises about seven times a second.
    val running = state is JobState.Running
    LaunchedEffect(running) {
        while (running) {
            tick++
            delay(140)
        }
    }

    // A dismissed picker returns a null URI and changes nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The copy runs in the composition's coroutine scope. `importPdf` does the file work on
        // the IO dispatcher, while `picked`, the job reset and the toast are handled back on the
        // main thread.
        scope.launch {
            loading = true
            val result = importPdf(context, uri)
            loading = false
            if (result != null) {
                picked = result
                TranslationState.reset()
            } else {
                Toast.makeText(context, "No se pudo leer el PDF", Toast.LENGTH_LONG).show()
            }
        }
    }
    // The callback is empty: the answer is not used, and translation starts whatever the user
    // decides.
    val askNotifications =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val exporter =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { dest ->
            val result = TranslationState.state.value
            if (dest != null && result is JobState.Done) {
                scope.launch {
                    runCatching {
                        withContext(Dispatchers.IO) {
                            // A null output stream throws at `!!` and is reported through
                            // `onFailure`, just like an I/O error during the copy.
                            context.contentResolver.openOutputStream(dest)!!
                                .use { out -> result.output.inputStream().use { it.copyTo(out) } }
                        }
                        Toast.makeText(context, "PDF guardado donde elegiste", Toast.LENGTH_SHORT).show()
                    }.onFailure {
                        Toast.makeText(context, "No se pudo guardar el archivo", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

    Row(verticalAlignment = Alignment.CenterVertically) {
        AppIcon(Modifier.size(56.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                "Traductor de PDF",
                style = Xp.body.copy(fontWeight = FontWeight.Bold, fontSize = 18.sp),
            )
            Text("Inglés → Español, conservando el diseño original", style = Xp.small)
        }
    }

    XpGroup("1. Documento en inglés") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(picked?.name ?: "Ningún documento seleccionado")
            Spacer(Modifier.width(12.dp))
            // Disabled while a file is being imported or a translation is running, so the picked
            // document cannot change under an active job.
            XpButton(
                "Seleccionar…",
                enabled = !loading && state !is JobState.Running,
                onClick = { picker.launch(arrayOf("application/pdf")) },
            )
        }
    }

    XpGroup("2. Opciones") {
        XpCheckbox(
            checked = keepTerms,
            onChange = {
                keepTerms = it
                settings.keepTechnicalTerms = it
            },
            label = "Conservar términos técnicos en inglés",
        )
        XpCheckbox(
            checked = useOcr,
            onChange = {
                useOcr = it
                settings.useOcr = it
            },
            label = "Reconocer texto en páginas escaneadas (OCR)",
        )
        Text(
            "Editar glosario técnico…",
            style = Xp.body.copy(
                color = Xp.link,
                textDecoration = TextDecoration.Underline,
            ),
            modifier = Modifier.clickable { navigate(Screen.Glossary) },
        )
    }

    XpGroup("3. Traducción") {
        // `job` is a smart-cast copy of `state`, so each branch can read the fields of its own
        // `JobState` subtype.
        when (val job = state) {
            is JobState.Running -> {
                Text(job.fileName, style = Xp.body.copy(fontWeight = FontWeight.Bold), maxLines = 1)
                // Progress is page divided by total, so page 3 of 12 gives 0.25. While `total` is
                // 0 or less, null is passed instead of dividing by zero.
                XpProgress(
                    progress = if (job.total > 0) job.page.toFloat() / job.total else null,
                    frame = tick,
                )
                Text(job.message, style = Xp.small)
                Text(
                    "Puedes salir de la app: la traducción sigue en segundo plano.",
                    style = Xp.small.copy(color = Color(0xFF555555)),
                )
                // Cancellation goes through the service. This screen only leaves the `Running`
                // branch once `TranslationState` reports a new state.
                XpButton("Cancelar", onClick = { TranslationService.cancel(context) })
            }
            is JobState.Done -> {
                Text(
                    "¡Traducción terminada!",
                    style = Xp.body.copy(color = Color(0xFF1E7B1E), fontWeight = FontWeight.Bold),
                )
                // The OCR count is added only when at least one page was recognized. For example,
                // 12 pages, 340 translated and 55 kept gives `12 páginas · 340 bloques traducidos
                // · 55 conservados (…)`.
                val s = job.summary
                Text(
                    "${s.pages} páginas · ${s.translatedBlocks} bloques traducidos · " +
                        "${s.keptBlocks} conservados (código, términos, números)" +
                        if (s.ocrPages > 0) " · ${s.ocrPages} páginas con OCR" else "",
                    style = Xp.small,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    XpButton("Abrir", primary = true) { openPdf(context, job.output) }
                    // The output's file name is offered as the suggested name in the system save
                    // dialog.
                    XpButton("Guardar como…") { exporter.launch(job.output.name) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    XpButton("Compartir") { sharePdf(context, job.output) }
                    XpButton("Traducir otro") {
                        // Clearing `picked` together with the reset returns the group to `Idle`
                        // with the Translate button disabled.
                        picked = null
                        TranslationState.reset()
                    }
                }
            }
            is JobState.Failed -> {
                Text(job.message, style = Xp.body.copy(color = Color(0xFFB00020)))
                // A retry restarts from the imported copy. Because that copy lives in the cache
                // and is replaced by the next import, the button asks for a new selection when the
                // file no longer exists.
                XpButton(
                    "Reintentar",
                    enabled = picked != null,
                    onClick = {
                        val p = picked ?: return@XpButton
                        val file = File(p.path)
                        if (file.exists()) TranslationService.start(context, file, p.name)
                        else Toast.makeText(context, "Vuelve a seleccionar el archivo", Toast.LENGTH_SHORT).show()
                    },
                )
            }
            JobState.Idle -> {
                Text(
                    "Los libros largos pueden tardar varios minutos. Verás el avance " +
                        "en la notificación.",
                    style = Xp.small,
                )
                XpButton(
                    "Traducir",
                    primary = true,
                    enabled = picked != null && !loading,
                ) {
                    // The notification permission exists only from API 33. The request is launched
                    // and the service is started right after it, without waiting for the answer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    val p = picked ?: return@XpButton
                    TranslationService.start(context, File(p.path), p.name)
                }
            }
        }
    }
}

@Composable
fun LibraryScreen() {
    val context = LocalContext.current
    var files by remember { mutableStateOf(emptyList<File>()) }
    // Lists only `.pdf` files in the `translated` folder, newest first. A missing folder makes
    // `listFiles` return null, which becomes an empty list.
    fun refresh() {
        val dir = File(context.filesDir, "translated")
        files = dir.listFiles { f -> f.extension == "pdf" }
            ?.sortedByDescending { it.lastModified() } ?: emptyList()
    }
    // The list loads once when the screen enters composition. After that, it is refreshed only by
    // a delete.
    LaunchedEffect(Unit) { refresh() }

    // With nothing to show, the screen prints a single message and returns before building the
    // date formatter and rows.
    if (files.isEmpty()) {
        Text("Todavía no has traducido ningún documento.", style = Xp.body)
        return
    }
    val fmt = remember { SimpleDateFormat("d MMM yyyy, h:mm a", Locale("es")) }
    files.forEach { file ->
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .background(Color.White)
                .border(1.dp, Xp.fieldBorder)
                .padding(8.dp),
        ) {
            Text(file.name, style = Xp.body.copy(fontWeight = FontWeight.Bold), maxLines = 2)
            // The size is bytes divided by 1,048,576, so 3,145,728 bytes shows as `3.0 MB`.
            Text(
                "${fmt.format(Date(file.lastModified()))} · " +
                    "%.1f MB".format(file.length() / 1_048_576.0),
                style = Xp.small,
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                XpButton("Abrir") { openPdf(context, file) }
                XpButton("Compartir") { sharePdf(context, file) }
                // The file is deleted without confirmation, and the list is then reread from disk.
                XpButton("Eliminar") {
                    file.delete()
                    refresh()
                }
            }
        }
    }
}

@Composable
fun GlossaryScreen(settings: Settings, onDone: () -> Unit) {
    val context = LocalContext.current
    // Edits stay local until Accept. Leaving the screen any other way throws away the text.
    var text by remember { mutableStateOf(settings.glossary) }
    Text(
        "Escribe un término por línea. Estas palabras se dejan en inglés al traducir. " +
            "Además, la app conserva siempre comandos, rutas, URLs, CVE, siglas y " +
            "bloques de código.",
        style = Xp.small,
    )
    Spacer(Modifier.height(8.dp))
    BasicTextField(
        value = text,
        onValueChange = { text = it },
        textStyle = Xp.body,
        modifier = Modifier
            .fillMaxWidth()
            .height(340.dp)
            .background(Color.White)
            .border(1.dp, Xp.fieldBorder)
            .padding(8.dp),
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        XpButton("Aceptar", primary = true) {
            // Writing `settings.glossary` is the only place the edited text is saved. Accept then
            // goes back to the translator through `onDone`.
            settings.glossary = text
            Toast.makeText(context, "Glosario guardado", Toast.LENGTH_SHORT).show()
            onDone()
        }
        // Restore only refills the editor with `TermProtector.DEFAULT_GLOSSARY`. Nothing is saved
        // until Accept is pressed.
        XpButton("Restaurar") { text = TermProtector.DEFAULT_GLOSSARY }
    }
}

@Composable
fun AboutScreen() {
    // The context is passed down to `AboutLink` so each tap can start an intent.
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppIcon(Modifier.size(72.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text("Nebula PDF", style = Xp.body.copy(fontSize = 22.sp, fontWeight = FontWeight.Bold))
            Text("Versión 1.0.1", style = Xp.small)
        }
    }
    Spacer(Modifier.height(8.dp))
    Text(
        "Traduce documentos y libros en PDF del inglés al español manteniendo la " +
            "misma estructura: páginas, imágenes, columnas, tablas y código quedan " +
            "en su lugar.",
        style = Xp.body,
    )
    XpGroup("Desarrollador") {
        Text("ACME LABS", style = Xp.body)
    }
    XpGroup("Contacto") {
        // Each entry shows a label and opens its target through `openLink`, which ignores a
        // failure when no app can handle the link.
        AboutLink(context, "contacto@mail.example", "mailto:contacto@mail.example")
        AboutLink(context, "WhatsApp +57 300 555 0100", "https://wa.me/573005550100")
        AboutLink(context, "vendor.example", "https://vendor.example")
        AboutLink(context, "github.com/example-dev/pdf-app", "https://github.com/example-dev/pdf-app")
    }
    XpGroup("Privacidad") {
        Text(
            "Tus documentos nunca se suben a servidores: se leen y se traducen " +
                "en este teléfono. El modelo Gemini Nano traduce con IA " +
                "directamente en el dispositivo.",
            style = Xp.body,
        )
    }
    Spacer(Modifier.height(6.dp))
    Text(
        "© 2026 ACME LABS. Todos los derechos reservados.",
        style = Xp.small.copy(color = Color(0xFF555555)),
    )
}

@Composable
private fun AboutLink(context: Context, label: String, url: String) {
    Text(
        label,
        style = Xp.body.copy(
            color = Xp.link,
            textDecoration = TextDecoration.Underline,
        ),
        modifier = Modifier
            .clickable { openLink(context, url) }
            .padding(vertical = 2.dp),
    )
}

/**
 * The app's one activity: the desktop, and the door through which another app hands in a PDF to
 * open (VIEW) or share (SEND); that PDF is imported into `incoming`, which the translator takes.
 */
class MainActivity : ComponentActivity() {
    private val incoming = mutableStateOf<Picked?>(null)
    private val loading = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { NebulaDesktop(incoming) }
        // A recreated activity already took its intent's PDF.
        if (savedInstanceState == null) receive(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent) {
        val uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            else -> null
        } ?: return
        lifecycleScope.launch { importPickedPdf(this@MainActivity, uri, loading, incoming) }
    }
}
