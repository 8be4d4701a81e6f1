/*
 * Home dashboard screen: it shows counters and summaries for to-do items, news and notices,
 * summary lines for the other sections, and an auto-scrolling advert banner. init sizes the
 * banner, registers with a HomeLogic and asks for the home page info and the adverts; each reply
 * reaches onResponse keyed by msg.what and is drawn into the injected views. The first home reply
 * that finds a JPush registration id also registers a push alias. Resume restarts the banner and
 * re-requests the counters, pause stops it, and skin changes redraw the skinned images using the
 * last reply.
 */
package com.selvivia.oa.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSON;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.log.Logger;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.home.logic.HomeLogic;
import com.selvivia.oa.logic.home.model.AdvertInfo;
import com.selvivia.oa.logic.home.model.HomeInfo;
import com.selvivia.oa.logic.more.model.ServerInfo;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.ui.MainTabActivity;
import com.selvivia.oa.ui.applibrary.AppGridFragment;
import com.selvivia.oa.ui.applibrary.AppListFragment;
import com.selvivia.oa.ui.home.viewpager.AutoScrollViewPager;
import com.selvivia.oa.ui.home.viewpager.HomePagerAdapter;
import com.selvivia.oa.ui.home.viewpager.indicator.IconPageIndicator;
import com.selvivia.oa.ui.more.WebViewActivity;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.Constants;
import com.selvivia.oa.util.SPDBHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends BasicFragment {

    /**
     * Banner pager and its page indicator; the indicator is bound to the pager only once the
     * adverts arrive.
     */
    @ViewInject(R.id.pageIndicator)
    private IconPageIndicator pageIndicator;
    @ViewInject(R.id.viewPager)
    private AutoScrollViewPager viewPager;

    /**
     * To-do tile; its icon changes with the count, unlike the news and notice icons.
     */
    @ViewInject(R.id.img_todo)
    private ImageView todoImg;
    @ViewInject(R.id.todo_desc_txt)
    private TextView todoDescTxt;
    @ViewInject(R.id.todo_num_txt)
    private TextView todoNumTxt;
    @ViewInject(R.id.top_line_news)
    private ImageView topLineNews;
    @ViewInject(R.id.img_news)
    private ImageView newsImg;
    @ViewInject(R.id.news_desc_txt)
    private TextView newsDescTxt;
    @ViewInject(R.id.news_num_txt)
    private TextView newsNumTxt;
    @ViewInject(R.id.bottom_line_news)
    private ImageView bottomLineNews;
    @ViewInject(R.id.top_line_notice)
    private ImageView topLineNotice;
    @ViewInject(R.id.img_notice)
    private ImageView noticeImg;
    @ViewInject(R.id.notice_desc_txt)
    private TextView noticeDescTxt;
    @ViewInject(R.id.notice_num_txt)
    private TextView noticeNumTxt;
    @ViewInject(R.id.bottom_line_notice)
    private ImageView bottomLineNotice;
    @ViewInject(R.id.top_line_fillin)
    private ImageView topLineFillin;
    @ViewInject(R.id.img_fillin)
    private ImageView fillinImg;
    @ViewInject(R.id.fillin_desc_txt)
    private TextView fillinDescTxt;
    @ViewInject(R.id.bottom_line_fillin)
    private ImageView bottomLineFillin;
    @ViewInject(R.id.top_line_applibrary)
    private ImageView topLineApplibrary;
    @ViewInject(R.id.img_applibrary)
    private ImageView applibraryImg;
    @ViewInject(R.id.applibrary_desc_txt)
    private TextView applibraryDescTxt;
    @ViewInject(R.id.bottom_line_applibrary)
    private ImageView bottomLineApplibrary;
    @ViewInject(R.id.top_line_contact)
    private ImageView topLineContact;
    @ViewInject(R.id.img_contact)
    private ImageView contactImg;
    @ViewInject(R.id.contact_desc_txt)
    private TextView contactDescTxt;
    @ViewInject(R.id.bottom_line_contact)
    private ImageView bottomLineContact;

    @ViewInject(R.id.todo_lay)
    private View todoLay;
    @ViewInject(R.id.news_lay)
    private View newsLay;
    @ViewInject(R.id.notice_lay)
    private View noticeLay;
    @ViewInject(R.id.fillin_lay)
    private View fillinLay;
    @ViewInject(R.id.applibrary_lay)
    private View applibraryLay;
    @ViewInject(R.id.contact_lay)
    private View contactLay;

    /**
     * Guards the push alias registration in onResponse; nothing sets it back to false.
     */
    private boolean hasRegisted;
    private HomePagerAdapter pagerAdapter;
    /**
     * Last successful home page reply, null until one arrives; onSkinChanged reads it to pick the
     * to-do icon.
     */
    HomeInfo homeInfo;
    /**
     * Read once in init; it names the title bar and the web view opened from a banner.
     */
    private ServerInfo serverInfo;

    /**
     * Retries with setAliasAndTags, using the same alias and tags: at once on code 6002, and after
     * 15 seconds on a new Timer for 6011. Each retry passes this callback again, so retries repeat
     * for as long as the same code comes back. Any other code is only logged. A retry goes through
     * setAliasAndTags even after an alias-only setAlias call.
     */
    private TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int responseCode, String alias, Set<String> tags) {
            if (responseCode == 6002) {
                JPushInterface.setAliasAndTags(AppDroid.getInstance()
                        .getApplicationContext(), alias, tags, aliasCallback);
            } else if (responseCode == 6011) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // 延迟15秒再次尝试注册
                        JPushInterface.setAliasAndTags(AppDroid.getInstance()
                                .getApplicationContext(), alias, tags, aliasCallback);
                    }
                }, 15 * 1000);
            }
            // Logged for every code, including the retried ones.
            Logger.d("HomeFragment", "setAliasAndTags >>> responseCode" + ":"
                    + responseCode);
        }
    };

    private HomeLogic homeLogic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflate(inflater, container, R.layout.fragment_home, this);
    }

    @Override
    protected void init(View v) {
        super.init(v);

        // The string-resource title stands until the server name below replaces it.
        setTitleBar(false, R.string.circle, false);

        // viewPager height is a third of the screen width
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // Float division, then truncation: a 1080 px wide screen gives 360 px, a 1000 px one gives
        // 333.
        params.height = (int) (width / 3f);
        viewPager.setLayoutParams(params);

        serverInfo = AppDroid.getInstance().getServerInfo();
        if (serverInfo != null) {
            setTitleBar(false, serverInfo.getName(), false);
        }

        homeLogic = new HomeLogic();
        // Registered before either request is made; the replies come back to onResponse as
        // R.id.getHomePageInfo and R.id.getAppAdverts.
        homeLogic.register(this);
        homeLogic.getHomePageInfo();
        homeLogic.getAppAdverts();
    }

    /**
     * Re-requests only the counters and summaries, not the adverts, and does nothing before init
     * has created homeLogic.
     */
    public void refresh() {

        if (homeLogic != null) {
            homeLogic.getHomePageInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The banner auto-scrolls only between onResume and onPause.
        viewPager.startAutoScroll();
        // The counters are requested again each time this fragment resumes.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        viewPager.stopAutoScroll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (homeLogic != null) {
            // The null check covers a fragment destroyed before init created homeLogic.
            homeLogic.unregisterAll();
        }
    }

    @OnClick({R.id.todo_lay, R.id.img_todo_lay, R.id.contact_lay, R.id.news_lay, R.id.notice_lay,
            R.id.fillin_lay, R.id.applibrary_lay})
    public void menuClick(View v) {
        // To-do (the tile or its image area) and contact switch tabs in the host, which must be a
        // MainTabActivity; the other tiles add a fragment on top of R.id.content_view.
        switch (v.getId()) {
            case R.id.todo_lay:
            case R.id.img_todo_lay:
                ((MainTabActivity) getActivity())
                        .tabClick(R.id.todo_lay);
                break;
            case R.id.contact_lay:
                ((MainTabActivity) getActivity())
                        .tabClick(R.id.contact_lay);
                break;
            case R.id.news_lay:
                // add keeps this fragment beneath the new one, and addToBackStack lets Back return
                // to the home screen. The news and notice branches differ only in the from
                // argument: 0 here, 1 for notices.
                FragmentTransaction newsTransaction = getFragmentManager().beginTransaction();
                NewsAndNoticeFragment newsFragment = new NewsAndNoticeFragment();
                Bundle newsArgs = new Bundle();
                newsArgs.putInt("from", 0);
                newsFragment.setArguments(newsArgs);
                newsTransaction.add(R.id.content_view, newsFragment);
                newsTransaction.addToBackStack(null);
                newsTransaction.commit();
                break;
            case R.id.notice_lay:
                FragmentTransaction noticeTransaction = getFragmentManager().beginTransaction();
                NewsAndNoticeFragment noticeFragment = new NewsAndNoticeFragment();
                Bundle noticeArgs = new Bundle();
                noticeArgs.putInt("from", 1);
                noticeFragment.setArguments(noticeArgs);
                noticeTransaction.add(R.id.content_view, noticeFragment);
                noticeTransaction.addToBackStack(null);
                noticeTransaction.commit();
                break;
            case R.id.fillin_lay:
                FragmentTransaction fillinTransaction = getFragmentManager().beginTransaction();
                AppGridFragment appGridFragment = new AppGridFragment();
                fillinTransaction.add(R.id.content_view, appGridFragment);
                fillinTransaction.addToBackStack(null);
                fillinTransaction.commit();
                break;
            case R.id.applibrary_lay:
                FragmentTransaction appLibraryTransaction = getFragmentManager().beginTransaction();
                AppListFragment appListFragment = new AppListFragment();
                appLibraryTransaction.add(R.id.content_view, appListFragment);
                appLibraryTransaction.addToBackStack(null);
                appLibraryTransaction.commit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResponse(Message msg) {
        switch (msg.what) {
            case R.id.getHomePageInfo:
                // A failed reply, or one without data, changes nothing, so the values last shown
                // stay.
                if (msg.obj instanceof InfoResult) {
                    InfoResult result = (InfoResult) msg.obj;
                    if (result.isSuccess() && result.getExtraObj() != null) {
                        homeInfo = (HomeInfo) result.getExtraObj();
                        int todoNum = homeInfo.getTodoNumber();
                        int newNum = homeInfo.getNewNumber();
                        int noticeNum = homeInfo.getNoticeNumber();

                        // Badge rule shared by the three counters: 0 hides the badge, 1 to 9 shows
                        // the digit, and above 9 shows '9+', so a count of 12 shows '9+'. Only the
                        // to-do tile also swaps its icon between the empty, normal and full
                        // images.
                        if (todoNum == 0) {
                            todoImg.setImageDrawable(SkinManager.getInstance()
                                    .getDrawable("img_todo_empty.png"));
                            todoNumTxt.setVisibility(View.GONE);
                        } else if (todoNum > 9) {
                            todoImg.setImageDrawable(SkinManager.getInstance().getDrawable("img_todo_full.png"));
                            todoNumTxt.setVisibility(View.VISIBLE);
                            todoNumTxt.setText("9+");
                        } else {
                            todoImg.setImageDrawable(SkinManager.getInstance().getDrawable("img_todo.png"));
                            todoNumTxt.setVisibility(View.VISIBLE);
                            todoNumTxt.setText(todoNum + "");
                        }
                        todoDescTxt.setText(homeInfo.getTodoSummary());

                        if (newNum == 0) {
                            newsNumTxt.setVisibility(View.GONE);
                        } else if (newNum > 9) {
                            newsNumTxt.setVisibility(View.VISIBLE);
                            newsNumTxt.setText("9+");
                        } else {
                            newsNumTxt.setVisibility(View.VISIBLE);
                            newsNumTxt.setText(newNum + "");
                        }
                        newsDescTxt.setText(homeInfo.getNewsSummary());

                        if (noticeNum == 0) {
                            noticeNumTxt.setVisibility(View.GONE);
                        } else if (noticeNum > 9) {
                            noticeNumTxt.setVisibility(View.VISIBLE);
                            noticeNumTxt.setText("9+");
                        } else {
                            noticeNumTxt.setVisibility(View.VISIBLE);
                            noticeNumTxt.setText(noticeNum + "");
                        }
                        noticeDescTxt.setText(homeInfo.getNoticeSummary());

                        // These three tiles show only a summary line, without a counter.
                        fillinDescTxt.setText(homeInfo.getFillinSummary());
                        applibraryDescTxt.setText(homeInfo.getApplibrarySummary());
                        contactDescTxt.setText(homeInfo.getContactSummary());

                        // Registration is tried at most once per fragment instance. The flag is
                        // set only once the registration id is there, so counters that arrive
                        // before it leave the registration to a later reply.
                        if (!hasRegisted) {
                            // 推送注册id不为空时才注册别名和标签
                            if (!TextUtils.isEmpty(JPushInterface
                                    .getRegistrationID(AppDroid.getInstance()
                                            .getApplicationContext()))) {
                                hasRegisted = true;
                                // With a stored server address, the tag is the md5 of the server's
                                // name and the alias is the md5 of the user id; without one, only
                                // that alias is set.
                                String serverStr = SPDBHelper.getInstance().getString(
                                        "server_address", null);
                                if (!TextUtils.isEmpty(serverStr)) {
                                    // This local ServerInfo shadows the field, which keeps the
                                    // value read in init.
                                    ServerInfo serverInfo = JSON.parseObject(serverStr,
                                            ServerInfo.class);
                                    Set<String> tags = new HashSet<String>();
                                    tags.add(APKUtil.md5(serverInfo.getName())); // 设置服务器标识
                                    JPushInterface
                                            .setAliasAndTags(AppDroid.getInstance()
                                                            .getApplicationContext(),
                                                    APKUtil.md5(homeInfo.getUserID()), tags,
                                                    aliasCallback);
                                } else {
                                    JPushInterface.setAlias(
                                            AppDroid.getInstance()
                                                    .getApplicationContext(),
                                            APKUtil.md5(homeInfo.getUserID()),
                                            aliasCallback);
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.getAppAdverts:
                if (msg.obj instanceof InfoResult) {
                    InfoResult result = (InfoResult) msg.obj;
                    if (result.isSuccess() && result.getExtraObj() != null) {
                        @SuppressWarnings("unchecked")
                        List<AdvertInfo> advertInfos = (List<AdvertInfo>) result.getExtraObj();
                        // Each advert gets its own ImageView page, all sharing one MATCH_PARENT
                        // params object. Its picture comes through the shared Volley queue from
                        // the server address followed by picUrl.
                        List<ImageView> imageViews = new ArrayList<ImageView>();
                        LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        RequestQueue queue = BaseLogic.getRequestQueue();
                        for (int i = 0; i < advertInfos.size(); i++) {
                            final AdvertInfo advertInfo = advertInfos.get(i);
                            final ImageView iv = new ImageView(getActivity());
                            iv.setLayoutParams(pageParams);
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //check URL.
                                    if (!TextUtils.isEmpty(advertInfo.getDetailUrl())) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("url", advertInfo.getDetailUrl());
                                        if (serverInfo != null) {
                                            bundle.putString("title",
                                                    serverInfo.getName());
                                        } else {
                                            bundle.putString("title",
                                                    getString(R.string.app_name));
                                        }
                                        WebViewActivity.actionStart(getActivity(),
                                                Constants.WEBVIEW_FROM_BANNER, bundle);
                                    }
                                }
                            });
                            imageViews.add(iv);
                            // Max width and height of 0 make Volley decode the picture at full
                            // size; RGB_565 keeps no alpha and uses two bytes per pixel.
                            ImageRequest imageRequest = new ImageRequest(
                                    AppDroid.getInstance().getServerAddr() + advertInfo.getPicUrl(),
                                    new Response.Listener<Bitmap>() {
                                        @Override
                                        public void onResponse(Bitmap response) {
                                            // The bitmap is set as the background, so it is drawn
                                            // to the page view's bounds.
                                            iv.setBackgroundDrawable(
                                                    new BitmapDrawable(response));
                                        }
                                    }, 0, 0, Bitmap.Config.RGB_565,
                                    new Response.ErrorListener() {
                                        // A failed download leaves that page without a picture and
                                        // is not retried.
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    });
                            queue.add(imageRequest);
                        }
                        // The adapter is built at once, so pages appear before their pictures
                        // load; each adverts reply replaces the previous adapter.
                        pagerAdapter = new HomePagerAdapter(imageViews);
                        viewPager.setAdapter(pagerAdapter);
                        pageIndicator.setViewPager(viewPager);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSkinChanged() {
        super.onSkinChanged();

        // The to-do icon follows the same count rule as onResponse; before any reply the empty
        // icon is used.
        if (homeInfo != null) {
            int todoNum = homeInfo.getTodoNumber();

            if (todoNum == 0) {
                todoImg.setImageDrawable(SkinManager.getInstance().getDrawable("img_todo_empty.png"));
            } else if (todoNum > 9) {
                todoImg.setImageDrawable(SkinManager.getInstance().getDrawable("img_todo_full.png"));
            } else {
                todoImg.setImageDrawable(SkinManager.getInstance().getDrawable("img_todo.png"));
            }
        } else {
            todoImg.setImageDrawable(SkinManager.getInstance().getDrawable("img_todo_empty.png"));
        }

        // Each of these two Drawable objects is set on several views.
        Drawable numberDrawble = SkinManager.getInstance().getDrawable("img_number_bg.png");
        Drawable lineDrawble = SkinManager.getInstance().getDrawable("home_vertical_line.png");

        todoNumTxt.setBackgroundDrawable(numberDrawble);
        newsNumTxt.setBackgroundDrawable(numberDrawble);
        noticeNumTxt.setBackgroundDrawable(numberDrawble);

        todoLay.setBackgroundDrawable(SkinManager.getInstance().getDrawable("bg_home_todo.jpg"));

        topLineNews.setBackgroundDrawable(lineDrawble);
        newsImg.setBackgroundDrawable(SkinManager.getInstance().getDrawable("img_news.png"));
        bottomLineNews.setBackgroundDrawable(lineDrawble);

        topLineNotice.setBackgroundDrawable(lineDrawble);
        noticeImg.setBackgroundDrawable(SkinManager.getInstance().getDrawable("img_notice.png"));
        bottomLineNotice.setBackgroundDrawable(lineDrawble);

        topLineFillin.setBackgroundDrawable(lineDrawble);
        fillinImg.setBackgroundDrawable(SkinManager.getInstance().getDrawable("img_fill_in.png"));
        bottomLineFillin.setBackgroundDrawable(lineDrawble);

        topLineApplibrary.setBackgroundDrawable(lineDrawble);
        applibraryImg.setBackgroundDrawable(SkinManager.getInstance().getDrawable("img_applibrary.png"));
        bottomLineApplibrary.setBackgroundDrawable(lineDrawble);

        topLineContact.setBackgroundDrawable(lineDrawble);
        contactImg.setBackgroundDrawable(SkinManager.getInstance().getDrawable("img_contact.png"));
        bottomLineContact.setBackgroundDrawable(lineDrawble);

        // The indicator is bound to the pager only in the adverts reply, so it is refreshed only
        // after that.
        if (viewPager.getAdapter() != null) {
            pageIndicator.notifyDataSetChanged();
        }
    }

}
