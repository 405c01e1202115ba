package app.callbacks

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.exoplayer.source.h_2
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor

import backend.TransportBackend
import com.pritevio.pritevio_mobile.MainActivity
import com.google.firebase.messaging.k0_2
import com.google.firebase.messaging.m0_2
import com.google.firebase.messaging.z_2
import com.rscja.barcode.BarcodeDecoder
import com.rscja.deviceapi.entity.BarcodeEntity
import com.rscja.deviceapi.entity.UHFTAGInfo
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback

import common.BinaryFunction
import common.BoundValue
import common.CollectionUtils
import common.CueSink
import common.ValueSource
import components.Container
import encoding.EncodingException
import factory.InstanceFactory
import generic.GenericReaderHandler
import handheld.HandheldReaderHandler
import app.scanner.ReaderTask
import handheld.UhfReaderHandler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.util.ViewUtils

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import json.JsonEncoderConfig
import json.JsonValueWriter
import logging.Logging
import metrics.ClientMetrics
import metrics.DropReason
import persistence.CursorMapper
import persistence.SqliteEventStore
import app.rfid.BaseRfidHandler
import reader.DeviceTypeDetector
import reader.ResultCallback
import request.BatchRequest
import request.LogResponse
import retry.RetryFunction
import startup.StartupState
import sync.CriticalSection
import tasks.CompletionListener
import tasks.Task
import transport.TransportContext
import unnamed.LogHelper
import usb.UsbUtils

/**
 * Callback shared by many call sites; [kind] selects which behaviour applies to [target].
 */
