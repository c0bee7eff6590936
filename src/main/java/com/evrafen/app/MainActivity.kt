/*
 * Main screen that keeps EqController's saved on/off state and 0..200 percent in sync with a
 * switch and a slider, and draws every label through I18n. onCreate restores the saved values
 * first and only then attaches the listeners, so restoring them neither writes settings nor starts
 * an apply. Each change is saved at once. The effect is applied on a background thread after a
 * switch toggle or when a slider drag ends. refresh() rebuilds all text from EqController's state
 * and the current language.
 */
package com.evrafen.app

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

/** 主畫面：微調開關、0..200% 滑桿、引擎狀態與語言按鈕；所有文字來自 I18n。 */
class MainActivity : Activity() {
    private lateinit var enabledSwitch: Switch
    private lateinit var fineGain: SeekBar
    private lateinit var fineDetail: TextView
    private lateinit var status: TextView
    /**
     * Pairs each language button with its language code; refresh() labels each button with the
     * "lang_<code>" string in the current language.
     */
    private val langButtons = listOf(R.id.lang_zh to I18n.LANG_ZH, R.id.lang_en to I18n.LANG_EN, R.id.lang_ja to I18n.LANG_JA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        enabledSwitch = findViewById(R.id.switch_enabled)
        fineGain = findViewById(R.id.fine_gain)
        fineDetail = findViewById(R.id.fine_detail)
        status = findViewById(R.id.status)

        enabledSwitch.isChecked = EqController.isEnabled(this)
        fineGain.progress = EqController.percent(this)
        enabledSwitch.setOnCheckedChangeListener { _, on ->
            EqController.setEnabled(this, on)
            applyInBackground()
        }
        fineGain.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Every progress step saves the percent and updates the detail line, but the
                // effect is only re-applied when the drag ends, in onStopTrackingTouch.
                EqController.setPercent(this@MainActivity, progress)
                refresh()
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) = applyInBackground()
        })
        for ((id, lang) in langButtons) {
            findViewById<Button>(id).setOnClickListener { I18n.setLanguage(this, lang); refresh() }
        }
        // A saved enabled state re-applies the effect at start-up; otherwise only the text is
        // drawn.
        if (EqController.isEnabled(this)) applyInBackground() else refresh()
    }

    /** apply may sleep, so it runs off the main thread; the screen shows "status_applying" meanwhile. */
    private fun applyInBackground() {
        // refresh() runs first so the labels are current, then the status is forced to
        // "status_applying" because EqController.applying may not be set before the thread starts.
        refresh()
        status.text = I18n.t(this, "status_applying")
        // The thread is given the application context rather than the activity.
        val app = applicationContext
        Thread {
            EqController.apply(app)
            runOnUiThread { refresh() }
        }.start()
    }

    /**
     * Rebuilds every text from scratch, so one call updates the whole screen after a language
     * switch or a finished apply.
     */
    private fun refresh() {
        title = I18n.t(this, "app_title")
        findViewById<TextView>(R.id.switch_label).text = I18n.t(this, "switch_label")
        findViewById<TextView>(R.id.fine_gain_label).text = I18n.t(this, "fine_gain_label")
        for ((id, lang) in langButtons) findViewById<Button>(id).text = I18n.t(this, "lang_$lang")
        val on = EqController.isEnabled(this)
        enabledSwitch.text = I18n.t(this, if (on) "status_active" else "status_inactive")
        val pct = EqController.percent(this)
        // The Equalizer level that EqController sets, abs(pct - 100) * 15 mB, in whole dB.
        val db = Math.abs(pct - 100) * 15 / 100
        // Example: pct 150 gives 50 * 15 = 750 mB, and 750 / 100 truncates to 7 dB; pct 50 also
        // gives 7, shown as attenuation.
        fineDetail.text = when {
            pct < 100 -> I18n.t(this, "fine_detail_quieter", pct, db)
            pct > 100 -> I18n.t(this, "fine_detail_louder", pct, db)
            else -> I18n.t(this, "fine_detail_normal")
        }
        val engine = EqController.activeEngine
        // Status precedence: off shows nothing, then a running apply, then the last failure, then
        // the active engine; enabled with no engine, such as at 100%, also shows nothing.
        status.text = when {
            !on -> ""
            EqController.applying -> I18n.t(this, "status_applying")
            // lastDiagnostics is set only when the last apply failed.
            EqController.lastDiagnostics.isNotEmpty() -> I18n.t(this, "status_failed", EqController.lastDiagnostics)
            engine != null -> I18n.t(this, "status_running", engine)
            else -> ""
        }
    }
}
