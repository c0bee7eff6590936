/*
 * Picks the UI language and looks up localized display strings for it. The chosen language code is
 * kept in a private SharedPreferences file. getLanguage prefers a saved supported code and
 * otherwise maps the system locale. t calls getLanguage on every lookup, selects a template from
 * the in-memory STRINGS table with fallbacks, and fills in any arguments. Because the language is
 * reread each time, calling setLanguage changes the result of the next t call.
 */
package com.evrafen.app

import android.content.Context
import java.util.Locale

object I18n {
    /**
     * The preferences file name and this key together locate the saved choice. Changing either one
     * hides choices saved earlier, so getLanguage falls back to the system locale.
     */
    const val PREFS_NAME = "ui_lang_prefs"
    const val KEY_LANG = "selected_lang"

    /**
     * Serves as the allow-list for saved values in getLanguage. The three codes match the
     * top-level keys of STRINGS and the LANG_* constants below.
     */
    val SUPPORTED_LANGS = listOf("zh", "en", "ja")
    const val LANG_ZH = "zh"
    const val LANG_EN = "en"
    const val LANG_JA = "ja"

    /**
     * Resolution order: a saved supported code wins; otherwise the system locale's language is
     * mapped. For example, with nothing saved, a fr-FR system gives "en" and a zh-TW system gives
     * "zh".
     */
    fun getLanguage(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_LANG, null)
        // A saved value outside SUPPORTED_LANGS, such as "de" written through setLanguage, is not
        // returned here; the system locale decides instead.
        if (saved != null && SUPPORTED_LANGS.contains(saved)) {
            return saved
        }
        // Only the language subtag is compared, so every Chinese region or script variant maps to
        // the single "zh" table.
        val systemLang = Locale.getDefault().language
        return when {
            systemLang == "zh" -> LANG_ZH
            systemLang == "ja" -> LANG_JA
            else -> LANG_EN
        }
    }

    /**
     * lang is not checked against SUPPORTED_LANGS. apply() updates the in-memory preferences at
     * once and writes to disk asynchronously, so the next getLanguage or t call already sees the
     * new value.
     */
    fun setLanguage(context: Context, lang: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANG, lang).apply()
    }

    /**
     * Lookup order is the current language, then the English table, then the raw key, so t(ctx,
     * "missing_key") returns "missing_key".
     */
    fun t(context: Context, key: String, vararg args: Any): String {
        val lang = getLanguage(context)
        // Falls back to English, then to the key itself
        val strTemplate = STRINGS[lang]?.get(key) ?: STRINGS["en"]?.get(key) ?: key
        // Formatting runs only when args are given. A template with a bare percent sign, such as
        // "fine_detail_normal" ("100%"), therefore comes back verbatim when called without args.
        return if (args.isEmpty()) strTemplate else {
            // A template that does not match its arguments, such as "%d" given a String, makes
            // String.format throw, and the catch then returns the unformatted template. For
            // example, t(ctx, "sys_volume_val", 5, 15) in English yields "System Volume: 5 / 15
            // steps".
            try { String.format(strTemplate, *args) } catch (_: Exception) { strTemplate }
        }
    }

    /**
     * Keyed by language code, then by string key. The three tables share one key set and keep
     * placeholders in the same order, so the same args work in every language. A key missing from
     * zh or ja resolves to the English text. Formatted entries write "%%" for a literal percent
     * sign, so "fine_detail_louder" with 150 and 3 gives "Fine Volume: 150% (+3 dB boost)".
     */
    private val STRINGS = mapOf(
        "zh" to mapOf(
            "app_title" to "微調音量",
            "app_badge" to "雙向音量增益",
            "intro_title" to "🎵 突破系統極限",
            "intro_desc" to "可調得比系統最小格更安靜，也可超額放大突破上限。\n• 調更小：系統音量設 1 格，微調拉至 100% 以下。\n• 調更大：系統音量調最大，微調拉至 100% 以上。",
            "switch_label" to "微調功能總開關",
            "switch_desc" to "全域音效增益服務（Session 0）",
            "status_active" to "● 運作中（點擊關閉）",
            "status_inactive" to "○ 已關閉（點擊啟用）",
            "fine_gain_label" to "微調增益",
            "fine_detail_quieter" to "微調音量：%d%%（衰減約 %d dB）",
            "fine_detail_louder" to "微調音量：%d%%（放大約 %d dB）",
            "fine_detail_normal" to "微調音量：100%（原音量）",
            "fine_hint" to "0% 極限靜音 ⇄ 100% 原音 ⇄ 200% 超額放大",
            "sys_volume_label" to "系統音量",
            "sys_volume_val" to "系統音量：%d / %d 格",
            "status_applying" to "音效套用中…",
            "status_running" to "引擎運作中：%s",
            "status_failed" to "套用音效失敗\n%s",
            "donation_title" to "喜歡雙向微調嗎？請作者喝杯咖啡 ☕",
            "donation_subtitle" to "選用 SOL、USDC 或 SKR 打賞支持",
            "donation_desc" to "本專案完全無廣告，輕鬆使用。若雙向微調改善了你的聆聽體驗，歡迎自由打賞贊助支持後續維護！✨",
            "wallet_connected" to "錢包：已連接 %s",
            "wallet_not_connected" to "錢包：未連接（連接後可即時查餘額）",
            "btn_disconnect" to "中斷連接",
            "btn_connect" to "連接錢包顯示餘額（可不連接）",
            "btn_connecting" to "連接中…",
            "token_label" to "贊助代幣",
            "amount_label" to "贊助金額",
            "custom_amount_hint" to "自訂金額（%s）",
            "btn_send" to "發送贊助 ✨",
            "toast_no_address" to "開發者尚未設定收款地址",
            "toast_invalid_amount" to "請輸入有效的金額",
            "toast_no_wallet" to "找不到支援 Solana Pay 的錢包 App，請先安裝 Phantom 或 Solflare",
            "toast_wallet_cancelled" to "連接取消，或找不到支援的錢包 App",
            "balance_querying" to "%s 餘額：查詢中…",
            "balance_success" to "%s 餘額：%s %s",
            "balance_failed" to "%s 餘額：查詢失敗（%s）",
            "mode_light" to "☀️ 淺色",
            "mode_dark" to "🌙 深色",
            "lang_zh" to "繁中",
            "lang_en" to "EN",
            "lang_ja" to "日本語"
        ),
        "en" to mapOf(
            "app_title" to "Fine Volume",
            "app_badge" to "Dual Boost Engine",
            "intro_title" to "🎵 Beyond Audio Limits",
            "intro_desc" to "Tune quieter than step 1, or boost beyond standard max volume.\n• Quieter: Set system volume to 1, slide Fine Volume below 100%.\n• Louder: Max out system volume, slide Fine Volume above 100%.",
            "switch_label" to "Master Volume Switch",
            "switch_desc" to "Global audio gain service (Session 0)",
            "status_active" to "● Active (Tap to stop)",
            "status_inactive" to "○ Disabled (Tap to start)",
            "fine_gain_label" to "Fine Gain",
            "fine_detail_quieter" to "Fine Volume: %d%% (-%d dB attenuation)",
            "fine_detail_louder" to "Fine Volume: %d%% (+%d dB boost)",
            "fine_detail_normal" to "Fine Volume: 100% (Original)",
            "fine_hint" to "0% Ultra Quiet ⇄ 100% Original ⇄ 200% Max Boost",
            "sys_volume_label" to "System Volume",
            "sys_volume_val" to "System Volume: %d / %d steps",
            "status_applying" to "Applying effect…",
            "status_running" to "Active engine: %s",
            "status_failed" to "Audio effect failed\n%s",
            "donation_title" to "Loving Fine Volume? Buy me a coffee ☕",
            "donation_subtitle" to "Support via SOL, USDC or SKR",
            "donation_desc" to "Completely ad-free and easy to use. If dual-gain volume helped your audio experience, voluntary tips are warmly appreciated! ✨",
            "wallet_connected" to "Wallet: Connected %s",
            "wallet_not_connected" to "Wallet: Not connected (connect to view balance)",
            "btn_disconnect" to "Disconnect",
            "btn_connect" to "Connect Wallet for Balance (Optional)",
            "btn_connecting" to "Connecting…",
            "token_label" to "Select Token",
            "amount_label" to "Select Amount",
            "custom_amount_hint" to "Custom amount (%s)",
            "btn_send" to "Send Tip ✨",
            "toast_no_address" to "Developer has not configured receiving address",
            "toast_invalid_amount" to "Please enter a valid amount",
            "toast_no_wallet" to "No Solana Pay compatible wallet found (Phantom / Solflare)",
            "toast_wallet_cancelled" to "Connection cancelled or no compatible wallet found",
            "balance_querying" to "%s Balance: checking…",
            "balance_success" to "%s Balance: %s %s",
            "balance_failed" to "%s Balance: query failed (%s)",
            "mode_light" to "☀️ Light",
            "mode_dark" to "🌙 Dark",
            "lang_zh" to "繁中",
            "lang_en" to "EN",
            "lang_ja" to "日本語"
        ),
        "ja" to mapOf(
            "app_title" to "微調音量",
            "app_badge" to "双方向ゲイン",
            "intro_title" to "🎵 システムの限界を超える",
            "intro_desc" to "最小音量よりも静かに、最大音量よりも大きく調整可能。\n• より静かに：端末音量を1にして微調を100%未満に。\n• より大きく：端末音量を最大にして微調を100%以上に。",
            "switch_label" to "微調整機能スイッチ",
            "switch_desc" to "グローバルオーディオゲイン（Session 0）",
            "status_active" to "● 稼働中（タップで停止）",
            "status_inactive" to "○ 停止中（タップで起動）",
            "fine_gain_label" to "微調整ゲイン",
            "fine_detail_quieter" to "微調整音量：%d%%（減衰 約%d dB）",
            "fine_detail_louder" to "微調整音量：%d%%（増幅 約%d dB）",
            "fine_detail_normal" to "微調整音量：100%（原音量）",
            "fine_hint" to "0% 最小静音 ⇄ 100% 原音 ⇄ 200% 最大増幅",
            "sys_volume_label" to "システム音量",
            "sys_volume_val" to "システム音量：%d / %d 段階",
            "status_applying" to "音効を適用中…",
            "status_running" to "動作中：%s",
            "status_failed" to "適用の失敗\n%s",
            "donation_title" to "気に入っていただけましたか？珈琲を一杯 ☕",
            "donation_subtitle" to "SOL・USDC・SKR で応援",
            "donation_desc" to "完全広告なしで快適。双方向微調整がお役に立ちましたら、温かいご支援をお願いします！✨",
            "wallet_connected" to "ウォレット：接続済み %s",
            "wallet_not_connected" to "ウォレット：未接続（残高照会が可能）",
            "btn_disconnect" to "切断する",
            "btn_connect" to "ウォレット接続で残高表示（任意）",
            "btn_connecting" to "接続中…",
            "token_label" to "応援トークン",
            "amount_label" to "応援金額",
            "custom_amount_hint" to "金額を自由入力（%s）",
            "btn_send" to "チップを送る ✨",
            "toast_no_address" to "受取アドレスが未設定です",
            "toast_invalid_amount" to "有効な金額を入力してください",
            "toast_no_wallet" to "Solana Pay対応ウォレット（Phantom等）が見つかりません",
            "toast_wallet_cancelled" to "接続がキャンセルされたか、アプリが見つかりません",
            "balance_querying" to "%s 残高：照会中…",
            "balance_success" to "%s 残高：%s %s",
            "balance_failed" to "%s 残高：照会失敗（%s）",
            "mode_light" to "☀️ ライト",
            "mode_dark" to "🌙 ダーク",
            "lang_zh" to "繁中",
            "lang_en" to "EN",
            "lang_ja" to "日本語"
        )
    )
}