class MultiplexedCallback<T : DefaultTrackSelector.TrackInfo<T>>(val target: Any?, val kind: Int) :
    CriticalSection,
    ViewUtils.ViewVisitor,
    InputConnectionCompat.OnCommitContentListener,
    ListenerSet.IterationFinishedEvent<Player.Listener>,
    InstanceFactory,
    ByteArrayDataSource.UriResolver,
    DefaultTrackSelector.TrackInfo.Factory<T>,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory,
    BinarySearchSeeker.SeekTimestampConverter,
    ReorderingBufferQueue.OutputConsumer,
    Consumer<CuesWithTiming>,
    CompletionListener,
    MethodChannel.MethodCallHandler,
    BinaryFunction,
    RetryFunction,
    BarcodeDecoder.DecodeCallback,
    IUHFInventoryCallback {

    override operator fun invoke(first: Any?, second: Any?): Any? {
        val source = target as ValueSource
        // second must be a List. A different type fails here with ClassCastException.
        val items = second as List<*>
        val trackSelector = source.holder
        return CollectionUtils.transform(items, BoundValue(trackSelector, first))
    }

    override fun accept(cues: CuesWithTiming) {
        // Kind 13 routes cues into the extractor. Every other kind forwards them to a CueSink.
        when (kind) {
            13 -> {
                SubtitleExtractor.a(target as SubtitleExtractor, cues)
            }
            else -> {
                val sink = target as CueSink
                sink.onCues(cues)
            }
        }
    }

    override fun targetFor(container: Container): Any? = target

    override fun run(): Any? {
        // Kinds 0, 1 and 2 work on the event store or the metrics uploader. Every other kind
        // treats target as a z_2 job.
        when (kind) {
            0 -> {
                val store = target as SqliteEventStore
                val builder = z_2()
                builder.b = null
                builder.c = ArrayList<Any?>()
                builder.d = null
                builder.a = ""
                val hashMap = HashMap<Any?, Any?>()
                val sqLiteDatabase = store.getDatabase()
                // The read happens inside a transaction so the dropped-event rows form one
                // consistent snapshot.
                sqLiteDatabase.beginTransaction()
                return try {
                    val rawQuery = sqLiteDatabase.rawQuery(
                        "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                        arrayOf<String>()
                    )
                    val metrics = SqliteEventStore.tryWithCursor(rawQuery, h_2(store, hashMap, builder, 4)) as ClientMetrics
                    sqLiteDatabase.setTransactionSuccessful()
                    metrics
                } finally {
                    sqLiteDatabase.endTransaction()
                }
            }
            1 -> {
                val store = target as SqliteEventStore
                // Events older than maxEventAgeMs are expired. For example, now = 10000 and
                // maxEventAgeMs = 3000 give cutoff 7000, so every event with timestamp_ms < 7000
                // is counted and deleted.
                val cutoff = store.clock.now() - store.config.maxEventAgeMs
                val sqLiteDatabase = store.getDatabase()
                sqLiteDatabase.beginTransaction()
                return try {
                    val selectionArgs = arrayOf(cutoff.toString())
                    val rawQuery = sqLiteDatabase.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        selectionArgs
                    )
                    try {
                        while (rawQuery.moveToNext()) {
                            val anInt = rawQuery.getInt(0)
                            val string = rawQuery.getString(1)
                            // Counts are read with the same cutoff argument as the delete below,
                            // inside one transaction. The recorded drop counts therefore match
                            // exactly the rows removed.
                            store.recordDroppedEvents(anInt, DropReason.MESSAGE_TOO_OLD, string)
                        }
                    } finally {
                        rawQuery.close()
                    }
                    val delete = sqLiteDatabase.delete("events", "timestamp_ms < ?", selectionArgs)
                    sqLiteDatabase.setTransactionSuccessful()
                    // Returns the number of deleted event rows, which is 0 when nothing is older
                    // than the cutoff.
                    delete
                } finally {
                    sqLiteDatabase.endTransaction()
                }
            }
            2 -> {
                val store = (target as MetricsUploader).metricsStore as SqliteEventStore
                val sqLiteDatabase = store.getDatabase()
                sqLiteDatabase.beginTransaction()
                // Clearing the drop counters and stamping last_metrics_upload_ms share one
                // transaction, so either both are applied or neither is.
                return try {
                    sqLiteDatabase.compileStatement("DELETE FROM log_event_dropped")
                        .execute()
                    sqLiteDatabase.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.now()
                    ).execute()
                    sqLiteDatabase.setTransactionSuccessful()
                    null
                } finally {
                    sqLiteDatabase.endTransaction()
                }
            }
            else -> {
                val job = target as z_2
                val sqLiteDatabase = (job.b as SqliteEventStore).getDatabase()
                sqLiteDatabase.beginTransaction()
                val contexts = try {
                    val rawQuery = sqLiteDatabase.rawQuery(
                        "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        arrayOf<String>()
                    )
                    val loaded = SqliteEventStore.tryWithCursor(rawQuery, CursorMapper(0)) as List<TransportContext>
                    sqLiteDatabase.setTransactionSuccessful()
                    loaded
                } finally {
                    sqLiteDatabase.endTransaction()
                }
                // Scheduling runs after the transaction has ended, so no database transaction
                // stays open while jobs are scheduled. DISTINCT yields each context with pending
                // events once.
                for (context in contexts) {
                    val scheduler = job.c as TransportJob
                    scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    override fun callback(uHFTAGInfo: UHFTAGInfo?) {
        val reader = target as UhfReaderHandler
        // Null tag reports are ignored.
        if (uHFTAGInfo != null) {
            reader.onTagRead(uHFTAGInfo)
        }
    }

    override fun consume(presentationTimeUs: Long, parsableByteArray: ParsableByteArray) {
        val extractor = target as FragmentedMp4Extractor
        FragmentedMp4Extractor.c(extractor, presentationTimeUs, parsableByteArray)
    }

    override fun create(rendererIndex: Int, trackGroup: TrackGroup, formatSupport: IntArray): List<T> =
        DefaultTrackSelector.b(
            target as DefaultTrackSelector.Parameters, rendererIndex, trackGroup, formatSupport
        ) as List<T>

    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection {
        return RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definition)
    }

    override fun uploadRequest(job: TransportJob): com.google.crypto.tink.shaded.protobuf.d {
        val backend = target as TransportBackend
        val url = job.url as URL
        val logTag = "TRuntime.".plus("CctTransportBackend")
        // Level 4 is Log.INFO. The URL is logged only when INFO is enabled for this tag.
        if (Log.isLoggable(logTag, 4)) {
            Log.i(logTag, String.format("Making request to: %s", url))
        }
        val httpURLConnection =
            url.openConnection() as HttpURLConnection
        // Connect timeout is 30000 ms, that is 30 s. The read timeout comes from the backend.
        httpURLConnection.connectTimeout = 30000
        httpURLConnection.readTimeout = backend.readTimeout
        httpURLConnection.doOutput = true
        // Redirects are not followed automatically. A 301, 302 or 307 is handed back with its
        // Location so the caller decides whether to retry. Any other 3xx falls into the non-200
        // branch.
        httpURLConnection.instanceFollowRedirects = false
        httpURLConnection.requestMethod = "POST"
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is sent only when the job carries one.
        val apiKey = job.apiKey as String?
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Closing the GZIPOutputStream through use writes the gzip trailer. That has to happen
            // before responseCode is read, or the server receives a truncated body that doesn't
            // match the Content-Encoding header set above.
            httpURLConnection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gZIPOutputStream ->
                    val encoder = backend.dataEncoder
                    val batchRequest = job.request as BatchRequest
                    val bufferedWriter = BufferedWriter(OutputStreamWriter(gZIPOutputStream))
                    val config = encoder.value as JsonEncoderConfig
                    val valueWriter = JsonValueWriter(
                        bufferedWriter, config.objectEncoders, config.valueEncoders,
                        config.fallbackEncoder, config.ignoreNullValues
                    )
                    valueWriter.write(batchRequest)
                    valueWriter.finish()
                    valueWriter.jsonWriter.flush()
                }
            }
        } catch (th: ConnectException) {
            Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", th)
            return com.google.crypto.tink.shaded.protobuf.d(500, null, 0)
        } catch (th: UnknownHostException) {
            Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", th)
            return com.google.crypto.tink.shaded.protobuf.d(500, null, 0)
        } catch (th: EncodingException) {
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", th)
            return com.google.crypto.tink.shaded.protobuf.d(400, null, 0)
        } catch (th: IOException) {
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", th)
            return com.google.crypto.tink.shaded.protobuf.d(400, null, 0)
        }
        val responseCode = httpURLConnection.responseCode
        val statusTag = "TRuntime.".plus("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        Logging.debug("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"))
        Logging.debug("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"))
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return com.google.crypto.tink.shaded.protobuf.d(responseCode, URL(httpURLConnection.getHeaderField("Location")), 0)
        }
        if (responseCode != 200) {
            return com.google.crypto.tink.shaded.protobuf.d(responseCode, null, 0)
        }
        val inputStream = httpURLConnection.inputStream
        return inputStream.use {
            val responseStream =
                if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
            responseStream.use {
                val bufferReader = BufferedReader(InputStreamReader(responseStream))
                val nextRequestWaitMillis = LogResponse.parse(bufferReader).nextRequestWaitMillis
                com.google.crypto.tink.shaded.protobuf.d(responseCode, null, nextRequestWaitMillis)
            }
        }
    }

    override fun finish(task: Task) {
        // Kinds 15, 16, 17 and 20 have fixed targets. Any other kind expects target to be a
        // GeneratedAndroidFirebaseCore.Result.
        when (kind) {
            15 -> k0_2.b(target as Intent)
            16 -> (target as m0_2).b.complete(null)
            // cancel(false) does not interrupt the scheduled task if it is already running. It
            // only prevents a pending run.
            17 -> (target as ScheduledFuture<*>).cancel(false)
            20 -> FlutterFirebaseCorePlugin.h(target as GeneratedAndroidFirebaseCore.VoidResult, task)
            else -> FlutterFirebaseCorePlugin.o(target as GeneratedAndroidFirebaseCore.Result<*>, task)
        }
    }

    override fun invoke(listener: Player.Listener, flagSet: FlagSet) {
        SimpleBasePlayer.y(target as SimpleBasePlayer, listener, flagSet)
    }

    override fun onCommitContent(contentInfoCompat: InputContentInfoCompat, flags: Int, bundle: Bundle?): Boolean {
        return InputConnectionCompat.a(target as View, contentInfoCompat, flags, bundle)
    }

    override fun onDecodeComplete(barcodeEntity: BarcodeEntity?) {
        val reader = target as HandheldReaderHandler
        val tag = reader.tag
        var clean = ""
        // Only resultCode 1 is taken as a successful decode. Any other code, or null data, leaves
        // clean empty.
        if (barcodeEntity != null && barcodeEntity.resultCode == 1) {
            val data = barcodeEntity.barcodeData
            clean = data?.trim()?.toString() ?: ""
        }
        Log.d(tag, "Barcode decode: result=${barcodeEntity?.resultCode} code='$clean'")
        // An empty result leaves scanning on and the timeout pending. A real code stops the scan
        // and cancels the timeout before the event is sent, so the timeout cannot fire after a
        // delivered barcode.
        if (clean.isNotEmpty()) {
            reader.isScanning = false
            reader.mainHandler.removeCallbacks(reader.scanTimeout)
            reader.sendEvent(
                mapOf(
                    Pair("type", "barcode"),
                    Pair("data", clean)
                )
            )
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Kind 18 serves the reader channel on MainActivity. Any other kind answers only "ready"
        // from StartupState.
        when (kind) {
            18 -> {
                val activity = target as MainActivity
                when (call.method) {
                    "getDeviceType" -> {
                        val deviceType = activity.rfidHandler.getDeviceType()
                        result.success(deviceType.name)
                    }
                    "getAvailableReaders" -> {
                        activity.rfidHandler.getAvailableReaders(result)
                    }
                    "getReaderCapabilities" -> {
                        activity.rfidHandler.getReaderCapabilities(result)
                    }
                    "getBatteryStatus" -> {
                        activity.rfidHandler.getBatteryStatus(result)
                    }
                    "initializeReader" -> {
                        val TAG = activity.logTag
                        val handlerType = try {
                            val applicationContext = activity.applicationContext
                            DeviceTypeDetector.detect(applicationContext)
                        } catch (th2: Throwable) {
                            LogHelper.logMessage(
                                "Kh\u00f4ng d\u00f2 \u0111\u01b0\u1ee3c lo\u1ea1i \u0111\u1ea7u \u0111\u1ecdc: ",
                                th2.message,
                                TAG
                            )
                            null
                        }
                        // If detection throws, handlerType is null and the current handler, if
                        // any, is used unchanged.
                        if (handlerType != null) {
                            // rfidHandler is lateinit; an unset handler counts as absent here
                            val current: BaseRfidHandler? = try {
                                activity.rfidHandler
                            } catch (e: UninitializedPropertyAccessException) {
                                null
                            }
                            // The handler is rebuilt only when there is none yet or the detected
                            // type differs. Re-initialising the same type keeps the existing
                            // instance and its state.
                            if (current == null || current.getDeviceType() != handlerType) {
                                Log.d(TAG, "Đổi handler RFID: ${current?.getDeviceType() ?: "chưa có"} -> $handlerType")
                                // The old handler is detached and released before the new one
                                // replaces it. Failures in either step are ignored so the swap
                                // still completes.
                                if (current != null) {
                                    try {
                                        current.listener = null
                                    } catch (th: Throwable) {
                                    }
                                    try {
                                        activity.rfidHandler.release()
                                    } catch (th: Throwable) {
                                    }
                                }
                                val ctx = activity.applicationContext
                                // Ordinals 0 and 3 both map to GenericReaderHandler.
                                val created: BaseRfidHandler = when (handlerType.ordinal) {
                                    0 -> GenericReaderHandler(ctx)
                                    1 -> HandheldReaderHandler(ctx)
                                    2 -> UhfReaderHandler(ctx)
                                    3 -> GenericReaderHandler(ctx)
                                    else -> throw NoWhenBranchMatchedException()
                                }
                                activity.rfidHandler = created
                                // The new handler gets the activity's listener before
                                // initializeReader runs, so events from initialisation reach it.
                                created.listener = activity.readerListener
                            }
                        }
                        activity.rfidHandler.initializeReader(result)
                    }
                    "startInventory" -> {
                        activity.rfidHandler.startInventory(result)
                    }
                    "stopInventory" -> {
                        activity.rfidHandler.stopInventory(result)
                    }
                    "readSingleTag" -> {
                        activity.rfidHandler.readSingleTag(result)
                    }
                    "disconnectReader" -> {
                        activity.rfidHandler.disconnectReader(result)
                    }
                    "setPowerDbm" -> {
                        // call.argument returns null when the key is missing, so the handler
                        // receives null rather than a default.
                        val dbm = call.argument<Double>("dbm")
                        activity.rfidHandler.setPowerDbm(dbm, result)
                    }
                    "setPowerLevel" -> {
                        val power = call.argument<Int>("power")
                        activity.rfidHandler.setPowerLevel(power, result)
                    }
                    "setRegion" -> {
                        val region = call.argument<String>("region")
                        // setRegion takes result first, unlike the other setters.
                        activity.rfidHandler.setRegion(result, region)
                    }
                    "setSession" -> {
                        val session = call.argument<Int>("session")
                        activity.rfidHandler.setSession(session, result)
                    }
                    "writeTag" -> {
                        val obj = call.argument<String>("tagId")
                        val obj2 = call.argument<String>("data")
                        var str2 = call.argument<String>("memoryBank")
                        // memoryBank defaults to "USER" when the caller omits it. tagId and data
                        // are passed on even if absent, and may then be null.
                        if (str2 == null) {
                            str2 = "USER"
                        }
                        activity.rfidHandler.writeTag(obj, obj2, str2, result)
                    }
                    "configureHandheldTrigger" -> {
                        activity.rfidHandler.configureHandheldTrigger(result)
                    }
                    "ensureRfidTriggerMode" -> {
                        activity.rfidHandler.ensureRfidTriggerMode(result)
                    }
                    "prepareBarcodeScanner" -> {
                        activity.rfidHandler.prepareBarcodeScanner(result)
                    }
                    "startBarcodeScan" -> {
                        activity.rfidHandler.startBarcodeScan(result)
                    }
                    "stopBarcodeScan" -> {
                        activity.rfidHandler.stopBarcodeScan(result)
                    }
                    "connectReader" -> {
                        activity.rfidHandler.connectReader(result)
                    }
                    "getReaderEnvironment" -> {
                        val ctx = activity.applicationContext
                        result.success(
                            mapOf(
                                Pair("manufacturer", Build.MANUFACTURER ?: ""),
                                Pair("model", Build.MODEL ?: ""),
                                Pair("usbReaderAttached", UsbUtils.findReader(ctx) != null)
                            )
                        )
                    }
                    "isUsbReaderAttached" -> {
                        val ctx = activity.applicationContext
                        result.success(UsbUtils.findReader(ctx) != null)
                    }
                    "beepConnected" -> {
                        val handler = activity.rfidHandler
                        // Only UhfReaderHandler supports the beep. Other handlers answer false
                        // instead of an error. The work runs on the handler's executor, and
                        // ResultCallback delivers the reply.
                        if (handler is UhfReaderHandler) {
                            val callback = ResultCallback(handler, result)
                            val executor = handler.executor
                            executor.execute(ReaderTask(handler, callback, 6))
                        } else {
                            result.success(false)
                        }
                    }
                    else -> {
                        // Unknown method names get notImplemented so the Dart side sees a
                        // MissingPluginException rather than a hang.
                        result.notImplemented()
                    }
                }
            }
            else -> {
                val state = target as StartupState
                if (call.method == "ready") result.success(state.isReady) else result.notImplemented()
            }
        }
    }

    override fun resolve(uri: Uri): ByteArray {
        return ByteArrayDataSource.b(target as ByteArray, uri)
    }

    override fun run(view: View): Boolean = ViewUtils.b(target as Array<Class<out View>>, view)

    override fun timeUsToTargetTime(timeUs: Long): Long =
        (target as FlacStreamMetadata).getSampleNumber(timeUs)
}
