/*
 * Reads a raw resource fully as UTF-8 text. It also exposes fixed lists of raw resource ids,
 * grouped into root and sub entries.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context
import java.io.InputStreamReader
import ru.rustore.sdk.pay.R

internal class RawResourceReader(private val context: Context) {
    /**
     * use closes the stream even when reading throws. A missing resource id throws instead of
     * returning empty text.
     */
    fun readRawResource(resId: Int) =
        context.resources.openRawResource(resId).use {
            InputStreamReader(it, Charsets.UTF_8).readText()
        }

    companion object {
        val ministryRootIds = listOf(
            R.raw.sdk_pay_ministry_of_digital_root,
        )

        /**
         * Order follows declaration, and callers iterate every entry.
         */
        val ministrySubIds = listOf(
            R.raw.sdk_pay_ministry_of_digital_sub,
            R.raw.sdk_pay_ministry_of_digital_sub_2024,
        )
    }
}
