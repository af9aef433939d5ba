/*
 * Shows the player layout and binds to a PlayerService that is already running, then forwards each
 * play/pause click to that service's pauseTrack. The button is published in a static field so the
 * service can change its icon. onDestroy unbinds and clears that field, so the field is non-null
 * only while a screen exists.
 */
package com.renvatra.mystreaming.musicaletras.nesreen_tafesh;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;

// The player screen that the notification opens; its button pauses and resumes the running PlayerService
public class PreviewActivity extends Activity {

    // Set while the screen is open; PlayerService.pauseTrack sets its icon
    public static ImageButton playPauseButton;
    /**
     * Null until onServiceConnected runs and again after a disconnect; the click listener checks
     * it, so clicks before the connection completes do nothing.
     */
    PlayerService playerService;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    playerService.pauseTrack();
                }
            }
        });
        // No BIND_AUTO_CREATE: only a service that an intent started is bound
        bindService(new Intent(this, PlayerService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        // Releases the connection made by bindService in onCreate.
        unbindService(connection);
        // Cleared so the static field does not keep the destroyed screen's view reachable.
        playPauseButton = null;
        super.onDestroy();
    }
}
