/*
 * Tests I18n's language choice and lookup. A saved supported code wins; otherwise the system
 * locale decides, with English as the default. t() fills in arguments, returns an unknown key as
 * it is, and returns the raw template when the arguments do not fit.
 */
package com.evrafen.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class I18nTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun savedSupportedLanguageWinsElseTheSystemOne() {
        val system = Locale.getDefault()
        try {
            I18n.setLanguage(ctx, "ja")
            assertEquals("ja", I18n.getLanguage(ctx))
            // Saving an unsupported code leaves the choice to the system locale; a German locale
            // falls back to English.
            I18n.setLanguage(ctx, "fr")
            for ((locale, lang) in listOf(Locale.TAIWAN to "zh", Locale.JAPAN to "ja", Locale.GERMANY to "en")) {
                Locale.setDefault(locale)
                assertEquals(lang, I18n.getLanguage(ctx))
            }
        } finally {
            // Restores the JVM default locale so that later tests are not affected.
            Locale.setDefault(system)
        }
    }

    @Test
    fun tLooksUpFillsAndFallsBack() {
        I18n.setLanguage(ctx, "ja")
        assertEquals("微調整音量：150%（増幅 約7 dB）", I18n.t(ctx, "fine_detail_louder", 150, 7))
        I18n.setLanguage(ctx, "en")
        assertEquals("Fine Volume: 100% (Original)", I18n.t(ctx, "fine_detail_normal"))
        assertEquals("no_such_key", I18n.t(ctx, "no_such_key"))
        // A string cannot fill a %d placeholder, so the unformatted template comes back.
        assertEquals("Fine Volume: %d%% (+%d dB boost)", I18n.t(ctx, "fine_detail_louder", "many"))
    }
}
