/*
 * Launches the activity in Robolectric as a fresh install pointed at the control-API stub, then
 * reads and drives its Compose screen through the semantics tree. launch() resets leftover
 * statics, starts the stub and writes the service URL. Before setup runs, it registers a snapshot
 * observer that adds every write of the activity's message state to messages. settle() pumps the
 * main looper while real threads finish IO, and every click or typed text ends with a settle.
 * nodes() gathers semantics nodes from the activity window and any dialog windows; node, texts,
 * click, clickText and type all search them.
 */
package com.VeldaVan.cpstunnel

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.VeldaVan.cpstunnel.config.VpnConfigStore
import com.VeldaVan.cpstunnel.vpn.TunnelState
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.AndroidKeyStoreStandIn
import stubs.ControlApiStub
import stubs.ControlApiTls

/**
 * Starts MainActivity as a phone would, against the control-API stub, and reads and drives its
 * Compose screen through the semantics tree (what Compose's own test rule does).
 */
class AppHarness(val stub: ControlApiStub = ControlApiStub(hysteriaPort = 18443)) : AutoCloseable {
    /**
     * Set by launch(). activity and close() rely on it, and close() skips it when launch never
     * ran.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** Every message line the activity has shown, in order: a later line may replace one at once. */
    val messages = mutableListOf<String>()
    /**
     * The write observer from launch(); close() disposes it so recording stops with the test.
     */
    private var observer: ObserverHandle? = null

    /** The user has entered the stub's address as the service URL; onCreate and onStart run. */
    fun launch(intent: Intent? = null, beforeStart: (VpnConfigStore) -> Unit = {}): AppHarness {
        // Statics outlive a test in Robolectric's sandbox: the view-model factory keeps the first
        // test's Application, the settings DataStore the first test's file and values, TunnelState
        // the last test's tunnel, the app's crash handler the first test's context, and Compose's
        // main-thread dispatcher waits on a message the previous test's looper reset dropped. Each
        // launch starts as a fresh install.
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        // A declared field made accessible, so private statics of libraries and of the app can be
        // reset; clearing the factory singleton makes the next lookup build one for this test's
        // Application.
        field(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
        val settingsStore = field(Class.forName("com.VeldaVan.cpstunnel.config.ClientSettingsDataStoreKt"), "cpsSettingsDataStore\$delegate").get(null)
        // The DataStore delegate holds its store in INSTANCE; nulling it makes the first access
        // open this test's file.
        field(settingsStore.javaClass, "INSTANCE").set(settingsStore, null)
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        // If these flags stayed set, the dispatcher would treat a dispatch as already queued and
        // never post another.
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { field(AndroidUiDispatcher::class.java, it).setBoolean(ui, false) }
        TunnelState.resetForTests()
        // Drops the handler an earlier launch installed, so this launch installs its own for this
        // context.
        Thread.setDefaultUncaughtExceptionHandler(null)
        AndroidKeyStoreStandIn.install()
        ControlApiTls.trustInJvm()
        stub.start()
        // A phone has an ANDROID_ID; Robolectric's settings provider starts without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // Written before the activity is built so onCreate reads the stub's URL; beforeStart may
        // change other settings on the same store first.
        VpnConfigStore(RuntimeEnvironment.getApplication()).apply { serviceUrl = stub.url }.also(beforeStart)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        val line = activity.configMessageState
        // The identity check picks out writes to this one state object among all global snapshot
        // writes. It is registered before setup, so the lines written in onCreate are recorded
        // too.
        observer = Snapshot.registerGlobalWriteObserver { if (it === line) messages += line.value }
        controller.setup()
        settle()
        return this
    }

    /** Runs the main looper until [done] holds, giving the app's IO work time to finish. */
    fun settle(timeoutMs: Long = 10_000, done: () -> Boolean = { true }): Boolean {
        // Wall-clock time, because the looper's clock is virtual and only moves when idled.
        val end = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) {
                // One more idle after the condition holds lets work posted in reaction to it run
                // before the caller asserts.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                return true
            }
            // A real sleep gives background threads time to run, since idling the looper only runs
            // main-thread work.
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return false
    }

    /** Waits for a message line starting with [text] after the last one waited for, and drops the lines up to it. */
    fun waitForMessage(text: String): Boolean {
        val at = { messages.indexOfFirst { it.startsWith(text) } }
        // The index is computed again after the wait. Clearing through it means the next wait
        // searches only lines after this match; on timeout it returns false and clears nothing.
        return settle { at() >= 0 }.also { if (it) messages.subList(0, at() + 1).clear() }
    }

    /**
     * Compose hosts implement ViewRootForTest; the search descends through view groups to find
     * every one.
     */
    private fun roots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The activity's nodes, then those of a Compose dialog showing over it. */
    fun nodes(): List<SemanticsNode> {
        // Pre-order: each node comes before its children.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        // Dialogs (the update prompt) are windows of their own beside the activity's.
        val windows = (listOf(activity.window.decorView) +
            WindowManagerGlobal.getInstance().getRootViews(activity.window.attributes.token).map { it.view }).distinct()
        // distinct() keeps the decor view from being walked twice when the window manager also
        // lists it.
        return windows.flatMap(::roots).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    fun node(tag: String): SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** Every text on the screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }.filter { it.isNotBlank() }

    fun click(tag: String) {
        // When no node carries the tag, the failure lists the screen's texts to show what was
        // there instead.
        val action = checkNotNull(node(tag)) { "no control tagged $tag on ${texts()}" }.config.getOrNull(SemanticsActions.OnClick)
        checkNotNull(action?.action) { "$tag is not clickable" }.invoke()
        settle()
    }

    /** Clicks the last clickable control showing [text] (a dialog's button before the screen's). */
    fun clickText(text: String) {
        // Activity nodes come first in nodes(), so the last match is a dialog's control when one
        // shows the same text.
        val node = nodes().lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && node.config.getOrNull(SemanticsActions.OnClick) != null }
        checkNotNull(node) { "no control showing $text on ${texts()}" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun type(tag: String, text: String) {
        // Replaces the field's text through its SetText action, the same path the keyboard takes.
        checkNotNull(node(tag)?.config?.getOrNull(SemanticsActions.SetText)?.action) { "no field tagged $tag" }
            .invoke(AnnotatedString(text))
        settle()
    }

    override fun close() {
        observer?.dispose()
        // Pause, stop and destroy take the activity down through its lifecycle; skipped when
        // launch() never built it.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        stub.close()
    }
}
