/*
 * Wraps one MediaPlayer and reports playback to a caller's Handler as messages. initData loads and
 * prepares the first source, then starts a thread that posts the current position every 500 ms
 * while audio plays. The completion listener posts a separate message when a track ends. The other
 * methods seek, start, pause, loop or swap the source on the same player, and destory stops the
 * polling and releases the player.
 */
package com.dormerel.adultzero.second;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

import com.dormerel.adultzero.common.Constant;

public class PlayerHandler {

    private MediaPlayer mMediaPlayer;

    private Handler myHandler;

    private String mFilePath;

    private Context mContext;

    private MoveThread mMoveThread;

    /**
     * The caller's thread writes this flag and the polling thread reads it; clearing it ends the
     * loop.
     */
    private volatile boolean threadRun;

    public PlayerHandler(Context context, Handler handler){
        this.myHandler = handler;
        this.mContext = context;
        mMediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU awake during playback. Wake mode and the completion
        // listener belong to one player instance, so resetPlayer applies both again.
        mMediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        registerMediaPlayerComplete(mMediaPlayer);
        mMoveThread = new MoveThread();
    }

    public void initData(String dataSource){
        mFilePath = dataSource;
        try {
            mMediaPlayer.setDataSource(mFilePath);
            mMediaPlayer.prepare();
            // The thread is created once, in the constructor, and a Thread can start only once. A
            // second initData call therefore throws IllegalThreadStateException, which the catch
            // swallows.
            threadRun = true;
            startListenerMove();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void clickItemPlay(int time){
        try{
            // When the player is not playing, the seek comes before start so that playback begins
            // at the chosen millisecond.
            if(!mMediaPlayer.isPlaying()){
                mMediaPlayer.seekTo(time);
                mMediaPlayer.start();
            }else{
                mMediaPlayer.seekTo(time);
            }
        }catch (Exception e){

        }
    }

    public void setLoop(boolean loop){
        if(mMediaPlayer != null){
            mMediaPlayer.setLooping(loop);
        }
    }

    public void changePlaySource(String dataSource){
        mFilePath = dataSource;
        try{
            if(mMediaPlayer.isPlaying()){
                mMediaPlayer.stop();
            }
            // reset returns the player to idle, the state that accepts setDataSource. The new
            // source is prepared but not started.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mFilePath);
            mMediaPlayer.prepare();
        }catch (Exception e){
            //如果设置数据源失败，就新建播放器
            resetPlayer();
        }
    }

    private void resetPlayer(){
        mMediaPlayer.release();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setWakeMode(mContext.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        registerMediaPlayerComplete(mMediaPlayer);
        try {
            mMediaPlayer.setDataSource(mFilePath);
            mMediaPlayer.prepare();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void pause() {
        try{
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }catch (Exception e){

        }
    }

    public void play() {
        try{
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        }catch (Exception e){

        }
    }

    //监听播放时间进度
    public void startListenerMove() {
        if(mMoveThread != null){
            mMoveThread.start();
        }
    }

    public void sendCurMediaPositionMessage(int curPosition){
        // The position, in milliseconds, is boxed into the message's obj field.
        myHandler.obtainMessage(Constant.MSG_MEDIA_CUR, curPosition).sendToTarget();
    }

    public void sendCompletePlayMessage(){
        myHandler.obtainMessage(Constant.MSG_MEDIA_COMPLETE).sendToTarget();
    }

    public void registerMediaPlayerComplete(MediaPlayer myMediaPlayer){
        myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                sendCompletePlayMessage();
            }
        });
    }

    public void destory(){
        try{
            // With the reference nulled, later startListenerMove calls do nothing. The running
            // thread exits after its current sleep.
            threadRun = false;
            mMoveThread = null;
            if(mMediaPlayer != null){
                if(mMediaPlayer.isPlaying()){
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
            }
            mMediaPlayer = null;
        }catch (Exception e){

        }
    }

    class MoveThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (threadRun) {
                try {
                    Thread.sleep(500);
                    // threadRun is checked again after the sleep because destory may have run in
                    // the meantime. Nothing is posted while the player is paused.
                    if (threadRun && mMediaPlayer != null) {
                        if(mMediaPlayer.isPlaying()){
                            int curPosition = mMediaPlayer.getCurrentPosition();
                            sendCurMediaPositionMessage(curPosition);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
