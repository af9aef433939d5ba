package com.renvatra.mystreaming.musicaletras.nesreen_tafesh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

// Service used to init and manage the music player
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{

    /**
     * Static so activities in the same process can reach the player. It outlives any one service
     * instance and is replaced on every track change.
     */
    public static MediaPlayer mediaPlayer = null;
    // Player action when activity start playing
    public static final String ACTION_PLAY_START = "PLAY_START";
    // Player action when activity change selected item
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    // Action when track finish
    public static final String ACTION_PLAY_COMPLETED = "com.renvatra.mystreaming.musicaletras.nesreen_tafesh.PlayerService.ACTION_PLAY_COMPLETED";
    // Base name for player actions
    public static final String INTENT_BASE_NAME = "com.renvatra.mystreaming.musicaletras.nesreen_tafesh.PlayerService";
    // Notification actions
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "music" + "player.close";
    /**
     * No separator is added, so this becomes "...PlayerServicemusicplayer.next". Senders must use
     * these constants, not hand-written strings.
     */
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "music" + "player.next";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "music" + "player.pause";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "music" + "player.play";
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "music" + "player.previous";
    // SongsArray to manage
    public static ArrayList <ItemListTrack> songArray = new ArrayList<> ();
    // The track with audio to play
    public static String track_url_start;
    // The track selected by user
    public static int currentSelected;
    // Track id
    public static String trackID;
    // Activity where the service is started, e.g. "main" or "offline"
    public static String currentActivity;
    // Max track duration
    public static int durt = 0;
    RemoteViews contentView;
    NotificationCompat.Builder not;
    // Set once playerReceiver is registered, so a later start does not register it again
    boolean receiverRegistered;

    // binder
    final IBinder mBinder = new PlayerBinder();

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    // Class used for the client Binder.  Because we know this service always
    // runs in the same process as its clients, we don't need to deal with IPC.
    public class PlayerBinder extends Binder {
        /**
         * Clients cast the IBinder to PlayerBinder, which only works in the same process.
         */
        PlayerService getService() {
            // Return this instance so clients can call public methods
            return PlayerService.this;
        }
    }

    /**
     * Each start replaces the whole queue and selection from the intent. "SONGS" must hold a
     * serializable list of ItemListTrack, "SELECTED" defaults to 0 and must index into it, and
     * "ACTIVITY" must be non-null because it is compared with equals below.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Get extras bundle
        Bundle extras = intent.getExtras();
        // Set the search track array to play
        songArray = (ArrayList <ItemListTrack>) extras.getSerializable("SONGS");
        // Set the selected track
        currentSelected = intent.getIntExtra("SELECTED", 0);
        // Activity where the service is initialized
        currentActivity = intent.getStringExtra("ACTIVITY");
        //get rid of description message
        stopForeground(true);
        // Set track url to play
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        // Used for offline player mode
        if(currentActivity.equals("offline")){
            // Offline tracks keep the raw path. Only streamed URLs get spaces turned into %20,
            // e.g. "my song.mp3" becomes "my%20song.mp3".
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        // Broadcast to the activity, a make sure to init the view
        Intent startIntent = new Intent();
        startIntent.setAction(ACTION_PLAY_START);
        startIntent.putExtra("SELECT", currentSelected);
        // Sent before the player is built, so the receiving view gets the index while audio is
        // still preparing.
        sendBroadcast(startIntent);
        // Init notification
        // Notification activity where track playing
        noti(songArray, currentSelected);
        // --------------------- Init player -------------------------------
        release();
        mediaPlayer = new MediaPlayer();
        // A fresh player is created on every start, once the previous one is released. The
        // completion listener points back at this service so the queue advances on its own.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync(); // prepare async to not block main thread
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    /** Called when MediaPlayer is ready */
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                        // durt keeps the duration, in milliseconds, of the last prepared track and
                        // stays 0 until the first one is ready.
                        durt = player.getDuration();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFY_CLOSE);
        filter.addAction(NOTIFY_NEXT);
        filter.addAction(NOTIFY_PAUSE);
        filter.addAction(NOTIFY_PLAY);
        filter.addAction(NOTIFY_PREVIOUS);
        // Notification buttons send these actions as broadcasts, and this receiver routes them
        // back into the service.
        if (!receiverRegistered) {
            registerReceiver(playerReceiver, filter);
            receiverRegistered = true;
        }
        // If the process is killed, the service is not recreated, since the queue can only come
        // from the starting intent.
        return START_NOT_STICKY;
    }

    // Used for pause and resume the track
    public void pauseTrack(){
        if (mediaPlayer != null) {
            // mPausePlay toggles, so the icon set afterwards reflects the new state: the pause
            // icon while playing, the play icon while paused.
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {
                Drawable draw = null;
                Resources res = getResources();
                // The themed getDrawable overload exists from API 21; older versions use the
                // unthemed one.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    draw = res.getDrawable(R.mipmap.pausse,getApplicationContext().getTheme());
                }
                else{
                    draw = res.getDrawable(R.mipmap.pausse);
                }
                // Set the icon and not the playing
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(draw);
                }
            } else {
                Drawable draw = null;
                Resources res = getResources();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    draw = res.getDrawable(R.mipmap.playys,getApplicationContext().getTheme());
                }
                else{
                    draw = res.getDrawable(R.mipmap.playys);
                }
                // Set the icon and not the playing
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(draw);
                }
            }
        }
    }

    // Used to change playing item when user press next or previous
    public void changeTrack(int select){
        // Selected pos
        currentSelected = select;
        // If it form main activity change selected item random
        if(currentActivity.equals("main")){
            Random rand = new Random();
            // In main mode the requested index is ignored and a random track from the whole list
            // is picked, possibly the same one again. nextInt needs a non-empty list.
            currentSelected = rand.nextInt(songArray.size());
        }
        // Set the track to be played
        if(currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        else{
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        // Send action to UI to change selected pos and update info, also check if it should be opened in the Lyrics mode
        Intent changeIntent = new Intent();
        changeIntent.setAction(ACTION_PLAY_CHANGE);
        // SELECT carries the requested index, while TRACKID and LYRICS come from currentSelected.
        // In main mode these two can differ.
        changeIntent.putExtra("SELECT", select);
        changeIntent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        changeIntent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(changeIntent);
        // The old player is stopped and released before a new one replaces it, so two tracks never
        // play at once and its resources are freed.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync(); // prepare async to not block main thread
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    /** Called when MediaPlayer is ready */
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                        durt = player.getDuration();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // not is only set once noti has run; before that the notification is left untouched.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }

    }
    //-------------------------------------Start Control Methods----------------------------------------
    // Used when pausing track
    public boolean mPausePlay(int position) {
        // Returns true when playback is running after the call, false when it was just paused.
        // Requires mediaPlayer to be non-null.
        boolean play;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            play = false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            play = true;
        }
        return play;
    }

    // Seeking position
    public void seekPosition(int position){
        // Seeking always resumes playback, even if the track was paused.
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    // Retrieve the track duration
    public int maxDurations(){
        return durt;
    }

    // Retrieve current position from the main
    public int currentPositions(){
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // When selected song finish playing
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Add one to current selected to play next track
        if(currentSelected == songArray.size()-1){
            // Wraps from the last track back to the first, e.g. with 5 tracks index 4 goes to 0.
            currentSelected = 0;
        }
        else{
            currentSelected++;
        }
        // If it from main activity change selected item random
        if(currentActivity.equals("main")){
            // As in changeTrack, main mode replaces the next index with a random one.
            Random rand = new Random();
            currentSelected = rand.nextInt(songArray.size());
        }
        // Set the track to be played
        if(currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        else{
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        // Send action to UI to change selected pos and update info
        Intent completedIntent = new Intent();
        completedIntent.setAction(ACTION_PLAY_COMPLETED);
        completedIntent.putExtra("SELECT", currentSelected);
        completedIntent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        // Unlike ACTION_PLAY_START and ACTION_PLAY_CHANGE, this action is fully qualified with the
        // package name.
        sendBroadcast(completedIntent);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync(); // prepare async to not block main thread
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    /** Called when MediaPlayer is ready */
                    public void onPrepared(MediaPlayer player) {
                        player.start();
                        durt = player.getDuration();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void release() {
        if(mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Stops and releases the shared player and unregisters the notification receiver before
        // the service goes away.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playerReceiver != null){
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Notification
    public void noti(ArrayList <ItemListTrack> searchArray, int select) {
        Intent notificationIntent = new Intent(this, PreviewActivity.class);
        notificationIntent.putExtra("SELECT", select);
        notificationIntent.putExtra("LYRICS", searchArray.get(select).getTrackLyrics());
        notificationIntent.putExtra("NOTI", "notification");
        // Request code 0 with FLAG_UPDATE_CURRENT means each call replaces the extras of the one
        // pending intent that opens PreviewActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(select).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);
        not.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(select).getTrackName());
        setListeners(contentView);
        // Id 5 is shared by every startForeground call in this class, so each call updates this
        // same notification.
        startForeground(5, not.build());
    }

    // Set the actions for notification buttons
    public void setListeners(RemoteViews views) {
        try {
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            // All five pending intents use request code 0 but differ in action, so they stay
            // separate and do not overwrite each other.
            PendingIntent pprevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.player_previous, pprevious);

            Intent close = new Intent(NOTIFY_CLOSE);
            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.player_close, pendingIntentClose);

            Intent pause = new Intent(NOTIFY_PAUSE);
            PendingIntent ppause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.player_pause, ppause);

            Intent next = new Intent(NOTIFY_NEXT);
            PendingIntent pnext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.player_next, pnext);

            Intent play = new Intent(NOTIFY_PLAY);
            PendingIntent pplay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.player_play, pplay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                // NOTIFY_PLAY and NOTIFY_PAUSE both call the same toggle. Only the button
                // visibility chosen here depends on which one was pressed.
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Add one to current selected to play next track
                if(currentSelected == songArray.size()-1){
                    currentSelected = 0;
                }
                else{
                    currentSelected++;
                }
                changeTrack(currentSelected);
                // Read from currentSelected after changeTrack, which may have moved it.
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole process, not just this service.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // Go back one track, wrapping to the last one
                if(currentSelected == 0){
                    // Wraps from the first track to the last, e.g. with 5 tracks index 0 goes to
                    // 4. In main mode changeTrack may still replace it with a random one.
                    currentSelected = songArray.size()-1;
                }
                else{
                    currentSelected--;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }

        }
    };
}
