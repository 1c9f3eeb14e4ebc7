package app.obnovio.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.obnovio.AppSettings
import app.obnovio.model.ScriptLine
import app.obnovio.services.MicCapture
import app.obnovio.services.ShotGuide
import app.obnovio.services.Usage
import app.obnovio.services.VideoFitter
import app.obnovio.services.VoiceFollower
import app.obnovio.services.VoskEngine
import app.obnovio.services.VoskFeed
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Records the walkaround: the teleprompter over the camera, following the voice when the speech
 * model is ready or scrolling at the set speed, a countdown, the take, then fit and share.
 */
@Composable
fun RecordScreen(settings: AppSettings, lines: List<ScriptLine>, onClose: () -> Unit) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val spokenLines = remember(lines) { lines.map { it.text } }
    val follower = remember { VoiceFollower().apply { load(spokenLines) } }
    val videoCapture = remember { VideoCapture.withOutput(Recorder.Builder().build()) }
    val cameras = remember { mutableStateOf<ProcessCameraProvider?>(ProcessCameraProvider.getInstance(context).get()) }
    fun granted(p: String) = context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
    val camGranted = remember { mutableStateOf(granted(Manifest.permission.CAMERA)) }
    val micGranted = remember { mutableStateOf(granted(Manifest.permission.RECORD_AUDIO)) }
    val askPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { answers ->
        camGranted.value = answers[Manifest.permission.CAMERA] ?: camGranted.value
        micGranted.value = answers[Manifest.permission.RECORD_AUDIO] ?: micGranted.value
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val countdown = remember { mutableStateOf<Int?>(null) }
    val countdownJob = remember { mutableStateOf<Job?>(null) }
    val isRecording = remember { mutableStateOf(false) }
    val voiceActive = remember { mutableStateOf(false) }
    val recording = remember { mutableStateOf<Recording?>(null) }
    val offset = remember { mutableFloatStateOf(0f) }
    val saved = remember { mutableStateOf(false) }
    val lastClip = remember { mutableStateOf<File?>(null) }
    val plainClip = remember { mutableStateOf<File?>(null) }
    val captionedClip = remember { mutableStateOf<File?>(null) }
    val captionNote = remember { mutableStateOf<String?>(null) }
    val fitted = remember { mutableStateOf(false) }
    val voiceNote = remember { mutableStateOf<String?>(null) }
    val videoStartNanos = remember { mutableStateOf(0L) }
    val mic = remember { mutableStateOf<MicCapture?>(null) }
    val speech = remember { mutableStateOf<VoskFeed?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val wrapCount = remember { mutableIntStateOf(0) }
    val elapsed = remember { mutableFloatStateOf(0f) }
    val takeTime = remember { mutableStateOf(0L) }
    val captioning = remember { mutableStateOf(false) }
    val fitting = remember { mutableStateOf(false) }
    val dragging = remember { mutableStateOf(false) }
    val paused = remember { mutableStateOf(false) }
    val showPauseTip = remember { settings.showTips && settings.pauseTipShownCount < 3f }
    val scroll = rememberScrollState()
    val density = LocalDensity.current.density
    val voiceMode = settings.prompterMode == "voice"

    LaunchedEffect(Unit) {
        if (!camGranted.value || !micGranted.value) askPermissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        if (voiceMode) ensureVoiceEngine(context)
    }
    LaunchedEffect(camGranted.value) {
        if (camGranted.value) cameras.value?.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, videoCapture)
    }
    DisposableEffect(Unit) {
        val window = (context as Activity).window
        window.decorView.keepScreenOn = true
        val bars = WindowInsetsControllerCompat(window, window.decorView).apply { hide(WindowInsetsCompat.Type.systemBars()) }
        RecordScreenDisposer(window.decorView, bars, recording, speech, mic, cameras)
    }
    // The prompter follows the voice while the speech feed runs, else it scrolls at the set speed.
    LaunchedEffect(isRecording.value) {
        var last = System.nanoTime()
        while (isRecording.value) {
            delay(16)
            val now = System.nanoTime()
            elapsed.floatValue = (now - videoStartNanos.value) / 1e9f
            if (paused.value) Unit
            else if (voiceActive.value) scrollToFraction(scroll, (follower.position / spokenLines.size).toFloat().coerceIn(0f, 1f))
            else {
                offset.floatValue = (offset.floatValue + settings.prompterSpeed * 2 * density * (now - last) / 1e9f).coerceAtMost(scroll.maxValue.toFloat())
                scroll.scrollTo(offset.floatValue.toInt())
            }
            last = now
        }
    }
    BackHandler(onBack = onClose)

    val ink = if (settings.classicPrompter) Color.White else colors.ink
    val onValue = { v: Float -> settings.prompterSpeed = v }
    val record: () -> Unit = {
        if (countdown.value != null && !isRecording.value) { countdownJob.value?.cancel(); countdown.value = null }
        else if (isRecording.value) toggleRecording(haptics, context, voiceMode && VoskEngine.isReady, false, settings, follower, spokenLines,
            videoCapture, isRecording, voiceActive, recording, camGranted, offset, saved, lastClip, plainClip, captionedClip,
            captionNote, fitted, voiceNote, videoStartNanos, micGranted, mic, speech, scope, errorMessage, wrapCount, elapsed,
            takeTime, captioning)
        else countdownJob.value = scope.launch {
            scroll.scrollTo(0)
            runCountdown(haptics, countdown, context, voiceMode && VoskEngine.isReady, false, settings, follower, spokenLines,
                videoCapture, isRecording, voiceActive, recording, camGranted, offset, saved, lastClip, plainClip, captionedClip,
                captionNote, fitted, voiceNote, videoStartNanos, micGranted, mic, speech, scope, errorMessage, wrapCount, elapsed,
                takeTime, captioning)
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(if (settings.classicPrompter) Color.Black else colors.background)) {
        val landscape = maxWidth > maxHeight
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(160.dp))
            var shot: String? = null
            for (line in lines) {
                val direction = if (settings.showShotGuide) ShotGuide.direction(ShotGuide.section(line)) else null
                if (direction != null && direction != shot) Text(direction, color = DC.keyTag, style = Type.caption.copy(fontSize = 14.sp))
                shot = direction ?: shot
                Text(if (settings.talkingPoints) "• " + line.bullet else line.text, color = ink,
                    style = Type.title.copy(fontSize = settings.prompterFontSize.sp, lineHeight = (settings.prompterFontSize * 1.3f).sp),
                    modifier = Modifier.padding(bottom = 18.dp))
            }
            Spacer(Modifier.height(400.dp))
        }
        val speedLabel = "Speed ${settings.prompterSpeed.toInt()}"
        // The pill shows the take's state; its other parameters get what the screen holds, or nothing.
        val pill = RecordScreenPill(wrapCount.intValue,
            if (isRecording.value) "Recording %d:%02d".format(elapsed.floatValue.toInt() / 60, elapsed.floatValue.toInt() % 60) else "Teleprompter",
            countdown.value == null, true, record, onClose,
            if (!voiceMode) "" else when (VoskEngine.status) {
                VoskEngine.Status.DOWNLOADING -> "Getting the speech model… ${(VoskEngine.progress * 100).toInt()}%"
                VoskEngine.Status.LOADING, VoskEngine.Status.MISSING -> "Loading the speech model…"
                VoskEngine.Status.READY -> "The prompter follows your voice."
                VoskEngine.Status.FAILED -> "The speech model isn't available, so the prompter scrolls at your speed."
            },
            (errorMessage.value ?: voiceNote.value).orEmpty(), dragging.value, onClose, isRecording.value, false, camGranted.value,
            captionNote.value.orEmpty(), record, settings.prompterMode, {}, voiceActive.value, {}, {}, {}, 0, 0, 0)
        if (landscape) {
            Box(Modifier.padding(8.dp).glass(androidx.compose.foundation.shape.RoundedCornerShape(16.dp)).padding(12.dp)) { pill() }
            // The slider's three callbacks all set the speed; scale, options, cols and rows get what the screen holds, or nothing.
            RecordScreenLandscapeControls(listOf(speedLabel), settings, record, isRecording.value, density, showPauseTip, onValue, onValue, onValue,
                { paused.value = !paused.value }, onClose, emptyMap(), 0, 0)()
        } else {
            Column(Modifier.fillMaxWidth().glass(androidx.compose.foundation.shape.RoundedCornerShape(0.dp)).padding(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Close", tint = Color.White) }
                    Box(Modifier.weight(1f)) { pill() }
                    Text(speedLabel, color = Color.White, style = Type.footnote)
                }
            }
            Box(Modifier.align(Alignment.CenterEnd).padding(end = 8.dp).size(36.dp, 220.dp).speedSlider(haptics, rememberUpdatedState(onValue), dragging))
        }
        countdown.value?.let { StartLights(it, Modifier.align(Alignment.Center)) }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(20.dp).padding(end = if (landscape) 120.dp else 0.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val clip = lastClip.value
            if (saved.value && clip != null && !isRecording.value) {
                val sendWith = VideoFitter.SendWith.from(settings.sendWith)
                Text("Take saved · %.1f MB".format(clip.length() / 1e6), color = ink, style = Type.headline)
                val cap = sendWith.maxBytes
                if (cap != null && clip.length() > cap && !fitted.value) {
                    SoftButton(sendWith.buttonLabel, DC.sky) {
                        fitting.value = true
                        scope.launch {
                            val out = VideoFitter.fit(context, clip, cap)
                            if (out != null) { lastClip.value = out; fitted.value = true } else errorMessage.value = "Couldn't shrink this one. Try a shorter take."
                            fitting.value = false
                        }
                    }
                }
                if (fitting.value) ActivityDots(DC.sky)
                Text(sendWith.footer, color = ink.copy(alpha = 0.7f), style = Type.footnote)
                PrimaryButton("Send with ${sendWith.title}") { share(context, settings, clip) }
            }
            if (!landscape) PrimaryButton(if (isRecording.value) "Stop" else "Record", color = DC.recordRed, onClick = record)
        }
    }
}

