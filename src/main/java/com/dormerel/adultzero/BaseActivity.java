/*
 * A shared base Activity that screens extend for common setup, progress and tip dialogs,
 * navigation with slide animations, a top-bar play-mode toggle, and checking and downloading
 * per-unit MP3 files. onCreate loads the "enspeakdictpref" preferences, reads the screen size and
 * sets mContext, and later methods use all three, so subclasses must call super.onCreate first.
 * The progress helpers share one lazily created dialog that stopProgressDialog dismisses and
 * clears. setTopbarTitle assigns changeStyleIv, whose tag records the current mode for the click
 * handler and the confirmation dialog, so it must run before showLearn, showListener or
 * showChangeStyleDialog.
 */
package com.dormerel.adultzero;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerel.adultzero.common.BuilderDialog;
import com.dormerel.adultzero.common.CommonUtil;
import com.dormerel.adultzero.common.Constant;
import com.dormerel.adultzero.common.CustomProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BaseActivity extends Activity {

    /**
     * Null until onCreate sets it to this activity; gotoActivityNoAnim and showChangeStyleDialog
     * use it as their context.
     */
    public Context mContext;


    /** 进度框 */
    private CustomProgressDialog progressDialog = null;
    /**
     * One preferences file shared by the play-mode toggle, the first-click flag, the points count
     * and CommonUtil.getUniqueStr.
     */
    public SharedPreferences pref;
    /**
     * Pixel sizes of the default display, read once in onCreate.
     */
    public int screenWidth, screenHeight;

    /**
     * Set only by gotoActivityNoAnim just before it finishes; finish reads it to skip the exit
     * animation.
     */
    private boolean finishNoAnim = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = this.getSharedPreferences("enspeakdictpref", MODE_PRIVATE);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;


        mContext = this;
    }

    /**
     * Reuses the current dialog if one exists, otherwise creates it; each call only replaces the
     * message and shows the dialog again.
     */
    public void showProgressDialog(String txt) {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
        }
        progressDialog.setMessage(txt);
        progressDialog.show();
    }

    /**
     * The cancelable setting stays on the reused dialog for later calls of the other overloads
     * until stopProgressDialog drops the instance.
     */
    public void showProgressDialog(String txt, boolean con) {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
        }
        progressDialog.setCancelable(con);
        progressDialog.setMessage(txt);
        progressDialog.show();
    }

    public void showProgressDialog(String message, String message2) {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
        }
        progressDialog.setMessage(message, message2);
        progressDialog.show();
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
        }
        progressDialog.setMessage("数据加载中，请稍候...");
        progressDialog.show();
    }

    /**
     * Clearing the field makes the next show create a fresh dialog, which resets any cancelable
     * setting; does nothing when no dialog exists.
     */
    public void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean night() {
        return CommonUtil.night(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Layouts without base_iv_night get null and are skipped; the check runs on every resume,
        // so a night setting changed on another screen shows on return.
        ImageView imageIV = (ImageView) findViewById(R.id.base_iv_night);
        if (imageIV != null) {
            if (night()) imageIV.setVisibility(View.VISIBLE);
            else imageIV.setVisibility(View.GONE);
        }
    }

    protected void showToast(String msg) {
        // The application context lets the toast stay visible after this activity finishes.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public String createStringFromRes(int id) {
        return getResources().getString(id);
    }

    public void showTipDialog(String title, String msg) {
        // Anonymous BuilderDialog whose positive button only cancels the dialog.
        new BuilderDialog(this) {

            @Override
            public void positiveDo(Dialog dialog) {
                dialog.cancel();
            }

        }.showTipDialog(title, msg);
    }

    /**
     * activity 跳转
     */
    public void gotoActivity(Bundle bundle, Class<?> clz, boolean isFinish) {
        Intent intent = new Intent();
        intent.setClass(BaseActivity.this, clz);
        // If the target is already in the task, the activities above it are finished and it is
        // brought forward instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (bundle != null) intent.putExtras(bundle);
        startActivity(intent);
        // Must follow startActivity so the left-push animation applies to this transition.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        if (isFinish) this.finish();
    }

    /**
     * activity 跳转 ，在主界面跳转
     */
    public void gotoActivityFromMain(Bundle bundle, Class<?> clz) {
        Intent intent = new Intent();
        intent.setClass(BaseActivity.this, clz);
        if (bundle != null) intent.putExtras(bundle);
        startActivity(intent);
        // The animation is set through the parent activity, so this method expects the activity to
        // be hosted as a child of one.
        getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * activity 跳转，不设置跳转动画
     */
    public void gotoActivityNoAnim(Bundle bundle, Class<?> clz, boolean isFinish) {
        Intent intent = new Intent();
        intent.setClass(this.mContext, clz);
        if (bundle != null) intent.putExtras(bundle);
        mContext.startActivity(intent);
        if (isFinish) {
            // Set before finish so that the overridden finish skips its exit animation.
            this.finishNoAnim = true;
            this.finish();
        }
    }

    /**
     * Its tag holds R.id.playdialog_play01 while learn mode is shown and R.id.playdialog_play02
     * while listen mode is shown; the click handlers read the tag to pick the direction.
     */
    private ImageView changeStyleIv;
    /** The preference the top-bar mode toggle reads and writes; the 巩固 players use "playstyle_gong". */
    protected String playStyleKey = "playstyle";
    private TextView timeTv;

    public void setTopbarTitle(String title) {
        TextView textTV = (TextView) findViewById(R.id.topbar_text);
        if (textTV != null) {
            // Fake bold draws the title bolder without needing a bold typeface.
            textTV.getPaint().setFakeBoldText(true); // 标题加粗
            textTV.setText(title);
        }

        ImageView back = (ImageView) findViewById(R.id.topbar_left_iv);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity.this.finish();
                }
            });
        }

        changeStyleIv = (ImageView) findViewById(R.id.topbar_right_iv);
        // The toggle is set up only when the layout has a visible right icon; otherwise no
        // listener is attached.
        if (changeStyleIv != null && changeStyleIv.getVisibility() == View.VISIBLE) {
            // Any stored value other than PLAY_STYLE_LEARN shows the listen icon.
            int style = pref.getInt(playStyleKey, Constant.PLAY_STYLE_LEARN);
            if (style == Constant.PLAY_STYLE_LEARN) {
                showLearn();
            } else {
                showListener();
            }

            changeStyleIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first click does not switch; it asks for confirmation, and either dialog
                    // button clears "firstclickcs", so every later click switches at once.
                    if (pref.getBoolean("firstclickcs", true)) {
                        int style = pref.getInt(playStyleKey, Constant.PLAY_STYLE_LEARN);
                        String tip = "";
                        if (style == Constant.PLAY_STYLE_LEARN) {
                            tip = "该按钮用于快速切换播放模式，当前为【学习模式】,确认切换为【随身听模式】吗？"
                                    + BaseActivity.this.createStringFromRes(R.string.first_click_change_tip);
                        } else {
                            tip = "该按钮用于快速切换播放模式，当前为【随身听模式】,确认切换为【学习模式】吗？"
                                    + BaseActivity.this.createStringFromRes(R.string.first_click_change_tip);
                        }
                        BaseActivity.this.showChangeStyleDialog(tip);
                    } else {
                        // The direction comes from the icon's tag, not the preference: play01
                        // (learn shown) stores PLAY_STYLE_LISTEN_NORMAL and shows listen, and
                        // anything else stores PLAY_STYLE_LEARN.
                        if ((Integer) changeStyleIv.getTag() == R.id.playdialog_play01) {
                            BaseActivity.this.showToast("已切换为随身听模式");
                            pref.edit().putInt(playStyleKey, Constant.PLAY_STYLE_LISTEN_NORMAL).commit();
                            BaseActivity.this.showListener();
                        } else {
                            BaseActivity.this.showToast("已切换为学习模式");
                            pref.edit().putInt(playStyleKey, Constant.PLAY_STYLE_LEARN).commit();
                            BaseActivity.this.showLearn();
                        }
                    }
                }
            });
        }
    }

    public String getStringFromRes(int resId) {
        return getResources().getString(resId);
    }

    public void showChangeStyleDialog(String msg) {

        // Confirming clears the first-click flag and applies the same tag-driven switch as a
        // direct click; cancelling clears the flag but leaves the mode unchanged.
        new BuilderDialog(mContext) {
            @Override
            public void positiveDo(Dialog dialog) {
                dialog.cancel();
                pref.edit().putBoolean("firstclickcs", false).commit();

                if ((Integer) changeStyleIv.getTag() == R.id.playdialog_play01) {
                    BaseActivity.this.showToast("已切换为随身听模式");
                    pref.edit().putInt(playStyleKey, Constant.PLAY_STYLE_LISTEN_NORMAL).commit();
                    BaseActivity.this.showListener();
                } else {
                    BaseActivity.this.showToast("已切换为学习模式");
                    pref.edit().putInt(playStyleKey, Constant.PLAY_STYLE_LEARN).commit();
                    BaseActivity.this.showLearn();
                }

            }

            @Override
            public void negativeDo() {
                super.negativeDo();
                pref.edit().putBoolean("firstclickcs", false).commit();
            }
        }.show("提示", msg, " 确  定 ", " 取  消 ", false);
    }

    /**
     * Learn mode is marked with the play01 tag, which the next click reads as a switch to listen
     * mode.
     */
    public void showLearn() {
        changeStyleIv.setTag(R.id.playdialog_play01);
        changeStyleIv.setImageResource(R.drawable.ic_style_learn);
    }

    public void showListener() {
        changeStyleIv.setTag(R.id.playdialog_play02);
        changeStyleIv.setImageResource(R.drawable.ic_style_listen);
    }

    public boolean unitFileExist(int lessonId, int unit) {
        // Both files must exist; for example, lesson 3 unit 5 needs unittext3_5.mp3 and
        // unitword3_5.mp3 in WORDS_DIR_PATH.
        String unitFileText = Constant.WORDS_DIR_PATH + "/unittext" + lessonId + "_" + unit + ".mp3";
        boolean textExists = new File(unitFileText).exists();

        String unitFileWord = Constant.WORDS_DIR_PATH + "/unitword" + lessonId + "_" + unit + ".mp3";
        boolean wordExists = new File(unitFileWord).exists();
        return textExists && wordExists;
    }

    public boolean unitFileExist_chu(int lessonId, int unit) {
        // Only the text file is checked here, while unitFileExist_chu_addword also requires the
        // word file.
        String unitFileText = Constant.WORDS_DIR_PATH + "/unittext_chu" + lessonId + "_" + unit + ".mp3";
        boolean textExists = new File(unitFileText).exists();

        return textExists;
    }


    public boolean unitFileExist_chu_addword(int lessonId, int unit) {
        String unitFileText = Constant.WORDS_DIR_PATH + "/unittext_chu" + lessonId + "_" + unit + ".mp3";
        boolean textExists = new File(unitFileText).exists();

        // The word file name puts the device string from CommonUtil.getUniqueStr between the
        // prefix and the lesson id, matching the path downloadSingleNoProgressBar writes for
        // course type 1 with a non-"/unittext_chu" prefix.
        String unitFileWord = Constant.WORDS_DIR_PATH + "/unitword_chu" + CommonUtil.getUniqueStr(mContext, pref) + lessonId + "_" + unit + ".mp3";
        boolean wordExists = new File(unitFileWord).exists();
        return textExists && wordExists;
    }

    public boolean unitFileExist_gong(int classfyId, int unit) {
        // Only the text file is checked for this classification and unit.
        String unitFileText = Constant.WORDS_DIR_PATH + "/unittext_gong" + classfyId + "_" + unit + ".mp3";
        boolean textExists = new File(unitFileText).exists();

        return textExists;
    }

    public int downloadSingleNoProgressBar(String baseUrl, String filePrefix, int lessonId, int singleId, int courseType) {
        // Example: filePrefix "/unittext", lessonId 3, singleId 5 saves to WORDS_DIR_PATH +
        // "/unittext3_5.mp3". Course type 0 fetches baseUrl + "/unittext5.mp3", and type 2 fetches
        // baseUrl + "/unit5.mp3".
        String downloadpath_item = Constant.WORDS_DIR_PATH + filePrefix + lessonId + "_" + singleId + ".mp3";
        String url;

        if (courseType == 0) {
            url = baseUrl + filePrefix + singleId + ".mp3";
        } else if (courseType == 2) {
            url = baseUrl + "/unit" + singleId + ".mp3";
        } else if (courseType == 1) {
            if (filePrefix.equals("/unittext_chu")) {
                // Adding "" leaves the name unchanged, so "/unittext_chu" files keep the default
                // save path and are fetched from baseUrl + "/unit" + id + ".mp3".
                downloadpath_item = Constant.WORDS_DIR_PATH + filePrefix + "" + lessonId + "_" + singleId + ".mp3";
                url = baseUrl + "/unit" + singleId + ".mp3";
            } else {
                // For example, prefix "/unitword_chu", lesson 3 and single 5 save to unitword_chu
                // + unique string + "3_5.mp3" and fetch baseUrl + "/unit_word5.mp3".
                downloadpath_item = Constant.WORDS_DIR_PATH + filePrefix + CommonUtil.getUniqueStr(mContext, pref) + "" + lessonId + "_" + singleId + ".mp3";
                url = baseUrl + "/unit_word" + singleId + ".mp3";
            }
        } else {
            // Other types leave url null. The download then throws inside its try block and this
            // method returns 1.
            url = null;
        }
        // 下载文件，失败返回 1，成功返回 0

        if (!downloadFileNoProgressBar(url, downloadpath_item)) {
            return 1;
        }

        return 0;
    }

    public boolean downloadFileNoProgressBar(String url, String path) {
        boolean result = true;
        Log.v("info", "url:" + url);
        Log.v("info", "storePath" + path);

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            File file = new File(path);
            // The old copy is removed first; if the download then fails, the catch deletes the
            // path, so no earlier copy survives a failed download.
            if (file.exists()) {
                file.delete();
            }
            bos = new BufferedOutputStream(new FileOutputStream(file, false));
            URL con = new URL(url);
            URLConnection connection = con.openConnection();
            // These timeouts come from Constant and limit the connect and each read; a stalled
            // server raises an exception that the catch below turns into false.
            connection.setConnectTimeout(Constant.CONN_TIME_OUT);
            connection.setReadTimeout(Constant.READ_TIME_OUT);
            InputStream in = connection.getInputStream();
            bis = new BufferedInputStream(in);

            // A 100 KB (102400-byte) buffer; each read writes only readCount bytes, so a short
            // final read adds no trailing garbage.
            byte[] buffer = new byte[1024 * 100];
            int readCount = 0;
            while ((readCount = bis.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, readCount);
            }
            // Flushing first makes file.length count the bytes still held in the output buffer.
            bos.flush();
            long length = file.length();
            // An empty response counts as a failure and its file is removed, so the exists()
            // checks do not find it.
            if (length == 0) {
                Log.v("info", " file is 0");
                result = false;
                file.delete();

            }

        } catch (Exception e) {
            // Any exception, including a malformed or null url, gives false, and the empty or
            // partial file is deleted, so the exists() checks do not treat it as downloaded.
            result = false;
            new File(path).delete();

            e.printStackTrace();
        } finally {
            // Close errors are ignored, so result depends only on the transfer; closing bis also
            // closes the connection stream it wraps.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    public int getPoints() {
        // Returns 0 when no points have ever been stored.
        return pref.getInt("myPoints", 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The exit animation is set after super.finish so that it applies to this closing
        // transition.
        super.finish();
        // Every finish, including the top bar back button and isFinish jumps, plays the right-push
        // exit, except one made by gotoActivityNoAnim. This mirrors the left-push used when opening.
        if (!finishNoAnim) overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public boolean downloadFull() {
        // Reads the static countFromFile field of HomeGroupActivity; 3 gives false and 4 gives
        // true.
        return HomeGroupActivity.countFromFile > 3;
    }

}
