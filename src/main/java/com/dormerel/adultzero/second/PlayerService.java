/*
 * Plays audio in a background Service that is driven entirely by broadcasts. onStart builds and
 * prepares a player for the dataSource extra, then starts a thread that broadcasts the position
 * every 500 ms. The nested receiver, registered in onCreate, handles seek, source-change, pause
 * and play requests sent as broadcasts. Track completion is announced by another broadcast.
 * onDestroy stops the polling, releases the player and unregisters the receiver, and the service
 * cannot be bound.
 */
package com.dormerel.adultzero.second;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class PlayerService extends Service {

    private MediaPlayer mMediaPlayer;
    private PlayerReceiver receiver;
    private volatile boolean threadRun;

    public PlayerService() {
    }

    @Override
    public void onCreate(){
        super.onCreate();
        receiver = new PlayerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("click.item.player");
        filter.addAction("btn.change.source");
        filter.addAction("click.pause");
        filter.addAction("click.player");
        Log.v("info", "start service");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, a receiver registered at runtime must declare whether other apps may
            // reach it; RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * This is the legacy start callback, which the default onStartCommand still calls for each
     * start request. It expects an intent whose extras hold dataSource, and a missing extras
     * bundle throws.
     */
    @Override
    public void onStart(Intent intent, int startId){
        super.onStart(intent, startId);
        if (intent == null) { // a sticky restart after the process was killed: nothing to play
            return;
        }
        mMediaPlayer = new MediaPlayer();
        String dataSource = intent.getExtras().getString("dataSource");
        registerMediaPlayerComplete(mMediaPlayer);
        try {
            mMediaPlayer.setDataSource(dataSource);
            mMediaPlayer.prepare();
        }catch (Exception e){
            // After the first failure, the player is released and the load is retried once on a
            // fresh instance. If the retry also fails, the errors are only printed and the player
            // stays unprepared.
            Log.v("info", "set data exception");
            mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
            registerMediaPlayerComplete(mMediaPlayer);
            try {
                mMediaPlayer.setDataSource(dataSource);
                mMediaPlayer.prepare();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        threadRun = true;
        startListenerMove();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    //监听播放时间进度
    public void startListenerMove(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Unlike PlayerHandler, this loop broadcasts the position whether or not the
                // player is playing. An interrupted sleep is printed and the loop continues.
                while(threadRun){
                    try{
                        Thread.sleep(500);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    try{
                        // threadRun is checked again after the sleep because onDestroy may have
                        // run in the meantime.
                        if(threadRun && mMediaPlayer != null){
                            int curPosition = mMediaPlayer.getCurrentPosition();
                            sendCurMediaPositionMessage(curPosition);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    public void sendCurMediaPositionMessage(int curPostion){
        Intent intent = new Intent();
        // Receivers match on the media.cur action and read the position, in milliseconds, from
        // this extra.
        intent.putExtra("mediaCurPosition", curPostion);
        intent.setAction("media.cur");
        PlayerService.this.sendBroadcast(intent);
    }

    public void sendCompletePlayMessage(){
        Intent intent = new Intent();
        intent.setAction("complete.mediaplay");
        PlayerService.this.sendBroadcast(intent);
    }

    public void sendCompleteStartMessage(){
        Intent intent = new Intent();
        intent.setAction("complete.start.service");
        PlayerService.this.sendBroadcast(intent);
        Log.v("info", "send start service");
    }

    public void registerMediaPlayerComplete(MediaPlayer myMediaPlayer){
        myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.v("info", "send complete play msg");
                sendCompletePlayMessage();
            }
        });
    }

    @Override
    public void onDestroy(){
        // This is cleared first so that the polling thread stops reading the player that is
        // released next.
        threadRun = false;
        try{
            if(mMediaPlayer != null){
                if(mMediaPlayer.isPlaying()){
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // This pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        Log.v("info", "service stop");
        super.onDestroy();
    }

    class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The actions are distinct, so each broadcast matches at most one of these blocks.
            // This block and the source-change block use the player without a null check, so they
            // rely on onStart having created it.
            if (intent.getAction().equals("click.item.player")) {
                if (!mMediaPlayer.isPlaying()) {
                    try {
                        // When the player is not playing, it starts first and then seeks to
                        // clickPlayTime milliseconds; when it is playing, it only seeks.
                        mMediaPlayer.start();
                        mMediaPlayer.seekTo(intent.getExtras().getInt("clickPlayTime"));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    mMediaPlayer.seekTo(intent.getExtras().getInt("clickPlayTime"));
                }
            }
            if (intent.getAction().equals("btn.change.source")) {
                try {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                    // The old player is released and replaced rather than reset. The new player
                    // gets the completion listener again and is prepared but not started, so
                    // playback waits for a click.player broadcast.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    mMediaPlayer = new MediaPlayer();
                    registerMediaPlayerComplete(mMediaPlayer);
                    Log.v("info", "player source:"+intent.getExtras().getString("dataSource"));
                    mMediaPlayer.setDataSource(intent.getExtras().getString("dataSource"));
                    mMediaPlayer.prepare();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (intent.getAction().equals("click.pause")) {
                if(mMediaPlayer != null){
                    if(mMediaPlayer.isPlaying()){
                        mMediaPlayer.pause();
                    }
                }
            }

            if(intent.getAction().equals("click.player")){
                Log.v("info", "start play");
                if(mMediaPlayer != null){
                    if(!mMediaPlayer.isPlaying()){
                        mMediaPlayer.start();
                    }
                }
            }
        }
    }

}
