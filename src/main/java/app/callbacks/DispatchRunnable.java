package app.callbacks;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;

import androidx.browser.trusted.TrustedWebActivityServiceConnectionPool;
import androidx.concurrent.futures.AbstractResolvableFuture;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;
import androidx.lifecycle.DispatchQueue;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.audio.AudioManagerCompat;
import androidx.media3.common.util.ConditionVariable;
import androidx.media3.exoplayer.analytics.MediaMetricsListener;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.window.embedding.ExtensionEmbeddingBackend;
import androidx.window.layout.WindowLayoutInfo;
import androidx.window.layout.adapter.sidecar.SidecarWindowBackend;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.t_2;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import app.firebase.bindings.ReaderEventListener;
import app.rfid.BaseRfidHandler;
import app.rfid.ReplyOnce;
import executors.CompletableTaskFuture;
import executors.ThreadConfig;
import futures.PendingFuture;
import messaging.NotificationParams;
import persistence.ContextRowMapper;
import providers.DeferredValue;
import providers.ValueSet;
import replies.PendingResult;
import velririx.VelriRixPlugin;
import suppliers.ValueSupplier;
import tasks.CompletionSource;

/**
 * Runs one of many small actions, chosen by type. first and second must have the types cast for
 * that case, or run throws ClassCastException.
 */
