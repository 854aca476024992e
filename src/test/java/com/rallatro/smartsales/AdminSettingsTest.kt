/*
 * Robolectric tests for the admin gesture and the settings screen. draw turns corner points into
 * one touch stroke on MainActivity, and codeField and enter fill and submit the code dialog. With
 * them, the first two tests check that a closed triangle opens the dialog and a code built from
 * the current time starts SettingsActivity for a result, after which the activity reloads from the
 * saved preferences. The settings test drives the Compose form through its semantics tree via
 * nodes, node, edit, click and shown, and checks each edit against the default shared preferences.
 */
package com.rallatro.smartsales

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.preference.PreferenceManager
import com.rallatro.smartsales.settings.SettingsActivity
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

// Admin access and the settings screen.
@RunWith(RobolectricTestRunner::class)
class AdminSettingsTest {
    /**
     * A getter rather than a stored value, so each use fetches the default preferences of the
     * current test's application.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Draws a stroke through the given corners, about 20 touch points an edge. */
    private fun MainActivity.draw(vararg corners: Pair<Float, Float>) {
        // Each edge gives 20 points from its start corner up to but not including its end, and the
        // last corner is appended. Four corners thus give 3 × 20 + 1 = 61 points; halfway along
        // the first triangle edge (i = 10) lies (50 + 110 × 10 / 20, 350 − 250 × 10 / 20) = (105,
        // 225).
        val points = corners.toList().zipWithNext().flatMap { (a, b) ->
            (0 until 20).map { i -> a.first + (b.first - a.first) * i / 20 to a.second + (b.second - a.second) * i / 20 }
        } + corners.last()
        // The first point is the down event and the last the up event, with events 10 ms apart, so
        // the 61-point triangle spans 0 to 600 ms.
        points.forEachIndexed { index, (x, y) ->
            val action = when (index) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            dispatchTouchEvent(MotionEvent.obtain(0, index * 10L, action, x, y, 0))
        }
        // Whatever the touch handling queued on the main looper has run before the caller looks
        // for a dialog.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Walks the dialog's views level by level from the decor view, stopping at the first level
     * with no children, and returns the first EditText found; it throws if there is none.
     */
    private fun Dialog.codeField(): EditText = generateSequence(listOf(window!!.decorView)) { views ->
        views.filterIsInstance<ViewGroup>().flatMap { group -> (0 until group.childCount).map(group::getChildAt) }.ifEmpty { null }
    }.flatten().filterIsInstance<EditText>().first()

    private fun AlertDialog.enter(code: String) {
        codeField().setText(code)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun triangleOpensTheCodeDialogAndTheTimeCodeOpensSettings() {
        val activity = startMainActivity()
        activity.draw(50f to 350f, 160f to 100f, 270f to 350f, 52f to 348f)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Accès administrateur", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)

        // The code is the current minute followed by the hour, e.g. "0514" at 14:05.
        dialog.enter(LocalTime.now().format(DateTimeFormatter.ofPattern("mmHH")))
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, settings.intent.component!!.className)
        assertFalse(dialog.isShowing)

        // Written while SettingsActivity is notionally open, so the reload on return must read
        // them; a cancelled result shows that the reload does not wait for an OK result.
        prefs.edit().putString("url", "other.shop").putString("caisse", "7").commit()
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("https://other.shop/smart/sales/", activity.loadedUrl)
        assertTrue(activity.binding.webview.settings.userAgentString.endsWith(" (caisse=7)"))
    }

    @Test
    fun wrongCodeKeepsTheDialogAndAStraightSwipeOpensNothing() {
        val activity = startMainActivity()
        // Two corners make one straight 21-point stroke, which must open no dialog.
        activity.draw(40f to 100f, 280f to 400f)
        assertNull(ShadowDialog.getLatestDialog())

        activity.draw(50f to 350f, 160f to 100f, 270f to 350f, 52f to 348f)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // One hour ahead changes only the last two digits, e.g. "0515" instead of "0514" at 14:05.
        val wrong = LocalTime.now().plusHours(1).format(DateTimeFormatter.ofPattern("mmHH"))
        dialog.enter(wrong)
        assertEquals("Code incorrect", dialog.codeField().error.toString())
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    private fun SettingsActivity.nodes(): List<SemanticsNode> {
        // Advancing the main looper's clock by 100 ms lets pending recomposition and state writes
        // run before the tree is read, which is why the test also calls nodes after each edit
        // before checking preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val content = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The first child of the content frame's first child is the Compose root, whose semantics
        // owner gives the root node; the tree is then flattened level by level like codeField.
        val root = (content.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode
        return generateSequence(listOf(root)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten().toList()
    }

    /**
     * Matches the exact text, a field's label included, and returns null when no node carries it,
     * which the test uses to check that a field or option is absent.
     */
    private fun SettingsActivity.node(label: String) = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
    }

    private fun SettingsActivity.edit(label: String, text: String) {
        // Invokes the node's SetText action as typing would, so the field's onValueChange runs; a
        // missing label or action fails the test.
        node(label)!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    }

    private fun SettingsActivity.click(label: String) {
        node(label)!!.config[SemanticsActions.OnClick].action!!()
    }

    private fun SettingsActivity.shown(label: String) = node(label)?.config?.getOrNull(SemanticsProperties.EditableText)?.text

    @Test
    fun settingsShowTheSavedValuesAndPersistEachEdit() {
        prefs.edit().putString("url", "shop.test").putString("caisse", "3").putString("payment_terminal", "Concert")
            .putString("host", "tpe.local").putString("port", "8888").putString("tid", "01").commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        assertEquals("shop.test", settings.shown("Adresse du serveur"))
        assertEquals("3", settings.shown("Numéro de caisse"))
        assertEquals("8888", settings.shown("Port du TPE"))
        assertEquals(true, settings.node("Concert")!!.config.getOrNull(SemanticsProperties.Selected))
        assertNull(settings.node("Adyen"))

        val edits = listOf(
            Triple("Adresse du serveur", "url", "new.shop"), Triple("Enseigne", "enseigne", "E2"),
            Triple("Numéro de magasin", "magasin", "44"), Triple("Numéro de caisse", "caisse", "5"),
            Triple("Adresse IP du TPE", "host", "tpe2.local"), Triple("Port du TPE", "port", "1237"),
            Triple("Identifiant du terminal (TID)", "tid", "02"), Triple("Identifiant de site (LID)", "lid", "ingenico"),
        )
        for ((label, key, value) in edits) {
            settings.edit(label, value)
            settings.nodes()
            assertEquals(value, prefs.getString(key, null))
        }
        // Port text that is not a number is stored as empty.
        settings.edit("Port du TPE", "12a")
        settings.nodes()
        assertEquals("", prefs.getString("port", null))

        settings.click("Page précédente")
        settings.click("Worldline")
        settings.nodes()
        assertEquals("previous_page", prefs.getString("back_button_behavior", null))
        assertEquals("Worldline", prefs.getString("payment_terminal", null))
        assertNull(settings.node("Adresse IP du TPE"))
        assertEquals("ingenico", settings.shown("Identifiant de site (LID)"))
    }
}
