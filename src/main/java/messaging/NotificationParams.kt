/*
 * Wraps one payload whose meaning depends on an integer type chosen at construction: a Bundle of
 * message data (type 2), a SharedPreferences store (type 3), an empty HashSet (type 0), or any
 * value passed in. Most of the code reads the Bundle; every typed getter goes through
 * getRawString, which falls back from a "gcm.n." key to its "gcm.notification." form, and then
 * parses the text, logging and returning null when parsing fails instead of throwing. The
 * preferences constructor clears stored state when a marker file in the no-backup directory is
 * missing but the preferences are not empty. get, apply2 and toString cast the payload to what
 * their type expects.
 */
package messaging

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.core.content.ContextCompat

import app.callbacks.UploadRequest
import app.functions.PairFunction

import app.readers.ReaderTask2

import app.text.QueryEncoder
import app.text.Transform

import app.results.ResultCallback

import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.HashSet
import java.util.MissingFormatArgumentException

import app.posting.ResultPoster

import org.json.JSONArray
import org.json.JSONException

/**
 * Methods cast payload without checking type, so calling a Bundle getter on a non-Bundle instance
 * throws ClassCastException.
 */
class NotificationParams : ResultCallback, PairFunction {
    // Selects which role this instance plays
    @JvmField
    val type: Int

    // Wrapped value; its type depends on [type]
    @JvmField
    var payload: Any? = null

    constructor(type: Int) {
        this.type = type
    }

    constructor(value: Any?, type: Int) {
        this.type = type
        this.payload = value
    }

    constructor() {
        this.type = 0
        this.payload = HashSet<Any>()
    }

