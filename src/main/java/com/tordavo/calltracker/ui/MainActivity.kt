/*
 * Hosts the four tab screens in one activity. onCreate first checks call-log access through
 * CallLogSync, unless the "skip_perm" extra is set. It then builds a CoordinatorLayout whose app
 * bar holds a title bar, a permission banner and a per-screen header slot, above a content frame
 * and a bottom NavBar. NavBar.select recolours the cells and calls show, which swaps in the
 * screen's view and header and renders the cached snapshot. onResume reloads data through
 * Repo.snapshot into last and renders the current screen, and visibleCalls applies the SIM choice
 * stored in Prefs.
 */
package com.tordavo.calltracker.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.tordavo.calltracker.R
import com.tordavo.calltracker.data.CallLogSync
import com.tordavo.calltracker.data.Prefs
import com.tordavo.calltracker.data.Repo
import com.tordavo.calltracker.data.Snapshot
import com.tordavo.calltracker.model.CallRecord
import com.tordavo.calltracker.model.CallStats
import com.tordavo.calltracker.model.TimeRange
import com.tordavo.calltracker.ui.Ui.MATCH
import com.tordavo.calltracker.ui.Ui.WRAP
import com.tordavo.calltracker.ui.Ui.color
import com.tordavo.calltracker.ui.Ui.dp
import com.tordavo.calltracker.ui.Ui.font
import com.tordavo.calltracker.ui.Ui.hbox
import com.tordavo.calltracker.ui.Ui.lp
import com.tordavo.calltracker.ui.Ui.round
import com.tordavo.calltracker.ui.Ui.t
import com.tordavo.calltracker.ui.Ui.vbox
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.ScrollingViewBehavior

/** Host: bottom tabs + header + scrollable content for the four tab screens. */
class MainActivity : AppCompatActivity() {
    companion object {
        const val TAB_CALLS = 1
        const val TAB_ANALYTICS = 2
        const val TAB_CONTACTS = 3
        const val TAB_MORE = 4
        /**
         * Tab titles in nav order; show falls back to "CallSync" for a key missing here.
         */
        private val TITLES = linkedMapOf(
            TAB_CALLS to "Call History",
            TAB_ANALYTICS to "Analytics",
            TAB_CONTACTS to "Contacts",
            TAB_MORE to "More",
        )

        /**
         * Runs the given action; the clicked view is ignored.
         */
        @JvmStatic fun onIconButtonClick(onClick: () -> Unit, v: View) = onClick()

        /**
         * Stores the menu item id as the SIM filter (0 all, 1 or 2 a slot, matching the ids
         * pickSim creates), then re-renders the current screen from the cached snapshot so the
         * filter applies without a reload.
         */
        @JvmStatic fun onSimMenuItemSelected(act: MainActivity, calls: List<CallRecord>, item: MenuItem): Boolean = with(act) {
            prefs.simFilter = item.itemId
            updateSimLabel()
            last?.let { current?.render(it) }
            // Warns only when a specific SIM is chosen and no call carries a slot number: with
            // every call at sim 0, picking SIM 2 shows the toast.
            if (item.itemId != 0 && calls.none { it.sim > 0 }) {
                Toast.makeText(act,
                    "This phone has not reported SIM slots yet – pull down to sync",
                    Toast.LENGTH_LONG).show()
            }
            // Returning true marks the menu click as handled.
            true
        }

        /**
         * This activity is not finished, so onResume runs again on return and refreshes the
         * banner.
         */
        @JvmStatic fun onPermissionBannerClick(act: MainActivity, banner: LinearLayout, v: View) =
            act.startActivity(Intent(banner.context, PermissionActivity::class.java).putExtra("fix", true))

        @JvmStatic fun onNavItemClick(nav: NavBar, tab: Int, v: View) = nav.select(tab)
    }

    private lateinit var prefs: Prefs
    lateinit var nav: NavBar

    private lateinit var titleView: TextView
    lateinit var appBar: AppBarLayout
    private lateinit var content: FrameLayout
    private lateinit var headerSlot: FrameLayout
    private lateinit var banner: View
    private lateinit var simLabel: TextView
    /**
     * Most recent snapshot; null until the first reload completes, so show and the SIM menu must
     * handle its absence.
     */
    var last: Snapshot? = null

    /**
     * Stays empty when onCreate leaves early for the permission screen; onResume relies on that.
     */
    private val screens = LinkedHashMap<Int, Screen>()
    private var current: Screen? = null
    /**
     * Besides skipping the permission check, this makes onResume load in the foreground instead of
     * with background = true.
     */
    var skipPermissionCheck = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        skipPermissionCheck = intent.getBooleanExtra("skip_perm", false)
        // Open the permission screen instead, unless permissions are granted or the
        // caller asked to skip this check.
        if (!skipPermissionCheck && !CallLogSync.hasPermission(this)) {
            // Finishing and returning here leaves the lateinit views unset, so nothing below may
            // run.
            startActivity(Intent(this, PermissionActivity::class.java))
            finish()
            return
        }

