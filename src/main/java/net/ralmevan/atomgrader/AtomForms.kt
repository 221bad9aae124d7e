/*
 * Turns a plain LinearLayout of Android views into a full-screen Compose screen. It pads the
 * layout and restyles buttons, spinners and text fields as they are added. It then wraps the
 * layout in a ScrollView and hosts that under a toolbar, whose back action finishes the activity,
 * inside a themed backdrop. Styling runs from a hierarchy listener, so only children added to root
 * after this call are restyled.
 */
package net.ralmevan.atomgrader

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Truncates to whole pixels, e.g. 16 at density 2.75 gives 44.
 */
private fun ComponentActivity.dp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()

fun ComponentActivity.atomForm(root: LinearLayout, title: Int, artwork: Boolean = true) {
    root.setPadding(dp(16), dp(16), dp(16), dp(24))
    // Styles buttons, spinners and text fields as they are added to the form
    root.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: android.view.View, child: android.view.View) {
            // CompoundButton extends Button, so this check leaves check boxes, switches and radio
            // buttons with their own look.
            if (child is Button && child !is CompoundButton) {
                child.isAllCaps = false
                child.minHeight = dp(48)
                child.setTextColor(AtomTint.toArgb())
                child.background = RippleDrawable(
                    ColorStateList.valueOf(0x3214E0AD),
                    GradientDrawable().apply {
                        setColor(0xFF1C1C1E.toInt())
                        cornerRadius = dp(15).toFloat()
                    },
                    null
                )
                // Existing LinearLayout params are kept with only a top margin added; any other
                // params are replaced by full-width, wrap-height ones.
                child.layoutParams = (child.layoutParams as? LinearLayout.LayoutParams
                    ?: LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )).apply { topMargin = dp(8) }
            }
            // 48 dp matches the button minimum, so every form control gets one shared touch
            // height.
            if (child is Spinner || child is EditText) child.minimumHeight = dp(48)
        }

        override fun onChildViewRemoved(parent: android.view.View, child: android.view.View) = Unit
    })
    val scroll = ScrollView(this).apply {
        // Stretches root to the viewport height when its content is shorter than the screen.
        isFillViewport = true
        addView(
            root,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }
    setContent {
        AtomTheme {
            AtomBackdrop(artwork) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                    AtomToolbar(getString(title), ::finish)
                    // Keying on root ties the AndroidView's identity to this layout, so its
                    // factory, which runs once per instance, runs again for a different root.
                    key(root) {
                        // Weight 1 gives the scroll view all the height left below the toolbar.
                        AndroidView(factory = { scroll }, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
