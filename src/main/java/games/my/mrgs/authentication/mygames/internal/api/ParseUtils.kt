/*
 * Turns the user object of a My Games authentication response into an MRGSUser. parseUser reads
 * user_id and the nested profile_fields object, then hands full name, gender and birthday to the
 * private helpers. If profile_fields is missing, an empty object is used instead, so every profile
 * value falls back to empty.
 */
package games.my.mrgs.authentication.mygames.internal.api

import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.internal.AuthUser
import games.my.mrgs.authentication.mygames.MRGSMyGames
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

object ParseUtils {

    fun parseUser(data: JSONObject): MRGSUser {
        // A missing user_id becomes "-1".
        val userId = data.optString("user_id", "-1")
        val profileFields = data.optJSONObject("profile_fields") ?: JSONObject()

        return AuthUser.builder(userId, MRGSMyGames.SOCIAL_ID)
            .withNickName(profileFields.optString("nickname", ""))
            .withFirstName(profileFields.optString("first_name", ""))
            .withLastName(profileFields.optString("last_name", ""))
            .withFullName(parseFullName(profileFields))
            .withGender(parseGender(profileFields))
            .withBirthDate(parseBirthday(profileFields))
            .build()
    }

    /**
     * Returns a name only when both parts are non-empty: first_name "Ann" with no last_name gives
     * "", not "Ann".
     */
    private fun parseFullName(profileFields: JSONObject): String {
        val firstName = profileFields.optString("first_name", "")
        if (firstName.isNullOrEmpty()) {
            return ""
        }

        val lastName = profileFields.optString("last_name", "")
        if (lastName.isNullOrEmpty()) {
            return ""
        }

        return "$firstName $lastName"
    }

    /**
     * Reformats yyyy-MM-dd to dd.MM.yyyy, so "1990-05-17" becomes "17.05.1990". An absent value,
     * the all-zero date or a parse failure each yield an empty string.
     */
    private fun parseBirthday(profileFields: JSONObject): String {
        val oldFormattedDate = profileFields.optString("birthday")
        if (oldFormattedDate.isNullOrEmpty() || oldFormattedDate == "0000-00-00") {
            return ""
        }
        return try {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(oldFormattedDate)
            val newFormat = SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH)
            date?.let { newFormat.format(it) } ?: ""
        } catch (e: Exception) {
            MRGSLog.error("ParseUtils#parseBirthday failed: $e")
            ""
        }
    }

    /**
     * A missing gender defaults to "u", which maps to unknown. Any value other than "m" or "u",
     * including an empty string, maps to female.
     */
    private fun parseGender(profileFields: JSONObject): String = when (profileFields.optString("gender", "u")) {
        "m" -> "male"
        "u" -> "unknown"
        else -> "female"
    }
}