        val root = vbox(this).apply { setBackgroundColor(color(context, R.color.screen_bg)) }
        // Title bar, permission banner and the screen's own header share one app bar
        // that scrolls away with the content and comes back when scrolling down.
        val coordinator = CoordinatorLayout(this, null)
        appBar = AppBarLayout(this).apply {
            setBackgroundColor(color(context, R.color.screen_bg))
            stateListAnimator = null
            elevation = 0f
            // Keep the app bar flat: no lift tint while the content scrolls.
            setLiftOnScroll(false)
        }
        // Snap makes the title bar settle fully shown or fully hidden, and enter-always brings it
        // back on any downward scroll.
        appBar.addView(titleBar(), AppBarLayout.LayoutParams(MATCH, dp(this, 58)).apply {
            scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        })
        banner = permissionBanner()
        appBar.addView(banner, AppBarLayout.LayoutParams(MATCH, WRAP).apply {
            // A zero scroll flag keeps the banner pinned; the title above it can still scroll
            // away.
            scrollFlags = 0
            setMargins(
                dp(this@MainActivity, 15), dp(this@MainActivity, 4),
                dp(this@MainActivity, 15), dp(this@MainActivity, 8)
            )
        })
        headerSlot = FrameLayout(this)
        appBar.addView(headerSlot, AppBarLayout.LayoutParams(MATCH, WRAP).apply { scrollFlags = 0 })
        coordinator.addView(appBar, CoordinatorLayout.LayoutParams(MATCH, WRAP))

        content = FrameLayout(this)
        val scrollParams = CoordinatorLayout.LayoutParams(MATCH, MATCH)
        // ScrollingViewBehavior lays the content out below the app bar and links its nested
        // scrolling to the app bar.
        scrollParams.behavior = ScrollingViewBehavior()
        coordinator.addView(content, scrollParams)
        // Zero height with weight 1 gives the coordinator all space left above the 64dp nav bar.
        root.addView(coordinator, LinearLayout.LayoutParams(MATCH, 0, 1f))
        nav = NavBar()
        root.addView(nav.view, LinearLayout.LayoutParams(MATCH, dp(this, 64)))
        setContentView(root)

