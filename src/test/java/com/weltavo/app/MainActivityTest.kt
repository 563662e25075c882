/*
 * Checks MainActivity under Robolectric with the stubbed React Native activity. It verifies that
 * the activity starts with AppTheme and an Expo-wrapped delegate for the "main" component, and
 * that back finishes it. It also checks that the keyboard pads the content view by the part it
 * covers and scrolls the focused input into view.
 */
package com.weltavo.app

import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithAppThemeAndWrappedDelegateAndBackFinishes() {
        // setup() runs the whole start, so the delegate exists and the activity is resumed.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.AppTheme, activity.themeResId)
        val delegate = activity.reactActivityDelegate
        assertTrue(delegate is ReactActivityDelegateWrapper)
        assertEquals("main", delegate.mainComponentName)
        // The stub's back press always falls to the default, which finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keyboardPadsContentByItsOverlapAndRevealsFocusedInput() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val content = activity.findViewById<View>(android.R.id.content)
        val revealed = mutableListOf<Rect>()
        // Records each rectangle a child asks to have shown, which is how the reveal becomes
        // visible to the test.
        val root = object : FrameLayout(activity) {
            override fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean): Boolean {
                revealed += Rect(rect)
                return false
            }
        }
        val input = EditText(activity)
        root.addView(input)
        activity.setContentView(root)
        val height = activity.windowManager.currentWindowMetrics.bounds.height()
        val base = content.paddingBottom
        // The content ends 50 px above the window's bottom, so a 200 px keyboard covers 150 px of it.
        content.layout(0, 0, 300, height - 50)
        input.requestFocus()
        // Robolectric's Activity reports the focus it is told of, not the window's.
        shadowOf(activity).setCurrentFocus(input)
        // Sends IME insets straight to the content view, as the window would when the keyboard
        // shows or hides.
        fun ime(bottom: Int, shown: Boolean) = ViewCompat.dispatchApplyWindowInsets(
            content,
            WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, bottom))
                .setVisible(WindowInsetsCompat.Type.ime(), shown)
                .build(),
        )
        ime(200, true)
        // The overlap is 200 − 50 = 150 px, added to the padding the content already had.
        assertEquals(base + 150, content.paddingBottom)
        // The reveal waits for the next pre-draw, then asks once for the focused input.
        content.viewTreeObserver.dispatchOnPreDraw()
        assertEquals(1, revealed.size)
        ime(0, false)
        // Hiding the keyboard restores the original padding.
        assertEquals(base, content.paddingBottom)
    }
}
