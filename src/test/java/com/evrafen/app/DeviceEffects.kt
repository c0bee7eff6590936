/*
 * Robolectric shadows that let tests choose which audio effect types fail, and that give Equalizer
 * and DynamicsProcessing the parameters the controller reads. ShadowDeviceEffect intercepts native
 * setup for every AudioEffect. The two subclasses answer default-parameter queries by matching the
 * requested key through answer(), chaining the matches with the elvis operator and ending in an
 * empty result.
 */
package com.evrafen.app

import android.media.audiofx.AudioEffect
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.os.Parcel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect
import java.nio.ByteBuffer
import java.util.Optional

/**
 * Test shadows that stand for the device's effect engine: the effect types in [failing] fail to
 * start, the Equalizer has 5 bands, no presets and a level range of -1200..1200 mB, and every
 * live effect is listed by ShadowAudioEffect.getAudioEffects().
 */
@Implements(AudioEffect::class)
open class ShadowDeviceEffect : ShadowAudioEffect() {
    companion object {
        /**
         * Mutable state shared by all effects and tests; tests add effect type UUID strings here
         * and clear it in tearDown.
         */
        val failing = mutableSetOf<String>()
    }

    /**
     * Returns ERROR_NO_INIT for a listed type; otherwise it delegates to ShadowAudioEffect's
     * shorter native_setup, dropping the device and probe arguments and passing no source parcel.
     */
    @Implementation
    protected fun native_setup(
        self: Any?, type: String, uuid: String, priority: Int, session: Int, deviceType: Int,
        deviceAddress: String?, id: IntArray, desc: Array<Any?>, source: Parcel?, probe: Boolean,
    ): Int = if (type in failing) AudioEffect.ERROR_NO_INIT
    else native_setup(self, type, uuid, priority, session, id, desc, null)

    /**
     * Matches only when the requested parameter is exactly the four-byte int encoding of key; a
     * null return lets the caller try the next key.
     */
    protected fun answer(param: ByteBuffer, key: Int, value: ByteArray): Optional<ByteBuffer>? =
        if (param == ByteBuffer.wrap(AudioEffect.intToByteArray(key))) Optional.of(ByteBuffer.wrap(value)) else null
}

@Implements(Equalizer::class)
class ShadowDeviceEqualizer : ShadowDeviceEffect() {
    /**
     * The level range is answered as two concatenated shorts, minimum then maximum.
     */
    override fun getDefaultParameter(param: ByteBuffer): Optional<ByteBuffer> =
        answer(param, Equalizer.PARAM_NUM_BANDS, AudioEffect.shortToByteArray(5))
            ?: answer(param, Equalizer.PARAM_GET_NUM_OF_PRESETS, AudioEffect.shortToByteArray(0))
            ?: answer(param, Equalizer.PARAM_LEVEL_RANGE, AudioEffect.concatArrays(
                AudioEffect.shortToByteArray(-1200), AudioEffect.shortToByteArray(1200)))
            ?: Optional.empty()
}

@Implements(DynamicsProcessing::class)
class ShadowDeviceDynamics : ShadowDeviceEffect() {
    // Two channels (param 16, PARAM_GET_CHANNEL_COUNT).
    override fun getDefaultParameter(param: ByteBuffer): Optional<ByteBuffer> =
        answer(param, 16, AudioEffect.intToByteArray(2)) ?: Optional.empty()
}
