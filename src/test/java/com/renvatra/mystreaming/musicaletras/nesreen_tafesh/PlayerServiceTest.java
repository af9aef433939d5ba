/*
 * Drives PlayerService through Robolectric. Each test starts the service with a three-track queue,
 * then checks the broadcasts it sends, its foreground notification and which source the shared
 * static mediaPlayer is playing. Helpers render the notification's RemoteViews into a real view
 * tree, so tests can read its text and click its buttons. They idle the main looper after each
 * step so that posted work and player callbacks run. The controller field holds the current
 * service, so start can destroy the previous one first.
 */
package com.renvatra.mystreaming.musicaletras.nesreen_tafesh;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// Runs each job of PlayerService in Robolectric, whose MediaPlayer stands in for the device's audio
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Length in milliseconds registered for every source, with no preparation delay; 180000 ms is
     * three minutes, and the end-of-track test idles exactly this long.
     */
    static final int LENGTH = 180000;
    final ArrayList<ItemListTrack> songs = new ArrayList<>();
    Application app;
    ServiceController<PlayerService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset because the field is static and would otherwise keep a button left by an earlier
        // test.
        PreviewActivity.playPauseButton = null;
        for (int i = 0; i < 3; i++) {
            songs.add(new ItemListTrack("id" + i, "Song " + i, path(i), "Lyrics " + i));
            // Both the raw path and its %20 form are registered, so whichever form the service
            // sets can be prepared.
            ShadowMediaPlayer.addMediaInfo(url(i, true), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            ShadowMediaPlayer.addMediaInfo(url(i, false), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
    }

    /**
     * Passing null omits SELECTED; the "offline" case then plays track 0. startCommand(0, 1)
     * delivers the intent with start id 1, and idle lets preparation and start finish before the
     * service is returned.
     */
    PlayerService start(String activity, Integer selected) {
        Intent intent = new Intent(app, PlayerService.class).putExtra("SONGS", songs).putExtra("ACTIVITY", activity);
        if (selected != null) {
            intent.putExtra("SELECTED", selected);
        }
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Keeps the last broadcast sent through the application with this action, or null when none
     * was sent.
     */
    Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Each call rebuilds the view tree from the latest foreground notification, so a check made
     * after a click sees the updated notification.
     */
    View notificationView(PlayerService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    String shownName(PlayerService service) {
        return ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    void click(PlayerService service, int button) {
        notificationView(service).findViewById(button).performClick();
        // Lets the work that the click triggers run before the caller checks any state.
        idle();
    }

    static DataSource playing() {
        // Also asserts that playback is running, so comparing the result with url(...) fails on a
        // paused or stopped player.
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        return Shadow.<ShadowMediaPlayer>extract(PlayerService.mediaPlayer).getDataSource();
    }

    static String path(int i) {
        // The space makes the raw and encoded forms differ, which is how the tests tell which form
        // the service chose.
        return "http://music.test/song " + i + ".mp3";
    }

    // The track's URL as streamed, or its raw path with "offline"
    static DataSource url(int i, boolean raw) {
        return DataSource.toDataSource(raw ? path(i) : path(i).replace(" ", "%20"));
    }

    @Test
    public void startPlaysTheSelectedTrack() {
        PlayerService service = start("search", 1);

        // The start broadcast reports the chosen index under SELECT, and the service goes to the
        // foreground with notification id 5.
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getText(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Song 1", shownName(service));
        assertEquals(url(1, false), playing());
        assertEquals(LENGTH, service.maxDurations());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_PAUSE)).isEmpty());

        // A new queue for the running service replaces the playing track, and each button still moves one track
        MediaPlayer first = PlayerService.mediaPlayer;
        // Uses the same controller, so the same service instance gets a second onStartCommand with
        // start id 2 and no SELECTED extra.
        controller.withIntent(new Intent(app, PlayerService.class).putExtra("SONGS", songs).putExtra("ACTIVITY", "search"))
                .startCommand(0, 2);
        idle();
        // The earlier player ends up released rather than reused.
        assertEquals(ShadowMediaPlayer.State.END, Shadow.<ShadowMediaPlayer>extract(first).getState());
        click(service, R.id.player_next);
        // Landing on track 1 after one next means the new queue began at index 0.
        assertEquals(url(1, false), playing());

        // start destroys the running service first; "offline" plays the unencoded path.
        start("offline", null);
        assertEquals(url(0, true), playing());
    }

    // Shows the screen that the notification opens, bound to the started service as the host binds it
    void openScreen(Intent intent) {
        // Registers the binder that the started service returns for its component. PreviewActivity
        // binds with flags 0, so it can connect only to this already started service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                controller.get().onBind(intent));
        Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        idle();
    }

    static int icon() {
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationPausesAndResumesWhereItStopped() {
        PlayerService service = start("search", 2);
        openScreen(new Intent(app, PreviewActivity.class));
        // Advancing ten seconds moves the player's position to at least 10000 ms before the pause.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));

        click(service, R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        int paused = PlayerService.mediaPlayer.getCurrentPosition();
        assertTrue(paused >= 10000);
        // Pausing swaps the notification buttons, hiding pause and showing play, and sets the
        // screen's icon to the play image.
        assertEquals(View.GONE, notificationView(service).findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, notificationView(service).findViewById(R.id.player_play).getVisibility());
        assertEquals(R.mipmap.playys, icon());

        click(service, R.id.player_play);
        assertEquals(url(2, false), playing());
        // Resuming keeps the position reached at the pause instead of restarting the track.
        assertEquals(paused, PlayerService.mediaPlayer.getCurrentPosition());
        assertEquals(View.VISIBLE, notificationView(service).findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.GONE, notificationView(service).findViewById(R.id.player_play).getVisibility());
        assertEquals(R.mipmap.pausse, icon());
    }

    @Test
    public void nextAndPreviousWrapAroundTheQueue() {
        // Index 2 is the last of three, so next wraps to 0 and previous from 0 wraps back to 2.
        PlayerService service = start("search", 2);
        MediaPlayer old = PlayerService.mediaPlayer;

        click(service, R.id.player_next);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        // ACTION_PLAY_CHANGE carries the new index, id and lyrics of the track that now plays.
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("Lyrics 0", change.getStringExtra("LYRICS"));
        assertEquals(ShadowMediaPlayer.State.END, Shadow.<ShadowMediaPlayer>extract(old).getState());
        assertEquals(url(0, false), playing());
        assertEquals("Song 0", shownName(service));

        click(service, R.id.player_previous);
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertEquals(url(2, false), playing());
        assertEquals("Song 2", shownName(service));

        service = start("main", 0);
        click(service, R.id.player_next);
        // In "main" mode the next index is not fixed. The test reads TRACKID, strips the "id"
        // prefix and checks that this track is both playing and shown.
        String id = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getStringExtra("TRACKID");
        assertEquals(url(Integer.parseInt(id.substring(2)), false), playing());
        assertEquals("Song " + id.substring(2), shownName(service));
    }

    @Test
    public void closeButtonSendsAnActionTheServiceReceives() {
        PlayerService service = start("search", 0);
        // FLAG_NO_CREATE returns only an existing PendingIntent with request code 0, so a non-null
        // result shows that the service built a close broadcast with this action.
        PendingIntent close = PendingIntent.getBroadcast(app, 0, new Intent(PlayerService.NOTIFY_CLOSE),
                PendingIntent.FLAG_NO_CREATE);

        assertNotNull(close);
        assertEquals(PlayerService.NOTIFY_CLOSE, shadowOf(close).getSavedIntent().getAction());
        // The notification's close action reaches the receiver that the service registered.
        assertTrue(shadowOf(app).getReceiversForIntent(shadowOf(close).getSavedIntent()).contains(service.playerReceiver));
    }

    @Test
    public void endOfTrackPlaysTheNextWrappingToTheFirst() {
        start("search", 2);
        MediaPlayer ended = PlayerService.mediaPlayer;
        // Idling for the full track length lets the player reach completion and fire its
        // completion callback.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(LENGTH));

        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        // Completion wraps from index 2 to 0 and plays that track on a new MediaPlayer instance.
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertNotSame(ended, PlayerService.mediaPlayer);
        assertEquals(url(0, false), playing());
    }

    @Test
    public void boundClientControlsPlayback() {
        PlayerService started = start("offline", 0);
        // Calls onBind directly to get the instance that a bound client would receive.
        PlayerService service = ((PlayerService.PlayerBinder) started.onBind(new Intent(app, PlayerService.class))).getService();
        assertEquals(LENGTH, service.maxDurations());

        service.seekPosition(60000);
        // Lets the seek complete; the player keeps playing from 60000 ms.
        idle();
        assertEquals(60000, service.currentPositions());
        assertTrue(PlayerService.mediaPlayer.isPlaying());

        service.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        // pauseTrack runs with no screen open, and the static button stays null.
        assertNull(PreviewActivity.playPauseButton);

        service.changeTrack(1);
        idle();
        assertEquals(url(1, true), playing());
        // changeTrack selects by index and starts the new track from position 0.
        assertEquals(0, service.currentPositions());
    }

    @Test
    public void notificationOpensTheScreenWhoseButtonToggles() {
        PlayerService service = start("search", 1);
        // The content intent opens PreviewActivity with the selected index, that track's lyrics
        // and NOTI set to "notification".
        Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("SELECT", -1));
        assertEquals("Lyrics 1", opened.getStringExtra("LYRICS"));
        assertEquals("notification", opened.getStringExtra("NOTI"));

        openScreen(opened);
        // Each click goes through pauseTrack, which toggles playback, and the icon follows the
        // resulting state.
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, icon());
        PreviewActivity.playPauseButton.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, icon());
    }

    @Test
    public void destroyReleasesThePlayerAndStopsListening() {
        start("search", 0);
        MediaPlayer player = PlayerService.mediaPlayer;
        // destroy runs onDestroy and returns the same service object.
        PlayerService service = controller.destroy().get();

        assertEquals(ShadowMediaPlayer.State.END, Shadow.<ShadowMediaPlayer>extract(player).getState());
        assertNull(PlayerService.mediaPlayer);
        // The receiver is unregistered, so a NOTIFY_NEXT broadcast produces no change broadcast.
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT));
        idle();
        assertNull(lastBroadcast(PlayerService.ACTION_PLAY_CHANGE));
        // The call runs with the static player already null, and the test passes as long as it
        // does not throw.
        service.pauseTrack();
    }
}
