package com.evrafen.app

import android.content.Context
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.os.Build
import android.util.Log

/**
 * 以系統 audio effect 把音量推過 100%。
 *
 * 先建立 Equalizer；若失敗，以同 session 靜音播放喚醒後再試一輪，
 * 仍失敗則改用 DynamicsProcessing 備援。
 */
object EqController {
    /**
     * All four keys live in one private SharedPreferences file, read fresh by isEnabled and
     * percent on every apply, so setters take effect only at the next apply call.
     */
    private const val PREFS = "fine_volume"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PERCENT = "percent"
    private const val TAG = "EqController"

    /**
     * Holds up to two Equalizers per round that passed configuration; it is emptied only by
     * releaseEffects, so its size is what activeEngine reports.
     */
    private val eqs = mutableListOf<Equalizer>()
    private var dp: DynamicsProcessing? = null

    /** 目前生效的音效引擎描述；沒有則為 null。 */
    var activeEngine: String? = null
        private set
    /** 最近一次嘗試的診斷文字（給 UI 顯示）。 */
    var lastDiagnostics: String = ""
        private set

    /** 是否需要同 session 靜音播放才能讓效果生效。 */
    private var needSilence = false

    /** apply 進行中。 */
    @Volatile
    var applying = false
        private set

    /**
     * Defaults to false, so an unset preference makes applyInternal release everything and return
     * null.
     */
    fun isEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)

    /**
     * Defaults to 100, which applyInternal treats as no change and releases all effects.
     */
    fun percent(context: Context): Int =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_PERCENT, 100)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * Values outside 0..200 are clamped before storing, e.g. 250 is saved as 200, which keeps
     * boostPct within -100..100.
     */
    fun setPercent(context: Context, percent: Int) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_PERCENT, percent.coerceIn(0, 200)).apply()
    }

    /**
     * Shares the object monitor with release, so an apply and a release never interleave; the
     * volatile applying flag lets other threads see that an apply is running without taking the
     * lock.
     */
    @Synchronized
    fun apply(context: Context): String? {
        applying = true
        // Returns null when effects are off or applied, or a user-facing error text when no engine
        // could be created.
        try { return applyInternal(context) } finally { applying = false }
    }

    private fun applyInternal(ctx: Context): String? {
        val enabled = isEnabled(ctx)
        val pct = percent(ctx)
        // Effects from the previous call are released first, so repeated applies never stack
        // several gains on the same output.
        releaseEffects()
        lastDiagnostics = ""
        activeEngine = null

        // At 100% or when disabled nothing is created and the silence state is reset, so the next
        // enable starts again without silence first.
        if (!enabled || pct == 100) {
            SilencePlayer.stop()
            needSilence = false
            return null
        }

        val sb = StringBuilder()
        // needSilence is set only after an earlier apply succeeded while silence played, so that
        // apply is replayed at once instead of retrying.
        if (needSilence) {
            SilencePlayer.start()
            Thread.sleep(300)
        }

        val boostPct = pct - 100  // -100..100

        // ── Round 1：有音訊（若原本需要）+ EQ×2 ─────────────────────
        val eqLevel = (boostPct * 15).toShort()  // -1500..1500 mB
        // e.g. 150% gives boostPct 50 and 750 mB (7.5 dB) on every band; 0% gives -1500 mB.
        tryEqualizers(eqLevel, sb, round = 1)

        // ── Round 2：若無 EQ，開始靜音播放再試 ──
        if (eqs.isEmpty() && !needSilence) {
            // Round 2 runs only when round 1 created nothing and silence was not already playing;
            // otherwise it would repeat round 1 unchanged.
            SilencePlayer.start()
            Thread.sleep(300)
            tryEqualizers(eqLevel, sb, round = 2)
        }

        // ── 備援：DynamicsProcessing ──────────────────────────────
        if (eqs.isEmpty()) {
            // For example 150% gives boostPct 50 and 15 dB, and 0% gives -30 dB.
            val dbGain = boostPct * 0.3f
            tryDynamicsProcessing(dbGain, sb)
        }

        // 有成功建立且靜音播放中，之後保持靜音播放以維持 session 有音訊
        if ((eqs.isNotEmpty() || dp != null) && SilencePlayer.running) {
            // Kept true until release or a disabled/100% apply, so later applies start silence
            // before round 1.
            needSilence = true
        }

        activeEngine = when {
            eqs.isNotEmpty() -> "Equalizer x" + eqs.size + (if (needSilence) "（靜音喚醒）" else "")
            dp != null -> "DynamicsProcessing" + (if (needSilence) "（靜音喚醒）" else "")
            else -> null
        }
        // With no engine the collected per-step errors are prefixed with OS and device details,
        // logged, and returned, and silence playback is stopped.
        if (activeEngine == null) {
            val diag = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), " +
                "${Build.MANUFACTURER} ${Build.MODEL}\n${sb.toString().trim()}"
            lastDiagnostics = diag
            Log.e(TAG, diag)
            SilencePlayer.stop()
            return "套用音效失敗\n$diag"
        }
        lastDiagnostics = ""
        return null
    }

    /**
     * Tries to create two Equalizers on session 0; a failed constructor is recorded with its round
     * and index and skipped, and one that fails configuration is released.
     */
    private fun tryEqualizers(level: Short, sb: StringBuilder, round: Int) {
        for (i in 0..1) {
            val eq = try {
                Equalizer(0, 0)
            } catch (e: Throwable) {
                sb.append("R$round 建立 EQ#$i: ${e.javaClass.simpleName} ${e.message}\n")
                continue
            }
            if (configureEqualizer(eq, level, sb, "R$round EQ#$i")) {
                eqs.add(eq)
            } else {
                try { eq.release() } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Tries enable-then-set first and, if that throws, set-then-enable on the same instance; false
     * tells the caller to release it.
     */
    private fun configureEqualizer(eq: Equalizer, level: Short, sb: StringBuilder, tag: String): Boolean {
        return try {
            eq.setEnabled(true)
            setEqLevels(eq, level)
            true
        } catch (e: Throwable) {
            sb.append("$tag 先啟用: ${e.javaClass.simpleName} ${e.message}\n")
            try {
                setEqLevels(eq, level)
                eq.setEnabled(true)
                true
            } catch (e2: Throwable) {
                sb.append("$tag 後啟用: ${e2.javaClass.simpleName} ${e2.message}\n")
                false
            }
        }
    }

    private fun setEqLevels(eq: Equalizer, level: Short) {
        val bands = eq.numberOfBands.toInt()
        val range = eq.bandLevelRange
        // The level is clamped to the device's band range, e.g. 1500 mB on a device reporting
        // -1200..1200 becomes 1200 on every band.
        val clamped = level.coerceIn(range[0], range[1])
        for (b in 0 until bands) eq.setBandLevel(b.toShort(), clamped)
    }

    /**
     * Needs API 28; the config has two channels, one band in each stage and the limiter in use,
     * and only the input gain is changed.
     */
    private fun tryDynamicsProcessing(db: Float, sb: StringBuilder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            sb.append("DP: Android 版本不支援（需 9+）\n")
            return
        }
        val cfg = try {
            DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                2, true, 1, true, 1, true, 1, true,
            ).build()
        } catch (e: Throwable) {
            sb.append("DP 建立設定: ${e.javaClass.simpleName} ${e.message}\n"); return
        }
        val p = try { DynamicsProcessing(0, 0, cfg) } catch (e: Throwable) {
            sb.append("DP 建立: ${e.javaClass.simpleName} ${e.message}\n"); return
        }
        // With percent in 0..200 the gain stays within -30..30 dB, so this clamp leaves it
        // unchanged.
        val gain = db.coerceIn(-60f, 60f)
        try {
            p.setEnabled(true)
            p.setInputGainAllChannelsTo(gain)
            dp = p
        } catch (e: Throwable) {
            sb.append("DP 先啟用: ${e.javaClass.simpleName} ${e.message}\n")
            // dp is assigned only once both calls succeed; on failure the instance is released and
            // dp stays null, which sends applyInternal to its failure path.
            try { p.setInputGainAllChannelsTo(gain); p.setEnabled(true); dp = p }
            catch (e2: Throwable) {
                sb.append("DP 後啟用: ${e2.javaClass.simpleName} ${e2.message}\n")
                try { p.release() } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Each release is wrapped so one failing effect does not stop the rest from being released and
     * the references cleared.
     */
    private fun releaseEffects() {
        eqs.forEach { try { it.setEnabled(false); it.release() } catch (_: Throwable) {} }
        eqs.clear()
        try { dp?.setEnabled(false); dp?.release() } catch (_: Throwable) {}
        dp = null
        activeEngine = null
    }

    @Synchronized
    fun release() {
        releaseEffects()
        SilencePlayer.stop()
        // Clearing needSilence makes the next apply try without silence first.
        needSilence = false
    }
}
