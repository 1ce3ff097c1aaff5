/*
 * An IOException that carries an HTTP status code alongside its message.
 */
package games.my.mrgs.internal.api.exceptions

import androidx.annotation.RestrictTo
import java.io.IOException

@RestrictTo
public open class MRGSHttpException(
    public val code: Int,
    message: String,
) : IOException(message)
