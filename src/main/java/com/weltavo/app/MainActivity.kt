/*
 * Hosts the React Native app through an Expo-wrapped delegate and keeps focused text inputs
 * visible above the software keyboard by padding the root content view. The insets, layout and
 * focus listeners share keyboardHeight, which the insets listener alone writes.
 * updateContentPadding turns keyboardHeight into extra bottom padding, and revealFocusedInput
 * schedules one pre-draw scroll to the focused EditText. onCreate installs the listeners, and
 * onDestroy removes the focus listener and any pending pre-draw listener.
 */
package com.weltavo.app

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  /**
   * Built by resizeContentForKeyboard and invoked in onDestroy.
   */
  private var removeKeyboardFocusListener: (() -> Unit)? = null
  /**
   * Non-null only while a scroll is pending, so many triggers before one draw collapse into a
   * single scroll.
   */
  private var focusedInputPreDrawListener: OneShotPreDrawListener? = null
  /**
   * Bottom IME inset in pixels, or 0 while the keyboard is hidden.
   */
  private var keyboardHeight = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme);
    // Passes null rather than savedInstanceState, so the superclass restores no saved state.
    super.onCreate(null)
    resizeContentForKeyboard()
  }

  override fun onDestroy() {
    removeKeyboardFocusListener?.invoke()
    removeKeyboardFocusListener = null
    super.onDestroy()
  }

  /**
   * Resizes only the root content view: while the keyboard is shown, its bottom padding
   * grows by the part of the view the keyboard covers, bounded by the keyboard height.
   */
  private fun resizeContentForKeyboard() {
    val content = findViewById<View>(android.R.id.content) ?: return
    // Captured once, so each update adds the overlap to the original padding instead of stacking
    // on padding added earlier.
    val basePaddingBottom = content.paddingBottom
    val contentLocation = IntArray(2)
    val visibleFrame = Rect()
    // Returns windowInsets unchanged, so the content's descendants still receive the insets.
    ViewCompat.setOnApplyWindowInsetsListener(content) { view, windowInsets ->
      val imeInsetsType = WindowInsetsCompat.Type.ime()
      // Prefer the root insets and fall back to the dispatched ones.
      val currentInsets = ViewCompat.getRootWindowInsets(view) ?: windowInsets
      val previousKeyboardHeight = keyboardHeight
      keyboardHeight =
        if (currentInsets.isVisible(imeInsetsType)) currentInsets.getInsets(imeInsetsType).bottom
        else 0
      val paddingChanged = updateContentPadding(
        content,
        contentLocation,
        visibleFrame,
        basePaddingBottom
      )
      // Scrolls only when the padding or the keyboard height actually changed.
      if (paddingChanged || keyboardHeight != previousKeyboardHeight) {
        revealFocusedInput(content)
      }
      windowInsets
    }
    // Moving or resizing the content changes how much the keyboard covers even when keyboardHeight
    // stays the same.
    val updateFromLayout = View.OnLayoutChangeListener {
      view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
      val paddingChanged = updateContentPadding(
        view,
        contentLocation,
        visibleFrame,
        basePaddingBottom
      )
      if (paddingChanged || left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
        revealFocusedInput(view)
      }
    }
    val updateFromFocus = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
      if (newFocus is EditText) {
        revealFocusedInput(content)
      }
    }
    content.addOnLayoutChangeListener(updateFromLayout)
    content.viewTreeObserver.addOnGlobalFocusChangeListener(updateFromFocus)
    removeKeyboardFocusListener = {
      content.viewTreeObserver.takeIf { it.isAlive }?.removeOnGlobalFocusChangeListener(updateFromFocus)
      focusedInputPreDrawListener?.removeListener()
    }
    // Forces an insets pass so the padding is correct from the start.
    ViewCompat.requestApplyInsets(content)
  }

  /**
   * While the keyboard is shown, scrolls the focused input into view on the next draw.
   */
  private fun revealFocusedInput(content: View) {
    // Nothing to reveal while the keyboard is hidden, and an already pending scroll covers this
    // trigger.
    if (keyboardHeight == 0 || focusedInputPreDrawListener != null) return
    focusedInputPreDrawListener = OneShotPreDrawListener.add(content) {
      // Cleared first so that later triggers can schedule a new scroll.
      focusedInputPreDrawListener = null
      // The keyboard may have closed between scheduling and this draw.
      if (keyboardHeight == 0) return@add
      (currentFocus as? EditText)?.let { input ->
        val rect = Rect()
        input.getFocusedRect(rect)
        input.requestRectangleOnScreen(rect)
      }
    }
    // Ensures a draw happens, so the pre-draw listener fires.
    content.postInvalidateOnAnimation()
  }

  private fun updateContentPadding(
    content: View,
    contentLocation: IntArray,
    visibleFrame: Rect,
    basePaddingBottom: Int
  ): Boolean {
    val overlap = if (keyboardHeight == 0) {
      0
    } else {
      // On R and later the keyboard top is the window height minus keyboardHeight, and older
      // versions use the bottom of the visible display frame. Example: window 2200, keyboard 800
      // gives 1400. Content at y 0 with height 2000 overlaps by 600, which the clamp to min(800,
      // 2000) keeps, so the padding becomes base plus 600.
      val contentBottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        content.getLocationInWindow(contentLocation)
        windowManager.currentWindowMetrics.bounds.height() - keyboardHeight
      } else {
        @Suppress("DEPRECATION")
        content.getLocationOnScreen(contentLocation)
        @Suppress("DEPRECATION")
        content.getWindowVisibleDisplayFrame(visibleFrame)
        visibleFrame.bottom
      }
      (contentLocation[1] + content.height - contentBottom)
        .coerceIn(0, minOf(keyboardHeight, content.height))
    }

    val overlapDrivenPaddingBottom = basePaddingBottom + overlap
    // setPadding triggers a new layout and so the layout listener; returning false when nothing
    // changed ends that loop.
    if (content.paddingBottom != overlapDrivenPaddingBottom) {
      content.setPadding(
        content.paddingLeft,
        content.paddingTop,
        content.paddingRight,
        overlapDrivenPaddingBottom
      )
      return true
    }
    return false
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   *
   * You can replace this with your custom class implementing [ReactActivityDelegate] if you want to
   * override some other behaviors, e.g. app crash handling.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled){})

  /**
    * On Android R and below, moves the task to the background instead of finishing the root activity.
    */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack returns false when this activity is not the task root.
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    // Use the default back button implementation on Android S and above.
    super.invokeDefaultOnBackPressed()
  }
}
