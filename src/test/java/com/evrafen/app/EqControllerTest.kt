/*
 * Robolectric tests that drive EqController through applyAt and check the effects left live in
 * ShadowAudioEffect's registry. They cover the band level at several percents, the no-effect cases
 * at 100% or when disabled, the fallback from Equalizer to DynamicsProcessing with the silence
 * track, and the diagnostics when every engine fails. EqController and the failing set are shared
 * state, so tearDown releases everything and clears the failures after each test.
 */
package com.evrafen.app

import android.media.AudioTrack
import android.media.audiofx.AudioEffect
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDeviceEffect::class, ShadowDeviceEqualizer::class, ShadowDeviceDynamics::class])
class EqControllerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val eqType = AudioEffect.EFFECT_TYPE_EQUALIZER.toString()
    private val dpType = AudioEffect.EFFECT_TYPE_DYNAMICS_PROCESSING.toString()

    @After
    fun tearDown() {
        EqController.release()
        ShadowDeviceEffect.failing.clear()
    }

    /**
     * Saves the enabled flag and the percent, then applies; apply returns null on success and an
     * error message otherwise.
     */
    private fun applyAt(percent: Int, enabled: Boolean = true): String? {
        EqController.setEnabled(ctx, enabled)
        EqController.setPercent(ctx, percent)
        return EqController.apply(ctx)
    }

    /**
     * Collects the band levels of every live Equalizer in order; two 5-band equalizers give a list
     * of 10.
     */
    private fun bandLevels() = ShadowAudioEffect.getAudioEffects().filterIsInstance<Equalizer>()
        .flatMap { eq -> (0 until eq.numberOfBands).map { eq.getBandLevel(it.toShort()).toInt() } }

    @Test
    fun boostSetsEveryBandOfTwoEqualizers() {
        assertNull(applyAt(150))
        assertEquals("Equalizer x2", EqController.activeEngine)
        // 150% gives (150 - 100) * 15 = 750 mB on every band, and no silence track is needed when
        // an Equalizer works.
        assertEquals(List(10) { 750 }, bandLevels())
        assertFalse(SilencePlayer.running)
    }

    @Test
    fun levelFollowsPercentWithinDeviceRange() {
        applyAt(50)
        assertEquals(List(10) { -750 }, bandLevels())
        applyAt(0)
        // 0% would be -1500 mB, but it is held to the shadow's -1200 minimum.
        assertEquals(List(10) { -1200 }, bandLevels())
        // 250 is stored as 200, giving 1500 mB, which is held to the 1200 maximum.
        applyAt(250)
        assertEquals(200, EqController.percent(ctx))
        assertEquals(List(10) { 1200 }, bandLevels())
        EqController.setPercent(ctx, -5)
        assertEquals(0, EqController.percent(ctx))
    }

    @Test
    fun offOrAtHundredCreatesNoEffectAndStopsSilence() {
        applyAt(150)
        SilencePlayer.start()
        assertNull(applyAt(100))
        assertNull(EqController.activeEngine)
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty())
        assertFalse(SilencePlayer.running)
        applyAt(150)
        assertNull(applyAt(150, enabled = false))
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty())
    }

    @Test
    fun failingEqualizerFallsBackToDynamicsProcessingWithSilence() {
        val played = mutableListOf<Byte>()
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, data: ByteArray, _ -> played += data.toList() }
        ShadowDeviceEffect.failing += eqType
        assertNull(applyAt(200))
        assertEquals("DynamicsProcessing（靜音喚醒）", EqController.activeEngine)
        val dp = ShadowAudioEffect.getAudioEffects().single() as DynamicsProcessing
        // With the Equalizer failing, 200% is carried by the DynamicsProcessing input gain on
        // channel 0.
        assertEquals(30f, dp.getInputGainByChannelIndex(0), 0.001f)
        assertTrue(SilencePlayer.running)
        // The silence track must actually write audio data, and all of it must be zero bytes.
        assertTrue(played.isNotEmpty() && played.all { it == 0.toByte() })

        // Once silence was needed, later applies keep it playing from the start.
        ShadowDeviceEffect.failing.clear()
        assertNull(applyAt(150))
        assertEquals("Equalizer x2（靜音喚醒）", EqController.activeEngine)
        assertTrue(SilencePlayer.running)
    }

    @Test
    fun everythingFailingReturnsTheDiagnostics() {
        ShadowDeviceEffect.failing += listOf(eqType, dpType)
        val error = applyAt(150)!!
        assertNull(EqController.activeEngine)
        assertEquals("套用音效失敗\n" + EqController.lastDiagnostics, error)
        // Each attempt is recorded: two Equalizer steps under R1, two under R2, then the
        // DynamicsProcessing step.
        for (step in listOf("R1 建立 EQ#0", "R1 建立 EQ#1", "R2 建立 EQ#0", "R2 建立 EQ#1", "DP 建立")) {
            assertTrue(step, EqController.lastDiagnostics.contains(step))
        }
    }

    @Test
    fun releaseDetachesEveryEffectAndSilence() {
        ShadowDeviceEffect.failing += eqType
        applyAt(150)
        EqController.release()
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty())
        assertFalse(SilencePlayer.running)
        assertNull(EqController.activeEngine)
    }
}
