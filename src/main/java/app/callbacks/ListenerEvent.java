/*
 * Serves two roles through one object: as a TaskRunner it reschedules a transport context, and as
 * a ListenerSet event it forwards stored player data to each listener. The type field only steers
 * invoke. execute ignores type and always casts the fields to RuntimeContext and TransportContext,
 * so that path needs the four-argument constructor with those types.
 */
package app.callbacks;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import sync.TaskRunner;
import transport.TransportContext;

public final class ListenerEvent implements TaskRunner, ListenerSet.Event {

    public final int type;

    public final Object first;

    public final Object second;

    public final int number;

    public ListenerEvent(int number, Object first, int type, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.number = number;
    }

    @Override
    public Object execute() {
        RuntimeContext runtimeContext = (RuntimeContext) this.first;
        TransportContext transportContext = (TransportContext) this.second;
        // The next run is scheduled with number + 1, so a value of 3 schedules with 4. The false
        // flag is passed through unchanged.
        runtimeContext.taskRunner.schedule(transportContext, this.number + 1, false);
        return null;
    }

    @Override
    public void invoke(Object listener) {
        switch (this.type) {
            case 1:
                {
                    Player.PositionInfo oldPosition = (Player.PositionInfo) this.first;
                    Player.PositionInfo newPosition = (Player.PositionInfo) this.second;
                    Player.Listener playerListener = (Player.Listener) listener;
                    SimpleBasePlayer.D(this.number, oldPosition, newPosition, playerListener);
                    return;
                }
            // Any type other than 1 takes this branch, so first must be an EventTime and second a
            // MediaItem.
            default:
                DefaultAnalyticsCollector.m0((AnalyticsListener.EventTime) this.first, (MediaItem) this.second, this.number,
                        (AnalyticsListener) listener);
                return;
        }
    }

    /**
     * Fixes type at 1, so invoke will treat both objects as PositionInfo.
     */
    public ListenerEvent(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int number) {
        this.type = 1;
        this.number = number;
        this.first = oldPosition;
        this.second = newPosition;
    }
}