    /**
     * Files in the no-backup directory are excluded from backups, so a missing marker file next to
     * non-empty preferences means the preferences were restored from another install; they are
     * cleared once, and the file's presence stops this check on later constructions.
     */
    constructor(context: Context) {
        this.type = 3
        val sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", 0)
        this.payload = sharedPreferences
        val noBackupDir = ContextCompat.getNoBackupFilesDir(context)
        val file = File(noBackupDir, "com.google.android.gms.appid-no-backup")
        if (!file.exists()) {
            try {
                // If createNewFile returns false because the file appeared meanwhile, the
                // preferences are left untouched.
                if (file.createNewFile()) {
                    val isAppidEmpty = synchronized(this) {
                        sharedPreferences.all.isEmpty()
                    }

                    if (!isAppidEmpty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        synchronized(this) {
                            sharedPreferences.edit().clear().commit()
                        }
                    }
                }
            } catch (e: IOException) {
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: ${e.message}")
                }
            }
        }
    }

    constructor(bundle: Bundle?) {
        this.type = 2
        if (bundle == null) {
            throw NullPointerException("data")
        }
        // The bundle is copied, so later changes to the caller's bundle do not reach this
        // instance; a null bundle throws NullPointerException "data".
        this.payload = Bundle(bundle)
    }

    override fun apply2(first: Any?, second: Any?): Any? {
        // The first argument is ignored and payload must be a Transform.
        return (payload as Transform).apply(second)
    }

    override fun get(): Any? {
        return when(type) {
            // For type 18 the payload must itself be a NotificationParams holding a Context, and a
            // new UploadRequest is built on every call.
            18 -> UploadRequest((payload as NotificationParams).payload as Context, ResultPoster(1), ReaderTask2(1), 14)
            else -> payload
        }
    }

    /**
     * Appends [key1=value1&key2=value2&...] to a StringBuilder based on a given Iterator.
     */
    @Throws(IOException::class)
    fun appendEncodedPairs(buffer: StringBuilder, entries: MutableIterator<*>) {
        // The encoder is dereferenced only before a second entry, so with zero or one entry a null
        // payload is never touched; entries a=1 and b=2 with separator "&" give "a=1&b=2".
        val encoder = payload as QueryEncoder?

        if (entries.hasNext()) {
            // Each element must be a Map.Entry, or the cast throws.
            val first: Map.Entry<*, *> = entries.next() as MutableMap.MutableEntry<*, *>
            buffer.append(QueryEncoder.toCharSequence(first.key))
                .append("=")
                .append(QueryEncoder.toCharSequence(first.value))

            while (entries.hasNext()) {
                buffer.append(encoder!!.separator)
                val next: Map.Entry<*, *> = entries.next() as MutableMap.MutableEntry<*, *>
                buffer.append(QueryEncoder.toCharSequence(next.key))
                buffer.append("=")
                buffer.append(QueryEncoder.toCharSequence(next.value))
            }
        }
    }

    /** Returns true when the value of the specified key is "1" or "true" */
    fun getBoolean(key: String): Boolean {
        val value = getRawString(key)
        // parseBoolean ignores case and returns false for null, so "1" and "TRUE" give true while
        // "yes" gives false.
        return "1" == value || java.lang.Boolean.parseBoolean(value)
    }

    /** Gets the value of the specified key as an int, or null if it's missing or not an int */
    fun getInteger(key: String): Int? {
        val value = getRawString(key)
        // Null and "" are both treated as missing.
        if (TextUtils.isEmpty(value)) {
            return null
        } else {
            try {
                // "42" gives 42, while "4.2" or " 42" throws NumberFormatException and ends up as
                // null.
                return value!!.toInt()
            } catch (e: NumberFormatException) {
                Log.w("NotificationParams", "Couldn't parse value of ${stripNotificationPrefix(key)}($value) into an int")
                return null
            }
        }
    }

    /** Gets the value of the specified key as a JSONArray, or null if it's missing or not a valid JSONArray */
    fun getJsonArray(key: String): JSONArray? {
        val value = getRawString(key)
        if (!TextUtils.isEmpty(value)) {
            try {
                return JSONArray(value)
            } catch (e: JSONException) {
                Log.w("NotificationParams", "Malformed JSON for key ${stripNotificationPrefix(key)}: $value, falling back to default")
            }
        }
        return null
    }

    /** Returns the three light settings values, starting with the color, or null if they are missing or invalid */
    fun getLightSettings(): IntArray? {
        // For ["#FF0000", 100, 200] the result is the parsed red color, 100 and 200; an unknown
        // color string makes parseColor throw IllegalArgumentException, caught below, and a
        // non-numeric second or third element becomes 0 through optInt.
        val jsonArray = getJsonArray("gcm.n.light_settings") ?: return null
        val result = IntArray(3)
        try {
            if (jsonArray.length() != 3) {
                throw JSONException("lightSettings don't have all three fields")
            }
            val color = Color.parseColor(jsonArray.optString(0))
            // A color equal to Color.BLACK is rejected like a parse error.
            if (color == Color.BLACK) {
                throw IllegalArgumentException("Transparent color is invalid")
            }
            result[0] = color
            result[1] = jsonArray.optInt(1)
            result[2] = jsonArray.optInt(2)
            return result
        } catch (e: JSONException) {
            Log.w("NotificationParams", "LightSettings is invalid: $jsonArray. Skipping setting LightSettings")
        } catch (e: IllegalArgumentException) {
            Log.w("NotificationParams", "LightSettings is invalid: $jsonArray. ${e.message}. Skipping setting LightSettings")
        }
        return null
    }

    /**
     * Retrieves the args for a localized notification param.
     */
    fun getLocalizationArgs(key: String): Array<out Any?>? {
        // Elements are read with optString, so [5, "x"] gives the arguments "5" and "x".
        val jsonArray = getJsonArray("${key}_loc_args") ?: return null
        val length = jsonArray.length()
        val args = arrayOfNulls<String>(length)
        for (i in 0 until length) {
            args[i] = jsonArray.optString(i)
        }
        return args
    }

    /** Retrieves the localization key for a notification param. */
    fun getLocalizationKey(key: String): String? {
        // The suffix goes after the full key, so "gcm.n.title" looks up "gcm.n.title_loc_key",
        // which getRawString can resolve to "gcm.notification.title_loc_key".
        return getRawString("${key}_loc_key")
    }

    /**
     * Retrieves the time in Unix time millis for an event.
     */
    fun getEventTime(): Long? {
        val value = getRawString("gcm.n.event_time")
        if (TextUtils.isEmpty(value)) {
            return null
        } else {
            try {
                return value!!.toLong()
            } catch (e: NumberFormatException) {
                Log.w("NotificationParams", "Couldn't parse value of ${stripNotificationPrefix("gcm.n.event_time")}($value) into a long")
                return null
            }
        }
    }

    /**
     * Returns the value of the key, or else the string resource named by its localization key,
     * formatted with its localization args when there are any
     */
    fun getLocalizedString(resources: Resources, packageName: String, key: String): String? {
        val rawString = getRawString(key)
        // A literal value always wins over the localized resource.
        if (!TextUtils.isEmpty(rawString)) {
            return rawString
        }

        val localizationKey = getLocalizationKey(key)
        if (TextUtils.isEmpty(localizationKey)) {
            return null
        }

        val identifier = resources.getIdentifier(localizationKey, "string", packageName)
        // getIdentifier returns 0 when no string resource has that name.
        if (identifier == 0) {
            Log.w("NotificationParams", "${stripNotificationPrefix("${key}_loc_key")} resource not found: $key Default value will be used.")
            return null
        }

        // Without an args array the resource is returned unformatted; an empty JSON array instead
        // formats with no arguments.
        val localizationArgs = getLocalizationArgs(key) ?: return resources.getString(identifier)

        try {
            return resources.getString(identifier, *localizationArgs)
        } catch (e: MissingFormatArgumentException) {
            Log.w("NotificationParams", "Missing format argument for ${stripNotificationPrefix(key)}: ${Arrays.toString(localizationArgs)} Default value will be used.", e)
        }
        return null
    }

    /**
     * Gets the raw string value of the specified key, falling back to the gcm.notification. form of a gcm.n. key
     */
    fun getRawString(key: String): String? {
        val bundle = payload as Bundle
        // The fallback applies only when the key itself is absent: with "gcm.n.title" missing and
        // "gcm.notification.title" present, the latter is read; if neither exists the original key
        // is read and gives null.
        val resolvedKey = if (!bundle.containsKey(key) && key.startsWith("gcm.n.")) {
            val notificationKey = if (!key.startsWith("gcm.n.")) key else key.replace("gcm.n.", "gcm.notification.")
            if (bundle.containsKey(notificationKey)) notificationKey else key
        } else {
            key
        }
        return bundle.getString(resolvedKey)
    }

    /**
     * Retrieves the vibrate timings, or null if they are missing or have fewer than two entries
     */
    fun getVibrateTimings(): LongArray? {
        val jsonArray = getJsonArray("gcm.n.vibrate_timings") ?: return null
        try {
            // Arrays of length 0 or 1 are rejected; [0, 500] gives 0 and 500, and non-numeric
            // elements become 0 through optLong.
            if (jsonArray.length() <= 1) {
                throw JSONException("vibrateTimings have invalid length")
            }
            val length = jsonArray.length()
            val timings = LongArray(length)
            for (i in 0 until length) {
                timings[i] = jsonArray.optLong(i)
            }
            return timings
        } catch (e: JSONException) {
            Log.w("NotificationParams", "User defined vibrateTimings is invalid: $jsonArray. Skipping setting vibrateTimings.")
        } catch (e: NumberFormatException) {
            Log.w("NotificationParams", "User defined vibrateTimings is invalid: $jsonArray. Skipping setting vibrateTimings.")
        }
        return null
    }

    /** Copies the data, keeping only the google.c.a. keys and "from". */
    fun copyWithoutFilteredKeys(): Bundle {
        val bundle = payload as Bundle
        val copy = Bundle(bundle)
        // Keys are read from the original bundle and removed from the copy, so nothing is changed
        // while being iterated; keys "from", "google.c.a.e" and "gcm.n.title" leave the first two.
        for (key in bundle.keySet()) {
            if (key.startsWith("google.c.a.") || "from" == key) continue
            copy.remove(key)
        }
        return copy
    }

    override fun toString(): String {
        return when (type) {
            // Type 5 needs a String payload, shown in angle brackets, so "abc" gives "<abc>".
            5 -> "<${payload as String}>"
            else -> super.toString()
        }
    }

    companion object {
        /**
         * Marked volatile so a value written by one thread is seen by others.
         */
        @Volatile
        @JvmField
        var instance: NotificationParams? = null

        @JvmStatic
        fun buildTopicKey(prefix: String, topic: String): String {
            // Prefix "app" and topic "news" give "app|T|news|*".
            return "$prefix|T|$topic|*"
        }

        @JvmStatic
        fun isNotificationFlagSet(bundle: Bundle): Boolean {
            // Only the exact string "1" counts under either key form; unlike getBoolean, "true"
            // does not.
            return "1" == bundle.getString("gcm.n.e") || "1" == bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification."))
        }

        @JvmStatic
        fun stripNotificationPrefix(key: String): String {
            // Removes the six characters of "gcm.n.", so "gcm.n.title" gives "title";
            // "gcm.notification.title" is returned unchanged.
            return if (key.startsWith("gcm.n.")) key.substring(6) else key
        }
    }
}
