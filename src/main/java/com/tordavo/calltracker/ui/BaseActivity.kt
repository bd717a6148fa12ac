/*
 * Gives screens a toolbar above their content. setScreen builds a vertical root holding the
 * toolbar and then the content, and makes that root the activity's view. The toolbar field is
 * assigned only inside setScreen. handleBackClick sends a back press through the activity's
 * OnBackPressedDispatcher.
 */
package com.tordavo.calltracker.ui

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.tordavo.calltracker.R
import com.google.android.material.appbar.MaterialToolbar

/**
 * Base activity that installs a themed toolbar with a back arrow
 * above the screen content.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Reading this before setScreen has run throws UninitializedPropertyAccessException.
     */
    lateinit var toolbar: MaterialToolbar

    /**
     * Installs the themed toolbar and hosts [content] below it.
     */
    fun setScreen(
        title: String,
        content: View,
        subtitle: String? = null,
    ) {
        val root = Ui.vbox(this)
        toolbar = MaterialToolbar(this).apply {
            setBackgroundColor(Ui.color(context, R.color.screen_bg))
            setTitleTextColor(Ui.color(context, R.color.text_primary))
            setSubtitleTextColor(Ui.color(context, R.color.brand_gold))
            this.title = title
            this.subtitle = subtitle
            navigationIcon = ContextCompat.getDrawable(context, R.drawable.ic_back)
            setNavigationOnClickListener(SimpleClickRouter(1, this@BaseActivity))
            // tint the back arrow and the overflow icon
            navigationIcon?.mutate()?.setTint(Ui.color(context, R.color.text_primary))
            overflowIcon?.mutate()?.setTint(Ui.color(context, R.color.text_primary))
        }
        root.addView(toolbar, LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP))
        root.setBackgroundColor(Ui.color(this, R.color.screen_bg))
        // Height 0 with weight 1 makes the content fill all the height left below the toolbar.
        root.addView(content, LinearLayout.LayoutParams(Ui.MATCH, 0, 1f))
        setContentView(root)
    }

    companion object {
        /**
         * Going through the dispatcher gives registered back callbacks the first chance to handle
         * the press.
         */
        @JvmStatic fun handleBackClick(activity: BaseActivity, v: View) { activity.onBackPressedDispatcher.onBackPressed() }
    }
}
