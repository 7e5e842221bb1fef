/*
 * Shows one unit of explanation text as swipeable HTML pages under a row of tabs. initView reads
 * the unit name and raw resource id from the intent, applies day or night colors, then on a
 * background thread splits the resource into tab titles and pages and wraps each page in the day
 * or night HTML template sized by the saved font size. Message 0 then makes myHandler build the
 * tabs, one WebView per page, and the ViewPager on the main thread. flipperIndex is the shared
 * current page: tab clicks, toPre and toNext move the pager from it, and the page listener writes
 * it back after each change.
 */
package com.dormerel.adultzero.more;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormerel.adultzero.BaseActivity;
import com.dormerel.adultzero.R;
import com.dormerel.adultzero.common.PrefUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ExplainTabActivity extends BaseActivity implements View.OnClickListener {


    /**
     * One WebView per page, in page order; the adapter serves these same instances, so a page
     * keeps its loaded content when swiped away and back.
     */
    private ArrayList<View> viewList;
    private PlayerPageAdapter mPagerAdapter;
    private PlayerPagerChangeListener mChangeListener;
    /**
     * Index of the shown page; tab clicks, toPre and toNext update it before moving the pager, and
     * onPageSelected rewrites it after any move, swipes included.
     */
    private int flipperIndex;
    private Typeface typeface;
    private ViewPager playViePager;
    private int curPlayIndex;
    private LinearLayout tabLayout;
    /**
     * Tab views in title order, so a position here equals the page index passed to
     * changeTopMenuBg.
     */
    private ArrayList<TextView> topMenuTvArray;

    private int selectTextColor;
    private int normalTextColor;
    private View contentLayoutView;
    private int termIndex;
    private int unitIndex;
    private String unitName;
    private int rawId;
    private boolean isCreate = true;
    private ImageView tabTwoLine;
    Drawable drawableLeft;
    Drawable drawableBottom;
    private int fontSize;
    private int tabNormalBgColor;
    int lineResId = 0;
    private int tabSelectBgColor;
    private int tabNormalTextColor;
    private int jiangjieTvColor;
    private int tabSelectTextColor;
    /**
     * Titles parsed from the first line of the raw resource; null until loadWords runs on the
     * background thread.
     */
    private String[] tabArray;
    /**
     * Page HTML: loadWords fills it with raw page text off the main thread, the same thread then
     * replaces each entry with its templated page, and myHandler reads it only after message 0.
     */
    private ArrayList<String> webConentList;

    /**
     * Set by setChangeNightStyle before the loader thread starts; the thread reads it to pick the
     * template.
     */
    private boolean night;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain_tab);
        Log.v("info", "play activity create");
        initView();

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    public void initView() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The extras must be present; webRawId names the raw resource holding the tab titles and
        // pages.
        Bundle bundle = getIntent().getExtras();
        termIndex = bundle.getInt("termIndex");
        unitIndex = bundle.getInt("unitIndex");
        unitName = bundle.getString("unitName");
        rawId = bundle.getInt("webRawId");
        webConentList = new ArrayList<>();
        // Both views are looked up before setChangeNightStyle, which paints them.
        tabLayout = (LinearLayout) this.findViewById(R.id.explain_tab_topmenu_layout);
        tabTwoLine = (ImageView) this.findViewById(R.id.explain_tab_top_twoline);
        viewList = new ArrayList<View>();
        topMenuTvArray = new ArrayList<>();
        flipperIndex = 0;
        setTopbarTitle(unitName);
        changeTopMenuBg(0);

        isCreate = true;
        // Runs before the thread starts so night is already set when the template is chosen.
        setChangeNightStyle();

        // Resource reading and string replacement stay off the main thread; views are created only
        // later in myHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fontSize = PrefUtil.get_PLAY_TEXT_SIZE(mContext);
                loadWords(rawId);
                String template = night ? loadWordsSingle(R.raw.template_night)
                        : loadWordsSingle(R.raw.template_day);
                // Font sizes in the template follow the saved text size. For example, fontSize 14
                // turns 12px into 14px and 13px into 15px, and a page's own 16px becomes 17px.
                // 13px goes first, so a size of 13 does not bump the 13px made from 12px.
                template = template.replace("13px", (fontSize + 1) + "px");
                template = template.replace("12px", fontSize + "px");
                // The 16px and color replacements act on the page text before it is inserted at
                // content_value, so the template's own sizes, already adjusted above, are not
                // touched again.
                for (int i = 0; i < webConentList.size(); i++) {
                    String tmp = template.replace("content_value", webConentList.get(i)
                            .replace("16px", (fontSize + 3) + "px").replaceAll("#337FE5", "#5091d2"));
                    webConentList.set(i, tmp);
                }

                // Hands control to myHandler on the main thread, where the views are created.
                myHandler.obtainMessage(0).sendToTarget();
            }
        }).start();

    }


    /**
     * Unselected look: transparent background so the bar color from setChangeNightStyle shows
     * through, plus normal text color and only the left drawable.
     */
    private void textViewNormal(TextView tv) {
        tv.setBackgroundColor(getResources().getColor(R.color.transparent));
        tv.setTextColor(tabNormalTextColor);
        tv.setCompoundDrawables(drawableLeft, null, null, null);
    }

    /**
     * Selected look: selection background and text color, with the bottom drawable added below the
     * text.
     */
    private void textViewSelect(TextView tv) {
        tv.setBackgroundColor(tabSelectBgColor);
        tv.setCompoundDrawables(drawableLeft, null, null, drawableBottom);
        tv.setTextColor(tabSelectTextColor);

    }


    /**
     * Chooses every tab and page color and drawable from night().
     */
    private void setChangeNightStyle() {
        night = night();
        contentLayoutView = this.findViewById(R.id.explain_tab_layout);
        if (!night) {
            selectTextColor = getResources().getColor(R.color.dialog_title_txt_color);
            contentLayoutView.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            selectTextColor = getResources().getColor(R.color.dark_normal_text_color);
            contentLayoutView.setBackgroundColor(getResources().getColor(R.color.dark_bg_color));
        }
        // This block runs after the one above and sets selectTextColor and the content background
        // again, so its values are the ones in effect; tabSelectBgColor is also set twice and ends
        // as the tab_select_color resource.
        if (night) {
            lineResId = R.drawable.line_dark;
            normalTextColor = getResources().getColor(
                    R.color.tab_normal_tv_color_night);
            selectTextColor = getResources().getColor(R.color.tab_select_tv_color_night);
            contentLayoutView.setBackgroundColor(getResources().getColor(R.color.dark_bg_color));
            tabNormalTextColor = getResources().getColor(R.color.tab_normal_tv_color_night);
            tabSelectTextColor = getResources().getColor(R.color.tab_select_tv_color_night);
            tabSelectBgColor = getResources().getColor(R.color.dark_bg_color);
            tabNormalBgColor = getResources().getColor(R.color.tab_normal_color_night);
            tabSelectBgColor = getResources().getColor(R.color.tab_select_color_night);
            drawableLeft = getResources().getDrawable(R.drawable.tab_row_night);
            drawableBottom = getResources().getDrawable(R.drawable.tab_select_line_night);
            tabTwoLine.setBackgroundResource(R.drawable.two_line_night);
        } else {
            lineResId = R.drawable.line;
            normalTextColor = getResources().getColor(
                    R.color.tab_normal_tv_color_day);
            selectTextColor = getResources().getColor(R.color.tab_select_tv_color_day);
            contentLayoutView.setBackgroundColor(getResources().getColor(R.color.commonbg_color));
            tabNormalTextColor = getResources().getColor(R.color.tab_normal_tv_color_day);
            tabSelectTextColor = getResources().getColor(R.color.tab_select_tv_color_day);
            tabSelectBgColor = getResources().getColor(R.color.commonbg_color);
            jiangjieTvColor = getResources().getColor(R.color.white);
            tabNormalBgColor = getResources().getColor(R.color.tab_normal_color_day);
            tabSelectBgColor = getResources().getColor(R.color.tab_select_color_day);
            drawableLeft = getResources().getDrawable(R.drawable.tab_row);
            drawableBottom = getResources().getDrawable(R.drawable.tab_select_line);
            tabTwoLine.setBackgroundResource(R.drawable.two_line);
        }
        // setCompoundDrawables draws a drawable at its current bounds, so the tab drawables need
        // these bounds to show.
        drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
        drawableBottom.setBounds(0, 0, drawableBottom.getMinimumWidth(), drawableBottom.getMinimumHeight());
        // Unselected tabs are transparent, so this is the color they show.
        tabLayout.setBackgroundColor(tabNormalBgColor);

    }


    public void doChange() {
    }


    /**
     * Created while the activity is constructed on the main thread, so messages are handled there;
     * msg.what is not checked and each message builds the whole screen.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            for (int i = 0; i < tabArray.length; i++) {
                TextView partTv = new TextView(mContext);
                partTv.setText(tabArray[i]);
                partTv.setGravity(Gravity.CENTER);
                partTv.setTextSize(16);
                if (i == 0) {
                    //选中
                    textViewSelect(partTv);
                } else {
                    //默认
                    textViewNormal(partTv);
                }
                Log.v("info","-----------"+tabArray[i]);
                LinearLayout.LayoutParams partLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
                );
                // Weight 1 splits the bar width evenly among the tabs.
                partLp.weight = 1;
                tabLayout.addView(partTv, partLp);
                topMenuTvArray.add(partTv);
                // Final copy so each click listener keeps its own tab index.
                final int position = i;
                partTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        toSelect(position, false);
                    }
                });

            }

            // With one title, loadWords kept the first line as page text, so the bar is hidden.
            if (tabArray.length < 2) {
                tabLayout.setVisibility(View.GONE);
            }



            for (int i = 0; i < webConentList.size(); i++) {
                final WebView webView = new WebView(mContext);
                webView.setVerticalScrollBarEnabled(false);
                webView.setBackgroundColor(Color.TRANSPARENT);

                viewList.add(webView);

                // With no base URL the HTML is loaded as given.
                webView.loadDataWithBaseURL(null, webConentList.get(i), "text/html", "utf-8", null);

            }


            // The pager is attached only after viewList is full, so getCount sees every page;
            // toSelect, toPre and toNext rely on mChangeListener and playViePager, which are null
            // before this.
            mPagerAdapter = new PlayerPageAdapter();
            mChangeListener = new PlayerPagerChangeListener();
            playViePager = (ViewPager) findViewById(R.id.play_viewpager);
            playViePager.setAdapter(mPagerAdapter);
            playViePager.setCurrentItem(0);
            playViePager.setOnPageChangeListener(mChangeListener);
        }
    };

    /**
     * The first line is split on "_" into tabArray; later lines are trimmed, and each line
     * starting with "*" closes the current page, the text after the last marker forming the final
     * page. For example A_B, x, *, y gives titles [A, B] and pages "x\n" and "y\n"; a first line
     * without "_" gives one title and is also kept as page text. A trailing "*" line leaves an
     * empty last page. Pages go into webConentList and only the last page's text is returned.
     */
    public String loadWords(int rawId) {

        StringBuffer info = new StringBuffer();
        InputStream is = getResources().openRawResource(rawId);
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(is, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        BufferedReader br = new BufferedReader(isr);

        String line = "";
        try {
            // The first line holds the tab titles separated by "_"
            line = br.readLine();
            tabArray = line.split("_");
            if (tabArray.length <2){
                info.append(line);
                info.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Lines starting with "*" separate the pages
            while ((line = br.readLine()) != null) {
                if (line.trim().startsWith("*")) {
                    webConentList.add(info.toString());
                    info = new StringBuffer();
                } else {
                    info.append(line.trim());
                    info.append("\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        webConentList.add(info.toString());
        try {
            br.close();
            isr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    /**
     * Reads a whole raw resource as UTF-8, trimming each line and ending it with a newline; used
     * for the HTML templates.
     */
    public String loadWordsSingle(int rawId) {

        StringBuffer info = new StringBuffer();
        InputStreamReader isr = null;
        try {
            InputStream is = getResources().openRawResource(rawId);
            isr = new InputStreamReader(is, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader br = new BufferedReader(isr);

        String line = "";
        try {
            while ((line = br.readLine()) != null) {
                info.append(line.trim());
                info.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            br.close();
            isr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    /**
     * Highlights the tab at index and resets all others; an index outside the list leaves every
     * tab unselected.
     */
    public void changeTopMenuBg(int index) {
        for (int i = 0; i < topMenuTvArray.size(); i++) {
            if (i == index) {
                textViewSelect(topMenuTvArray.get(i));

            } else {
                textViewNormal(topMenuTvArray.get(i));
            }
        }

    }

    /**
     * Returns early if the tab is already current; otherwise highlight and flipperIndex change
     * before the pager moves, and onPageSelected then sets the same index again.
     */
    public void toSelect(int index, boolean auto) {
        if (flipperIndex == index) {
            return;
        }
        changeTopMenuBg(index);
        flipperIndex = index;
        mChangeListener.setAutoPlay(auto);
        playViePager.setCurrentItem(flipperIndex);
    }

    /**
     * Steps back one page, stopping at page 0, and clears the auto-play flag.
     */
    public void toPre() {
        if (flipperIndex == 0) {
            return;
        }
        flipperIndex -= 1;
        changeTopMenuBg(flipperIndex);
        mChangeListener.setAutoPlay(false);
        playViePager.setCurrentItem(flipperIndex);
    }

    /**
     * Steps forward one page unless flipperIndex is already 4; the auto-play flag comes from the
     * caller.
     */
    public void toNext(boolean autoPlay) {
        if (flipperIndex == 4) {
            return;
        }
        flipperIndex += 1;
        changeTopMenuBg(flipperIndex);
        mChangeListener.setAutoPlay(autoPlay);
        playViePager.setCurrentItem(flipperIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps flipperIndex and the tab highlight in step with the pager however the page changed,
     * and holds the auto-play flag set by toSelect, toPre and toNext.
     */
    class PlayerPagerChangeListener implements ViewPager.OnPageChangeListener {
        private boolean autoPlay;

        public boolean isAutoPlay() {
            return autoPlay;
        }

        public void setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
        }

        public void onPageSelected(int pos) {
            flipperIndex = pos;
            changeTopMenuBg(flipperIndex);
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageScrollStateChanged(int arg0) {
        }

    }

    /**
     * Serves the prebuilt WebViews from viewList instead of creating views, so each page is built
     * once.
     */
    class PlayerPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity works because instantiateItem returns the view itself as the page key.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in viewList and is re-added when the page returns.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = viewList.get(position);
            container.addView(v);
            return v;
        }
    }


    @Override
    public void onClick(View v) {

    }

}
