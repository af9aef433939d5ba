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
import java.util.List;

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

    static final int LENGTH = 180000;
    final ArrayList<ItemListTrack> songs = new ArrayList<>();
    Application app;
    ServiceController<PlayerService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreviewActivity.playPauseButton = null;
        for (int i = 0; i < 3; i++) {
            String url = "http://music.test/song " + i + ".mp3";
            songs.add(new ItemListTrack("id" + i, "Song " + i, url, "Lyrics " + i));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.replace(" ", "%20")),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
    }

    PlayerService start(String activity, Integer selected) {
        Intent intent = new Intent(app, PlayerService.class).putExtra("SONGS", songs).putExtra("ACTIVITY", activity);
        if (selected != null) {
            intent.putExtra("SELECTED", selected);
        }
        controller = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    View notificationView(PlayerService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    String shownName(PlayerService service) {
        return ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    void click(PlayerService service, int button) {
        notificationView(service).findViewById(button).performClick();
        idle();
    }

    static DataSource playing() {
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        return Shadow.<ShadowMediaPlayer>extract(PlayerService.mediaPlayer).getDataSource();
    }

    // The track's URL as streamed, or its raw path with "offline"
    static DataSource url(int i, boolean raw) {
        String url = "http://music.test/song " + i + ".mp3";
        return DataSource.toDataSource(raw ? url : url.replace(" ", "%20"));
    }

    @Test
    public void startPlaysTheSelectedTrack() {
        PlayerService service = start("search", 1);

        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getText(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Song 1", shownName(service));
        assertEquals(url(1, false), playing());
        assertEquals(LENGTH, service.maxDurations());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_PAUSE)).isEmpty());

        start("offline", null);
        assertEquals(url(0, true), playing());
    }
}
