/*
 * Top-level helpers that build and broadcast intents carrying one extra, log messages with a
 * number or detail string appended directly, concatenate values into strings or builders, and put
 * fresh lists or value pairs into maps. Each function stands alone: none keeps state or calls
 * another function here, so they can be called in any order. Work that is handed to o, a_2 and b_2
 * is passed through unchanged, with only the arguments wrapped or reordered.
 */
@file:JvmName("d")

package androidx.media3.common.audio

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.recyclerview.widget.RecyclerView

import com.google.crypto.tink.shaded.protobuf.o
import com.rscja.team.qcom.utility.LogUtility_qcom
import com.zebra.ASCII_SDK.a_2
import com.zebra.ASCII_SDK.b_2

import java.util.LinkedHashMap
import java.util.Locale
import java.util.TreeMap
import java.util.HashMap

import kotlin.jvm.internal.Intrinsics

/**
 * Builds an Intent for the action with one boolean extra and broadcasts it through the given
 * context in a single call.
 */
fun sendBooleanBroadcast(action: String, key: String, value: Boolean, context: Context) = Intent(action).apply {
    putExtra(key, value)
}.let { context.sendBroadcast(it) }

/**
 * The code is appended with no separator, so message "failed" with code 3 logs "failed3".
 */
fun logError(code: Int, message: String, tag: String) {
    Log.e(tag, message + code)
}

fun logDebug(code: Int, message: String, tag: String) {
    LogUtility_qcom.myLogDebug(tag, message + code)
}

/**
 * Adds second and third unchanged to whatever o.C0 returns for first; the four-argument form below
 * does the same with o.D0.
 */
fun sumVarintSizes(first: Int, second: Int, third: Int) = o.C0(first) + second + third

fun sumFourVarintSizes(first: Int, second: Int, third: Int, fourth: Int) = o.D0(first) + second + third + fourth

/**
 * Integer division of the length after replacement: "a-b-c" with "-" replaced by "" gives "abc",
 * so with divisor 2 the result is 3 / 2 = 1; a divisor of 0 throws ArithmeticException.
 */
fun replaceAndScaleLength(text: String, target: String, replacement: String, divisor: Int) = text.replace(target, replacement).length / divisor

/**
 * A negative addend converts to a large UInt and the sum wraps, so 5u with addend -1 gives 4u.
 */
fun addUInt(value: UInt, addend: Int) = value + addend.toUInt()

/**
 * Uses endInclusive even for an empty range, so 5..1 with offset 2 gives 3.
 */
fun addRangeEnd(range: IntRange, offset: Int) = range.endInclusive + offset

fun createIntentWithIntExtra(value: Int, action: String, key: String) = Intent(action).apply {
    putExtra(key, value)
}

fun createIntentWithBooleanExtra(action: String, key: String, value: Boolean) = Intent(action).apply {
    putExtra(key, value)
}

/**
 * Returns null both when the key is absent and when it maps to null.
 */
fun getFromTreeMap(key: Int, map: TreeMap<Int, Any?>) = map.get(key)

fun applyToULongElement(array: ULongArray, index: Int, function: (ULong) -> Any?) = function(array[index])

fun applyToUShortElement(array: UShortArray, index: Int, function: (UShort) -> Any?) = function(array[index])

fun RecyclerView.appendExceptionLabel(builder: StringBuilder) = builder.append(exceptionLabel()).toString()

/**
 * For "x", 3 and ';' this returns "x3;".
 */
fun concatWithIntAndChar(text: String, number: Int, suffix: Char) = StringBuilder(text).append(number).append(suffix).toString()

fun concatWithBoolean(text: String, flag: Boolean) = StringBuilder(text).append(flag).toString()

fun newStringBuilder(text: String) = StringBuilder().append(text)

/**
 * Any list already stored under the key is replaced; the same list instance is returned, so
 * anything the caller adds to it is seen through the map.
 */
fun createListInLinkedMap(map: LinkedHashMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
    val arrayList: ArrayList<Any?> = ArrayList()
    map.put(key, arrayList)
    return arrayList
}

fun createListInMap(map: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
    val arrayList: ArrayList<Any?> = ArrayList()
    map.put(key, arrayList)
    return arrayList
}

// Checks both arguments for null, reporting them under the given parameter names
fun checkedIterator(iterable: Iterable<*>?, iterableName: String, function: ((Any?) -> Any?)?, functionName: String): Iterator<*> {
    Intrinsics.checkNotNullParameter(iterable, iterableName)
    Intrinsics.checkNotNullParameter(function, functionName)
    // The check above throws before this line when the iterable is null.
    return iterable!!.iterator()
}

fun logWarningWithCode(code: Int, message: String, tag: String) = androidx.media3.common.util.Log.w(tag, message + code)

fun appendValueAndString(value: Int, suffix: String, builder: StringBuilder) {
    builder.append(value.toString()).append(suffix)
}

/**
 * First 2, separator "x", second 3 and suffix "" append "2x3".
 */
fun appendTwoValues(first: Int, builder: StringBuilder, separator: String, second: Int, suffix: String) {
    builder.append(first.toString()).append(separator)
    builder.append(second.toString()).append(suffix)
}

fun putTwoEntries(firstValue: Int, map: HashMap<String, Int>, firstKey: String, secondValue: Int, secondKey: String) {
    // If both keys are equal, the second value overwrites the first.
    map.put(firstKey, firstValue)
    map.put(secondKey, secondValue)
}

fun sendIntentWithIntExtra(context: Context, value: Int, action: String, key: String) = Intent(action).apply {
    putExtra(key, value)
}.let { context.sendBroadcast(it) }

// Throws for any non-null value
fun ensureNull(value: Any?) {
    if (value != null) throw ClassCastException()
}

fun logWarning(message: String, detail: String, tag: String) = androidx.media3.common.util.Log.w(tag, message + detail)

/**
 * The prefix goes in as a new StringBuilder, so the caller's string is never touched.
 */
fun appendFormattedWithLocale(prefix: String, pattern: String, locale: Locale, suffix: String, builder: StringBuilder) {
    a_2.a(pattern, locale, StringBuilder(prefix), suffix, builder)
}

fun appendFormattedLocale(prefix: String, pattern: String, locale: Locale, builder: StringBuilder) {
    b_2.a(pattern, locale, StringBuilder(prefix), builder)
}
