/*
 * Packs several small callbacks into one Runnable. kind picks a branch, and first and second carry
 * that branch's receiver and argument. The branches queue samples for a writer, forward an event,
 * run a recording loop, push audio data, state or errors to Flutter event sinks, finish a work
 * item, and move a work item from queued to running. Any exception, checked or not, leaves run()
 * unchanged through sneakyThrow.
 */
package app.rfid2;

import android.media.MediaFormat;

import audio.AudioReader;
import audio.RecordState;

import dispatch.EventDispatcher;

import encoder.Encoder;
import encoder.Sample;
import encoder.SampleWriter;

import events.Event;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import kotlin.Pair;

import recording.RecordThread;

import scheduler.WorkScheduler;

import stream.AudioDataStream;
import stream.RecordStateStream;

import work.Job;
import work.WorkItem;
import work.WorkResult;

/* Runs one of several small callbacks, selected by kind, on the two objects it holds. */
public final class CallbackTask implements Runnable {
    /**
     * Selects the branch in run(). Any value outside 3–10 takes the default branch (cases 0–2
     * moved to ErrorReply). first and second must have the types that branch casts to, or run()
     * throws ClassCastException.
     */
    public final int kind;
    /**
     * first is the branch's receiver (writer, dispatcher, record thread, stream, work item or
     * scheduler), and second is its argument.
     */
    public final Object first;
    public final Object second;

    public CallbackTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 3: {
                    SampleWriter writer = (SampleWriter)first;
                    Sample sample = (Sample)second;
                    // A closed writer drops the sample. Otherwise the sample waits in
                    // pendingSamples and is written only once trackIndex is non-negative, so
                    // samples that arrive before the track exists stay queued.
                    if (!writer.closed) {
                        writer.pendingSamples.add(sample);
                        if (writer.trackIndex >= 0) writer.flushPending();
                    }
                    break;
                }
                case 4: {
                    SampleWriter writer = (SampleWriter)first;
                    // The semaphore is stored first, then anything queued before it arrived is
                    // flushed, but only if the track already exists.
                    writer.writeSemaphore = (Semaphore)second;
                    if (writer.trackIndex >= 0) writer.flushPending();
                    break;
                }
                case 5:
                    ((EventDispatcher)first).dispatch((Event)second);
                    break;
                case 6: {
                    RecordThread self = (RecordThread)first;
                    // The latch is counted down after a successful start and again in finally, so
                    // a waiter is released whether startup succeeds or fails. Extra countDown
                    // calls once the count is zero have no effect.
                    CountDownLatch doneSignal = (CountDownLatch)second;
                    Encoder writer = null;
                    AudioReader recorder = null;
                    try {
                        // If encoder creation throws, writer is still null when release runs in
                        // finally; once created, the encoder reaches release whatever fails next.
                        Pair<Encoder, MediaFormat> pair = self.encoderFactory().createEncoder(self.config, self);
                        writer = pair.component1();
                        MediaFormat format = pair.component2();
                        recorder = new AudioReader(self.config, format);
                        recorder.audioRecord.startRecording();
                        writer.start();
                        self.reader = recorder;
                        self.onRecordingStarted();
                        doneSignal.countDown();
                        while (self.isRecording()) {
                            // While paused, the loop reports PAUSE and blocks on resumeLock until
                            // a permit is released. The continue then rechecks isRecording, so a
                            // stop issued during the pause ends the loop.
                            if (self.pauseHandle != null && self.paused.get()) {
                                self.listener.stateCallback.onState(RecordState.PAUSE);
                                self.resumeLock.acquire();
                                continue;
                            }
                            byte[] data = recorder.read();
                            // Reads that return no bytes are skipped instead of being passed to
                            // the encoder.
                            if (data.length == 0) continue;
                            writer.encode(data);
                        }
                    } catch (Exception e) {
                        self.listener.onError(e);
                    } finally {
                        doneSignal.countDown();
                        // reader is cleared before release, so the thread no longer exposes a
                        // reader that is being released.
                        self.reader = null;
                        self.release(recorder, writer);
                    }
                    break;
                }
                case 7: {
                    AudioDataStream self = (AudioDataStream)first;
                    byte[] buffer = (byte[])second;
                    // The sink is read once into a local, so the null check and the send see the
                    // same value. With no sink attached, the buffer is dropped.
                    EventChannel.EventSink sink = self.sink;
                    if (sink != null) sink.success(buffer);
                    break;
                }
                case 8: {
                    RecordStateStream self = (RecordStateStream)first;
                    RecordState state = (RecordState)second;
                    EventChannel.EventSink sink = self.sink;
                    // Sends the state's value field, not the enum itself.
                    if (sink != null) sink.success(state.value);
                    break;
                }
                case 9: {
                    RecordStateStream self = (RecordStateStream)first;
                    Exception exception = (Exception)second;
                    EventChannel.EventSink sink = self.sink;
                    // The codec cannot encode an exception, so no details go with the message.
                    if (sink != null) sink.error("-1", exception.getMessage(), null);
                    break;
                }
                case 10: {
                    WorkItem self = (WorkItem)first;
                    WorkResult result = (WorkResult)second;
                    // The result's own callback runs before the result is stored and onFinished
                    // fires.
                    result.callback.run();
                    self.result = result;
                    self.onFinished.run();
                    break;
                }
                default: {
                    WorkScheduler self = (WorkScheduler)first;
                    WorkItem item = (WorkItem)second;
                    // Moving the item and all the updates below happen while holding the
                    // scheduler's monitor.
                    synchronized (self) {
                        // The snapshot is taken before the item is added to running. The loop
                        // therefore updates the item first, then each item that was in running
                        // before this call.
                        HashSet snapshot = new HashSet(self.running);
                        self.queued.remove(item);
                        self.running.add(item);
                        WorkResult tracker = item.result;
                        // If the item has no result, no holder, or an inactive job, its id is
                        // removed from itemsById. A null id skips the removal.
                        if (tracker == null || tracker.holder == null || !((Job)tracker.holder.payload).isActive()) {
                            WorkResult current = item.result;
                            if ((current != null ? current.id() : null) != null) {
                                HashMap itemsById = (HashMap)self.itemsById;
                                WorkResult latest = item.result;
                                itemsById.remove(latest != null ? latest.id() : null);
                            }
                        }
                        self.update(item);
                        Iterator it = snapshot.iterator();
                        while (it.hasNext()) self.update((WorkItem)it.next());
                    }
                    break;
                }
            }
        } catch (Throwable t) {
            // Rethrows any Throwable unchanged and unwrapped, checked ones included. The throw
            // keyword only satisfies the compiler, since the call never returns.
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
