/*
 * Shows a permission explainer and drives the runtime request for call log, contacts, phone state
 * and, on Android 13 and later, notifications. onAllowClick calls request, which launches the
 * system dialog for the missing permissions through launcher. Each result increments asked and
 * then either leaves through goMain or relabels the button through update. Once asked reaches 2,
 * request sends the user to the app's Settings page when none of the missing permissions would
 * still show a dialog. onResume re-checks on every return, and the fix extra decides both what
 * counts as done and whether MainActivity is started.
 */
package com.tordavo.calltracker.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.CallLogSync
import com.google.android.material.button.MaterialButton

/** Big, friendly, calm permission explainer in the app's own style. */
class PermissionActivity : AppCompatActivity() {

    /**
     * Number of completed dialog rounds, compared against 2 in request and update.
     */
    private var asked = 0
    private lateinit var button: MaterialButton
    /**
     * Registered as a field initializer, before the activity starts, as the Activity Result API
     * requires; the grant map it receives is ignored in favour of re-checking through allDone.
     */
    private val launcher = registerForActivityResult(RequestMultiplePermissions()) {
        // Count request rounds ourselves.
        asked++
        if (allDone()) goMain() else update()
    }

    /** In fix mode every permission must be granted and MainActivity is not started afterwards. */
    private val fixMode get() = intent.getBooleanExtra(EXTRA_FIX, false)

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is added only
     * there.
     */
    private fun perms(): Array<String> {
        val l = mutableListOf(READ_CALL_LOG, READ_CONTACTS, READ_PHONE_STATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) l.add(POST_NOTIFICATIONS)
        return l.toTypedArray()
    }

    private fun allDone(): Boolean {
        // In fix mode every entry of perms must be granted; for example, call log granted but
        // contacts denied keeps the screen open.
        if (fixMode) return perms().all { ActivityCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
        // Outside fix mode only the call log is required to get on with.
        return CallLogSync.hasPermission(this)
    }
    private fun goMain() {
        // In fix mode the activity only finishes, which returns to whatever started it.
        if (!fixMode) startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun request() {
        // Only permissions that are still missing are requested, so granted ones are not asked
        // again.
        val still = perms().filter {
            ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (asked >= 2) {
            // After two rounds, ask again only while the system would still show a
            // dialog for one of the missing permissions; otherwise open Settings.
            val permanent = still.none { shouldShowRequestPermissionRationale(it) }
            if (!permanent) {
                launcher.launch(if (still.isEmpty()) perms() else still.toTypedArray())
                return
            }
            // Settings is opened with startActivity rather than launcher, so asked stays the same
            // and the check on return happens in onResume.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
            return
        }
        launcher.launch(if (still.isEmpty()) perms() else still.toTypedArray())
    }

    private fun update() {
        // Only the call log decides the label, since it is the one permission needed outside fix
        // mode.
        val blocked = asked >= 2 && !shouldShowRequestPermissionRationale(READ_CALL_LOG)
        button.text = if (blocked) "Open settings → Permissions"
        else "Allow access (call log is required)"
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.vbox(this, 24).apply { gravity = Gravity.CENTER_HORIZONTAL }
        root.addView(android.widget.ImageView(this).apply {
            setImageResource(R.drawable.app_logo)
        }, LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 96)).apply { topMargin = Ui.dp(this@PermissionActivity, 24) })
        root.addView(Ui.text(this, "CallSync", 24f, bold = true).apply {
            gravity = Gravity.CENTER
            layoutParams = Ui.lp(this@PermissionActivity, top = 14)
        })
        root.addView(Ui.text(this, "Track every sales call. Never lose a lead.", 15f, R.color.text_secondary).apply {
            gravity = Gravity.CENTER
            layoutParams = Ui.lp(this@PermissionActivity, top = 4, bottom = 20)
        })

        root.addView(Ui.card(this, 16, Ui.vbox(this).apply {
            // One row per requested permission, each with an icon, a title and a reason; the
            // Notifications row is listed even on versions where perms leaves it out.
            listOf(
                Triple(R.drawable.ic_history, "Call log", "To count your calls, talk time and missed calls, and show your call history."),
                Triple(R.drawable.ic_person_add, "Contacts", "To show names instead of numbers."),
                Triple(R.drawable.ic_call, "Phone", "To notice when a call ends, so you can add a note or outcome right away."),
                Triple(R.drawable.ic_alarm, "Notifications", "For your follow-up reminders."),
            ).forEach { (icon, title, why) ->
                addView(Ui.hbox(this@PermissionActivity).apply {
                    setPadding(0, Ui.dp(context, 8), 0, Ui.dp(context, 8))
                    gravity = Gravity.TOP
                    addView(Ui.icon(this@PermissionActivity, icon, Ui.color(this@PermissionActivity, R.color.brand_blue), 24))
                    addView(Ui.vbox(this@PermissionActivity).apply {
                        layoutParams = Ui.lp(context, 0, Ui.WRAP, 1f, 14)
                        addView(Ui.text(this@PermissionActivity, title, 15f, bold = true))
                        addView(Ui.text(this@PermissionActivity, why, 13.5f, R.color.text_secondary))
                    })
                })
            }
        }))

        root.addView(Ui.text(this, "🔒 Everything stays on this phone. The app has no internet " +
                "access, and it never changes your call log.", 13f, R.color.text_secondary).apply {
            gravity = Gravity.CENTER
            layoutParams = Ui.lp(this@PermissionActivity, top = 16)
        })

        // Assigned in onCreate before any result can arrive, because update writes to its text.
        button = MaterialButton(this).apply {
            text = "Allow access"
            setOnClickListener(SimpleClickRouter(2, this@PermissionActivity))
        }
        root.addView(button, Ui.lp(this, top = 20).apply { height = Ui.dp(this@PermissionActivity, 54) })

        // The whole column scrolls, so the button stays reachable on short screens.
        setContentView(androidx.core.widget.NestedScrollView(this).apply {
            setBackgroundColor(Ui.color(this@PermissionActivity, R.color.screen_bg))
            addView(root)
        })
    }

    /**
     * Also covers returning from the Settings page, where no launcher result is delivered.
     */
    override fun onResume() {
        super.onResume()
        // Leave as soon as everything needed is granted.
        if (allDone()) goMain()
    }

    companion object {
        /**
         * Key of a boolean intent extra read by fixMode; when it is absent, fix mode is off.
         */
        const val EXTRA_FIX = "fix"
        /**
         * Static entry point that forwards to the private request.
         */
        @JvmStatic fun onAllowClick(activity: PermissionActivity, v: View) { activity.request() }
    }
}