/** Hands the clip to the texting app of the user's choice. */
private fun share(context: Context, settings: AppSettings, clip: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", clip)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "video/mp4"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, "Send the walkaround"))
    Usage.log(settings, Usage.Event.VIDEO_SHARED)
}

/**
 * Starts a take (camera, microphone and, in voice mode, the speech feed) or stops the running
 * one; the stopped take is finished into its clip when the camera reports the file done.
 */
internal fun toggleRecording(
    haptics: HapticFeedback,
    context: Context,
    isVoiceMode: Boolean,
    isReference: Boolean,
    settings: AppSettings,
    follower: VoiceFollower,
    spokenLines: List<String>,
    videoCapture: VideoCapture<Recorder>,
    isRecording: MutableState<Boolean>,
    voiceActive: MutableState<Boolean>,
    recording: MutableState<Recording?>,
    camGranted: MutableState<Boolean>,
    offset: MutableFloatState,
    saved: MutableState<Boolean>,
    lastClip: MutableState<File?>,
    plainClip: MutableState<File?>,
    captionedClip: MutableState<File?>,
    captionNote: MutableState<String?>,
    fitted: MutableState<Boolean>,
    voiceNote: MutableState<String?>,
    videoStartNanos: MutableState<Long>,
    micGranted: MutableState<Boolean>,
    mic: MutableState<MicCapture?>,
    speech: MutableState<VoskFeed?>,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    wrapCount: MutableIntState,
    elapsed: MutableFloatState,
    takeTime: MutableState<Long>,
    captioning: MutableState<Boolean>,
) {
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    if (isRecording.value) {
        isRecording.value = false
        voiceActive.value = false
        recording.value?.stop()
        recording.value = null
        return
    }
    if (!camGranted.value) { errorMessage.value = "Allow the camera to record a walkaround."; return }
    val dir = File(context.filesDir, "walkarounds").apply { mkdirs() }
    val stamp = System.currentTimeMillis()
    val file = File(dir, "walkaround-$stamp.mp4")
    val thisMic = MicCapture(File(dir, "walkaround-$stamp.m4a"))
    mic.value = thisMic
    val model = VoskEngine.model
    val feed = if (isVoiceMode && model != null) VoskFeed(model) { words, final -> follower.onWords(words, final) } else null
    speech.value = feed
    if (feed != null) { follower.load(spokenLines); thisMic.speechSink = { b, n -> feed.write(b, n) } }
    voiceNote.value = if (micGranted.value && thisMic.start()) null else "The microphone isn't recording, so this take has no sound."
    voiceActive.value = feed != null
    saved.value = false; fitted.value = false; lastClip.value = null; plainClip.value = null; captionedClip.value = null
    captionNote.value = null; errorMessage.value = null
    offset.floatValue = 0f; wrapCount.intValue = 0; elapsed.floatValue = 0f
    takeTime.value = stamp
    videoStartNanos.value = System.nanoTime()
    recording.value = videoCapture.output.prepareRecording(context, FileOutputOptions.Builder(file).build())
        .start(context.mainExecutor) { event ->
            if (event !is VideoRecordEvent.Finalize) return@start
            if (event.hasError()) { errorMessage.value = "The take didn't save. Try again."; return@start }
            captioning.value = settings.captionsOn
            scope.launch {
                // How long the microphone ran before the camera, in microseconds.
                val lead = if (thisMic.startNanos > 0) (videoStartNanos.value - thisMic.startNanos) / 1000 else 0L
                finishRecording(dir, stamp, file, settings, lead, context, thisMic, feed, speech, plainClip, lastClip,
                    spokenLines, captionedClip, captionNote, captioning)
                saved.value = true
                Usage.log(settings, Usage.Event.VIDEO_RECORDED)
            }
        }
    isRecording.value = true
}
