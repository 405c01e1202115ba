/*
 * Declares an empty final subclass of TaskQueue that adds no members.
 */
package app.dispatch;

import dispatching.TaskQueue;

public final class DispatcherStub extends TaskQueue {
}
