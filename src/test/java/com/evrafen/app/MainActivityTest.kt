/*
 * Robolectric tests of MainActivity against the shadow effect engine, checking the texts on screen
 * after start-up, switch toggles, slider drags, failures and language changes. The apply runs on a
 * background thread and posts its refresh to the main looper, so every action is followed by
 * settle(). settle() idles the looper until the status leaves the applying text. tearDown releases
 * EqController and clears the failing types, since both outlive a single test, while saved
 * settings such as the language carry over between activities within one test.
 */
package com.evrafen.app

import android.media.audiofx.AudioEffect
import android.os.Looper
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioEffect

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceEffect::class, ShadowDeviceEqualizer::class, ShadowDeviceDynamics::class])
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        EqController.release()
        ShadowDeviceEffect.failing.clear()
    }

    /**
     * setup() creates, starts and resumes the activity, so onCreate's start-up apply has already
     * begun when settle() runs.
     */
    private fun open(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(it) }

    /** Lets the background apply finish and its result reach the screen. */
    private fun settle(activity: MainActivity) {
        // Polls up to 300 times with 10 ms sleeps, about three seconds, and returns as soon as the
        // status shows anything other than the applying text; on timeout it simply returns.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.text(R.id.status) != I18n.t(activity, "status_applying")) return
            Thread.sleep(10)
        }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.toggle() {
        // A click flips the switch, whose listener saves the new state and starts an apply.
        findViewById<Switch>(R.id.switch_enabled).performClick()
        settle(this)
    }

    private fun MainActivity.slide(percent: Int) {
        val bar = findViewById<SeekBar>(R.id.fine_gain)
        // Drives the real listener in the order a user drag does: setting a changed progress fires
        // onProgressChanged, which saves the percent, and onStopTrackingTouch starts the apply.
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = percent
        listener.onStopTrackingTouch(bar)
        settle(this)
    }

    @Test
    fun startsInTheSystemLanguageAndAppliesTheSavedEffect() {
        EqController.setEnabled(ctx, true)
        EqController.setPercent(ctx, 150)
        val activity = open()
        assertEquals("Fine Volume", activity.title)
        assertEquals("Master Volume Switch", activity.text(R.id.switch_label))
        assertEquals("Fine Gain", activity.text(R.id.fine_gain_label))
        // English texts are expected here without any saved language choice.
        assertEquals("● Active (Tap to stop)", activity.text(R.id.switch_enabled))
        assertEquals(150, activity.findViewById<SeekBar>(R.id.fine_gain).progress)
        assertEquals("Active engine: Equalizer x2", activity.text(R.id.status))
    }

    @Test
    fun switchTurnsFineVolumeOnAndOff() {
        EqController.setPercent(ctx, 150)
        val activity = open()
        assertEquals("○ Disabled (Tap to start)", activity.text(R.id.switch_enabled))
        assertEquals("", activity.text(R.id.status))
        activity.findViewById<Switch>(R.id.switch_enabled).performClick()
        // Right after the click the status already reads the applying text; the result only
        // appears once settle() runs the posted refresh.
        assertEquals("Applying effect…", activity.text(R.id.status))
        settle(activity)
        assertEquals("● Active (Tap to stop)", activity.text(R.id.switch_enabled))
        // 150% gives 750 mB, shown as 7 dB.
        assertEquals("Fine Volume: 150% (+7 dB boost)", activity.text(R.id.fine_detail))
        assertEquals("Active engine: Equalizer x2", activity.text(R.id.status))

        activity.toggle()
        assertEquals("○ Disabled (Tap to start)", activity.text(R.id.switch_enabled))
        assertEquals("", activity.text(R.id.status))
        assertNull(EqController.activeEngine)
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty())
    }

    @Test
    fun sliderSetsThePercentAndTheDetailLine() {
        val activity = open()
        activity.toggle()
        activity.slide(50)
        assertEquals(50, EqController.percent(ctx))
        // 50% gives the same 7 dB, shown as attenuation.
        assertEquals("Fine Volume: 50% (-7 dB attenuation)", activity.text(R.id.fine_detail))
        assertEquals("Active engine: Equalizer x2", activity.text(R.id.status))
        activity.slide(100)
        assertEquals("Fine Volume: 100% (Original)", activity.text(R.id.fine_detail))
        // At 100% the effects are removed and no engine is active, so the status line is empty.
        assertEquals("", activity.text(R.id.status))
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty())
    }

    @Test
    fun failedApplyShowsTheDiagnostics() {
        ShadowDeviceEffect.failing += listOf(AudioEffect.EFFECT_TYPE_EQUALIZER, AudioEffect.EFFECT_TYPE_DYNAMICS_PROCESSING).map { it.toString() }
        EqController.setEnabled(ctx, true)
        EqController.setPercent(ctx, 150)
        val activity = open()
        // The screen builds its own message from status_failed and lastDiagnostics in the current
        // language, not from the string that apply returns.
        assertEquals("Audio effect failed\n" + EqController.lastDiagnostics, activity.text(R.id.status))
    }

    @Test
    fun languageButtonsChangeEveryTextAndTheChoiceStays() {
        val activity = open()
        activity.findViewById<TextView>(R.id.lang_ja).performClick()
        assertEquals("微調音量", activity.title)
        assertEquals("微調整機能スイッチ", activity.text(R.id.switch_label))
        assertEquals("微調整ゲイン", activity.text(R.id.fine_gain_label))
        assertEquals("○ 停止中（タップで起動）", activity.text(R.id.switch_enabled))
        assertEquals("微調整音量：100%（原音量）", activity.text(R.id.fine_detail))
        assertEquals("日本語", activity.text(R.id.lang_ja))

        // A new activity shows Japanese again because the choice is saved, not held by the first
        // activity.
        val reopened = open()
        assertEquals("微調整機能スイッチ", reopened.text(R.id.switch_label))
        reopened.findViewById<TextView>(R.id.lang_zh).performClick()
        assertEquals("微調功能總開關", reopened.text(R.id.switch_label))
    }
}