public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;

    public DispatchRunnable(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                {
                    JobService jobService = (JobInfoSchedulerService) this.first;
                    JobParameters jobParameters = (JobParameters) this.second;
                    int jobInfoValue = JobInfoSchedulerService.a;
                    // Passing false tells the job scheduler not to reschedule this job.
                    jobService.jobFinished(jobParameters, false);
                    return;
                }
            case 1:
                TrustedWebActivityServiceConnectionPool.a((TrustedWebActivityServiceConnectionPool) this.first, (Uri) this.second);
                return;
            case 2:
                ResourcesCompat.FontCallback.a((ResourcesCompat.FontCallback) this.first, (Typeface) this.second);
                return;
            case 3:
                DispatchQueue.a((DispatchQueue) this.first, (Runnable) this.second);
                return;
            case 4:
                SimpleBasePlayer.d((SimpleBasePlayer) this.first, (PendingFuture) this.second);
                return;
            case 5:
                AudioManagerCompat.a((Context) this.first, (ConditionVariable) this.second);
                return;
            case 6:
                MediaMetricsListener.d((MediaMetricsListener) this.first, (TrackChangeEvent) this.second);
                return;
            case 7:
                MediaMetricsListener.c((MediaMetricsListener) this.first, (NetworkEvent) this.second);
                return;
            case 8:
                MediaMetricsListener.a((MediaMetricsListener) this.first, (PlaybackErrorEvent) this.second);
                return;
            case 9:
                MediaMetricsListener.b((MediaMetricsListener) this.first, (PlaybackMetrics) this.second);
                return;
            case 10:
                MediaMetricsListener.e((MediaMetricsListener) this.first, (PlaybackStateEvent) this.second);
                return;
            case 11:
                SphericalGLSurfaceView.b((SphericalGLSurfaceView) this.first, (SurfaceTexture) this.second);
                return;
            case 12:
                ExtensionEmbeddingBackend.SplitListenerWrapper.a((ExtensionEmbeddingBackend.SplitListenerWrapper) this.first, (ArrayList) this.second);
                return;
            case 13:
                SidecarWindowBackend.WindowLayoutChangeCallbackWrapper.a((SidecarWindowBackend.WindowLayoutChangeCallbackWrapper) this.first, (WindowLayoutInfo) this.second);
                return;
            case 14:
                {
                    // The completion source always ends up completed: with the task's result, or
                    // with the exception it threw.
                    t_2 task = (t_2) this.first;
                    CompletionSource completionSource = (CompletionSource) this.second;
                    try {
                        completionSource.setResult(task.a());
                    } catch (Exception e1) {
                        completionSource.setException(e1);
                    }
                    return;
                }
            case 15:
                FragmentStrictMode.b((FragmentStrictMode.Policy) this.first, (Violation) this.second);
                return;
            case 16:
                FragmentStrictMode.a((String) this.first, (Violation) this.second);
                return;
            case 17:
                ((PendingResult) this.first).result.success(this.second);
                return;
            case 18:
                ((MethodChannel.Result) this.first).success(this.second);
                return;
            case 19:
                {
                    MethodChannel.Result result = (MethodChannel.Result) this.first;
                    String message = ((Exception) this.second).getMessage();
                    // A null exception message is replaced by a fixed fallback text, so the error
                    // reply always carries a message.
                    result.error("PRINTER", message == null ? "Máy in Bluetooth lỗi" : message, null);
                    return;
                }
            case 20:
                {
                    VelriRixPlugin velriRixPlugin = (VelriRixPlugin) this.first;
                    MethodChannel.Result result = (MethodChannel.Result) this.second;
                    SunmiPrinterService service = velriRixPlugin.connectPrinter();
                    // 505 is returned when there is no service or no printer is reported. -1 is
                    // returned when reading the state throws. Otherwise the service's own state is
                    // returned.
                    int updatePrinterState = 505;
                    if (service != null) {
                        try {
                            if (InnerPrinterManager.getInstance().hasPrinter(service)) {
                                updatePrinterState = service.updatePrinterState();
                            }
                        } catch (Throwable th) {
                            Log.w("VelriRix", "Đọc trạng thái máy in lỗi: " + th);
                            updatePrinterState = -1;
                        }
                    }
                    // The reply is posted to the plugin's main handler, not sent from this thread.
                    velriRixPlugin.mainHandler.post(new androidx.core.content.res.a_2(result, updatePrinterState, 2));
                    return;
                }
            case 21:
                {
                    String str = (String) this.first;
                    MethodChannel.Result result2 = (MethodChannel.Result) this.second;
                    // A null string means success. Any other value is sent as the error message.
                    if (str == null) {
                        result2.success(Boolean.TRUE);
                    } else {
                        result2.error("PRINT", str, null);
                    }
                    return;
                }
            case 22:
                FlutterFirebaseCorePlugin.m((CompletionSource) this.second, (String) this.first);
                return;
            case 23:
                FlutterFirebasePluginRegistry.b((ReaderEventListener) this.first, (CompletionSource) this.second);
                return;
            case 24:
                {
                    BaseRfidHandler handler = (BaseRfidHandler) this.first;
                    Map event = (Map) this.second;
                    EventChannel.EventSink eventSink = handler.eventSink;
                    // Events are dropped while no sink is attached.
                    if (eventSink != null) {
                        eventSink.success(event);
                    }
                    return;
                }
            case 25:
                ((ReplyOnce) this.first).result.success(this.second);
                return;
            case 26:
                {
                    DeferredValue deferredValue = (DeferredValue) this.first;
                    ValueSupplier supplier = (ValueSupplier) this.second;
                    // This check runs outside the lock. Only the swap below is guarded.
                    if (deferredValue.delegate != DeferredValue.EMPTY) {
                        throw new IllegalStateException("provide() can be called only once.");
                    }
                    ContextRowMapper pendingHandler;
                    synchronized (deferredValue) {
                        pendingHandler = deferredValue.pendingHandler;
                        deferredValue.pendingHandler = null;
                        deferredValue.delegate = supplier;
                    }
                    // Throws NullPointerException if no pending handler was set.
                    pendingHandler.getClass();
                    return;
                }
            case 27:
                {
                    ValueSet valueSet = (ValueSet) this.first;
                    ValueSupplier supplier = (ValueSupplier) this.second;
                    // While values is still null, the supplier is queued in pending. Once values
                    // exists, the supplier's value is added right away.
                    synchronized (valueSet) {
                        if (valueSet.values == null) {
                            valueSet.pending.add(supplier);
                        } else {
                            valueSet.values.add(supplier.get());
                        }
                    }
                    return;
                }
            case 28:
                {
                    ThreadConfig threadConfig = (ThreadConfig) this.first;
                    Runnable runnable = (Runnable) this.second;
                    // Priority and policy are applied to the running thread before the wrapped
                    // runnable starts. A null policy leaves the thread's current policy unchanged.
                    android.os.Process.setThreadPriority(threadConfig.priority);
                    StrictMode.ThreadPolicy threadPolicy = threadConfig.threadPolicy;
                    if (threadPolicy != null) {
                        StrictMode.setThreadPolicy(threadPolicy);
                    }
                    runnable.run();
                    return;
                }
            default:
                {
                    // Any type from 29 up lands here. The callable's result or exception completes
                    // the future taken from the notification params.
                    Callable callable = (Callable) this.first;
                    AbstractResolvableFuture future = (CompletableTaskFuture) ((NotificationParams) this.second).future;
                    try {
                        future.set(callable.call());
                    } catch (Exception e1) {
                        future.setException(e1);
                    }
                    return;
                }
        }
    }
}