        // Screens must be registered before nav.select, because show looks them up here; titleView
        // is already set by titleBar.
        screens[TAB_CALLS] = CallsScreen(this)
        screens[TAB_ANALYTICS] = AnalyticsScreen(this)
        screens[TAB_CONTACTS] = ContactsScreen(this)
        screens[TAB_MORE] = SettingsScreen(this)
        // An unknown "tab" extra falls back to analytics, e.g. tab = 7 opens TAB_ANALYTICS.
        val tab = intent.getIntExtra("tab", TAB_ANALYTICS)
        nav.select(if (tab in screens) tab else TAB_ANALYTICS)
    }

    override fun onResume() {
        super.onResume()
        if (screens.isEmpty()) return  // onCreate left for the permission screen
        updateBanner()
        reload(background = !skipPermissionCheck)
    }

    /**
     * The callback caches the snapshot, renders the current screen with it, then runs done, so
     * done sees the new data on screen.
     */
    fun reload(background: Boolean = false, done: () -> Unit = {}) {
        Repo.snapshot(this, background) { snap ->
            last = snap
            current?.render(snap)
            done()
        }
    }

    /** Calls of the snapshot for the current SIM selection. */
    fun visibleCalls(snap: Snapshot): List<CallRecord> {
        // Zero means all SIMs. With sim = 1 only calls tagged 1 remain, so calls tagged 0 appear
        // only under All.
        val sim = prefs.simFilter
        return if (sim == 0) snap.calls else snap.calls.filter { it.sim == sim }
    }

    fun show(tab: Int) {
        val screen = screens[tab] ?: return
        // Reselecting the shown tab is a no-op: no re-render and no onSelected.
        if (current === screen) return
        current = screen
        titleView.text = TITLES[tab] ?: "CallSync"
        content.removeAllViews()
        content.addView(screen.view, FrameLayout.LayoutParams(MATCH, MATCH))
        headerSlot.removeAllViews()
        screen.header?.let { hdr ->
            (hdr.parent as? ViewGroup)?.removeView(hdr)
            headerSlot.addView(hdr, FrameLayout.LayoutParams(MATCH, WRAP))
        }
        // Expands without animation so the new title is visible at once.
        appBar.setExpanded(true, false)
        screen.onSelected()
        // Renders from the cache only if a snapshot exists; otherwise the screen waits for the
        // next reload.
        last?.let { screen.render(it) }
    }

    fun screen(tab: Int): Screen? = screens[tab]

    fun openCalls(group: Int?, range: TimeRange?, label: String) {
        (screens[TAB_CALLS] as CallsScreen).preset(CallStats.Filter(group, range), label)
        nav.select(TAB_CALLS)
    }

    fun openContacts(selector: Int) {
        (screens[TAB_CONTACTS] as ContactsScreen).select(selector)
        nav.select(TAB_CONTACTS)
    }

    /** Title-bar action: the icon (25dp) centered in a clickable frame with a borderless ripple. */
    private fun titleBarIconButton(icon: View, description: String, onClick: () -> Unit): FrameLayout =
        FrameLayout(this).apply {
            // The 25dp icon is centred in the 44dp frame the caller sizes.
            addView(icon, FrameLayout.LayoutParams(dp(context, 25), dp(context, 25), Gravity.CENTER))
            contentDescription = description
            isClickable = true
            isFocusable = true
            val outValue = TypedValue()
            // Resolves the theme's borderless ripple attribute to a drawable resource id.
            context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
            setBackgroundResource(outValue.resourceId)
            setOnClickListener(ScreenClickRouter(onClick, 2))
        }

    /** Shares the analytics report via WhatsApp, falling back to the share sheet. */
    private fun shareWhatsApp() {
        // Nothing to share until a snapshot has loaded.
        val snap = last ?: return
        val analytics = screens[TAB_ANALYTICS] as AnalyticsScreen
        val text = analytics.shareText(snap)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Tries the regular and the business WhatsApp packages in turn. startActivity throws when
        // a package is not installed, and the catch moves on to the next.
        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            try {
                startActivity(Intent(send).setPackage(pkg)); return
            } catch (e: Exception) {
            }
        }
        // Reached only when neither package accepted the intent.
        startActivity(Intent.createChooser(send, "Share report"))
    }

    // --- chrome ---

    private fun titleBar(): View {
        val bar = hbox(this).apply {
            setPadding(dp(context, 16), 0, dp(context, 8), 0)
        }
        // Placeholder title; show replaces it with the selected tab's title.
        titleView = t(this, "Analytics", 20.5f, R.color.text_primary, 700, 1)
        bar.addView(titleView, lp(this, 0, WRAP, weight = 1f))
        val iconTint = ColorStateList.valueOf(color(this, R.color.text_primary))
        val export = ImageView(this).apply {
            setImageResource(R.drawable.ic_export)
            imageTintList = iconTint
        }
        bar.addView(titleBarIconButton(export, "Export to Excel") {
            Export.pickRangeAndShare(this)
        }, LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)))
        // The SIM number is drawn over the SIM icon, nudged down 3dp.
        simLabel = t(this, "", 8f, R.color.text_primary, 700).apply { gravity = Gravity.CENTER }
        val sim = FrameLayout(this).apply {
            val iv = ImageView(context).apply {
                setImageResource(R.drawable.ic_sim)
                imageTintList = iconTint
            }
            addView(iv, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(simLabel, FrameLayout.LayoutParams(MATCH, MATCH).apply {
                topMargin = dp(context, 3)
            })
        }
        bar.addView(titleBarIconButton(sim, "Choose SIM") { pickSim(sim) }, LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)))
        val wa = ImageView(this).apply {
            setImageResource(R.drawable.ic_wa_share)
            imageTintList = iconTint
        }
        bar.addView(titleBarIconButton(wa, "Share report on WhatsApp") {
            shareWhatsApp()
        }, LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)))
        updateSimLabel()
        return bar
    }

    private fun updateSimLabel() {
        // Any value other than 1 or 2 shows "All".
        simLabel.text = when (prefs.simFilter) {
            1 -> "1"
            2 -> "2"
            else -> "All"
        }
    }

    private fun pickSim(anchor: View) {
        val snap = last
        // Counts use all calls of the cached snapshot, not visibleCalls. Before the first load
        // they are all zero.
        val calls = snap?.calls ?: emptyList()
        PopupMenu(this, anchor).apply {
            menu.add(0, 0, 0, "All SIMs  (${calls.size})")
            menu.add(0, 1, 1, "SIM 1  (${calls.count { it.sim == 1 }})")
            menu.add(0, 2, 2, "SIM 2  (${calls.count { it.sim == 2 }})")
            setOnMenuItemClickListener(PopupMenuItemListener(this@MainActivity, calls))
            show()
        }
    }

    /** Banner shown while any of missingPermissions() is not granted; a tap opens the permission screen. */
    private fun permissionBanner(): View = hbox(this).apply {
        background = round(context, R.color.banner_bg, 8f, R.color.banner_stroke)
        setPadding(dp(context, 10), dp(context, 7), dp(context, 10), dp(context, 7))
        isClickable = true
        isFocusable = true
        setOnClickListener(ClickRouter(this@MainActivity, 9, this))
        val badge = FrameLayout(this@MainActivity).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Ui.color(context, R.color.banner_icon_bg))
            }
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_info); imageTintList = ColorStateList.valueOf(color(context, R.color.banner_icon)) },
                FrameLayout.LayoutParams(dp(context, 17), dp(context, 17), Gravity.CENTER))
        }
        addView(badge, LinearLayout.LayoutParams(dp(this@MainActivity, 24), dp(this@MainActivity, 24)))
        // start marks where "FIX NOW" begins, so the colour, bold and underline spans cover only
        // that appended text.
        val msg = SpannableStringBuilder("Some required permissions are missing. Please fix this for accurate data. ").apply {
            val start = length
            append("FIX NOW")
            setSpan(ForegroundColorSpan(color(this@MainActivity, R.color.link_blue)), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(Typeface.BOLD), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(UnderlineSpan(), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        addView(t(this@MainActivity, msg, 12f, R.color.banner_text, 500).apply { setLineSpacing(0f, 1.1f) },
            lp(this@MainActivity, 0, WRAP, weight = 1f, left = 10))
    }

    private fun updateBanner() {
        // GONE also frees the banner's space, so the header moves up.
        banner.visibility = if (missingPermissions().isEmpty()) View.GONE else View.VISIBLE
    }

    fun missingPermissions(): List<String> {
        val needed = mutableListOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
        )
        // Notification permission is only a runtime permission on Android 13 and later, so it is
        // checked only there. Call-log access is not in this list; onCreate checks it separately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) needed.add(Manifest.permission.POST_NOTIFICATIONS)
        return needed.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    }

    /** Bottom navigation bar: one cell per tab, the selected one highlighted. */
    inner class NavBar {
        /**
         * Zero until the first select; no tab uses that value.
         */
        var selected = 0
            private set
        private val icons = HashMap<Int, ImageView>()
        private val labels = HashMap<Int, TextView>()
        val view: LinearLayout

        /**
         * The list order is the left-to-right order of the cells.
         */
        private val items = listOf(
            TAB_CALLS to (R.drawable.ic_nav_calls to "Call History"),
            TAB_ANALYTICS to (R.drawable.ic_nav_analytics to "Analytics"),
            TAB_CONTACTS to (R.drawable.ic_nav_contacts to "Contacts"),
            TAB_MORE to (R.drawable.ic_nav_more to "More"),
        )

        init {
            view = hbox(this@MainActivity).apply {
                background = GradientDrawable().apply {
                    val r = dp(context, 22).toFloat()
                    // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only
                    // the top corners are rounded.
                    cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                    setColor(Ui.color(context, R.color.nav_bg))
                }
                setPadding(dp(context, 4), dp(context, 6), dp(context, 4), dp(context, 6))
            }
            for ((tab, meta) in items) {
                val (icon, label) = meta
                val cell = vbox(view.context).apply {
                    gravity = Gravity.CENTER
                    isClickable = true
                    isFocusable = true
                    contentDescription = label
                    val outValue = TypedValue()
                    context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
                    setBackgroundResource(outValue.resourceId)
                    // Each cell carries its tab id, which onNavItemClick passes to select.
                    setOnClickListener(NavItemClickListener(tab, 1, this@NavBar))
                }
                val iv = ImageView(view.context).apply { setImageResource(icon) }
                cell.addView(iv, LinearLayout.LayoutParams(dp(view.context, 24), dp(view.context, 24)))
                val tv = t(view.context, label, 9.5f, R.color.nav_unselected, 500, 1)
                cell.addView(tv, lp(view.context, WRAP, WRAP, top = 5))
                icons[tab] = iv
                labels[tab] = tv
                // Zero width with weight 1 gives the four cells equal widths.
                view.addView(cell, LinearLayout.LayoutParams(0, MATCH, 1f))
            }
        }

        /**
         * Reselecting the current tab still recolours the cells, while show returns early for it.
         */
        fun select(tab: Int) {
            selected = tab
            for ((id, iv) in icons) {
                val tint = color(this@MainActivity, if (id == tab) R.color.nav_selected else R.color.nav_unselected)
                iv.imageTintList = ColorStateList.valueOf(tint)
                // icons and labels are filled with the same keys in init, so every id found in
                // icons also has a label.
                labels[id]!!.setTextColor(tint)
                labels[id]!!.typeface = font(this@MainActivity, if (id == tab) 600 else 500)
            }
            show(tab)
        }
    }
}
