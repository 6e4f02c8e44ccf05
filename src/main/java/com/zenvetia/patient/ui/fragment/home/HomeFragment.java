/*
 * Builds the patient home tab. It inflates the layout, wires the taps, and requests the home-page
 * data and the notice ticker on every resume and every pull-to-refresh. The banner is requested
 * only once, when the view is created. The home-page response drives several things: the article
 * strip, a vertical stack of article and doctor cards, the doctor entries in
 * AppContext.doctorCache, and the unread dot on MainActivity's bottom bar. The ticker text is
 * built the first time a non-empty notice list arrives, and later lists only replace the stored
 * fields. Most taps pass ActivityStack.checkLogin and then open a web path appended to
 * ApiConfig.baseUrl.
 */
package com.zenvetia.patient.ui.fragment.home;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zenvetia.patient.R;
import com.zenvetia.patient.config.ApiConfig;
import com.zenvetia.patient.api.BannerApi;
import com.zenvetia.patient.api.HomePageApi;
import com.zenvetia.patient.api.callback.ApiCallback;
import com.zenvetia.patient.app.ActivityStack;
import com.zenvetia.patient.app.AgoraEngine;
import com.zenvetia.patient.app.AppContext;
import com.zenvetia.patient.bean.BannerInfoBean;
import com.zenvetia.patient.bean.HomePageBean;
import com.zenvetia.patient.bean.HomePageNewsBean;
import com.zenvetia.patient.permission.PermissionUtils;
import com.zenvetia.patient.permission.RequestCode;
import com.zenvetia.patient.ui.activity.MainActivity;
import com.zenvetia.patient.ui.activity.QRScanActivity;
import com.zenvetia.patient.ui.fragment.base.BaseFragment;
import com.zenvetia.patient.ui.widget.AutoScrollTextView;
import com.zenvetia.patient.ui.widget.HomepageItemView;
import com.zenvetia.patient.utils.DensityUtils;
import com.zenvetia.patient.utils.PrefsUtil;
import com.zenvetia.patient.utils.StatusBarUtils;
import com.zenvetia.patient.utils.TimeUtils;
import com.zenvetia.patient.utils.WebViewLauncher;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Home tab. It shows the search bar, banner, notice ticker, article strip and doctor cards built
 * from the home-page response. Most actions first pass ActivityStack.checkLogin and then open a
 * web page under ApiConfig.baseUrl.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Root of the inflated layout; every other view field is looked up from it in onCreateView.
     */
    private View mRootView;
    /**
     * top status bar
     */
    private View mTopStatusBar;
    /**
     * 扫码 textEdit，iv，消息
     */
    private ImageView mIvScan, mIvMessage, mIvRedPoint;
    /**
     * Search box; pressing send or enter is handled by mEtSearchListener, which opens a doctor
     * search page.
     */
    private EditText mEtSearch;
    /**
     * banner
     */
    private ImageView mIvBanner;
    /**
     * Ticker that cycles through the notice sentences built by setNews; its visibility is also
     * switched by the notice callbacks and by updateNetUIState.
     */
    private AutoScrollTextView mTvNews;

    /**
     * Pull-to-refresh container. A pull calls getHomePageInfo, and the refresh indicator is ended
     * by either the success or the error callback of the home-page request.
     */
    private PtrClassicFrameLayout mPtrFrame;


    /**
     * Created in onCreateView; its handleMessage only defers to the default Handler behaviour.
     */
    private Handler mHandler;
    private final int WHAT_NEWS = 10001;

    /**
     * Scroll view checked by the pull-to-refresh handler to decide whether a pull-down may start.
     */
    private ScrollView mSvContent;

    /*** 没有预约列表 */
    private TextView mTvNoteData, mTvErrorNote;

    /**
     * Holds the article card and the doctor cards. setHomePage clears and refills it on every
     * home-page response.
     */
    private LinearLayout mLLHomepage;
    /**
     * 文章模块
     */
    private LinearLayout mLayoutArticle;
    /**
     * 文章列表
     */
    private LinearLayout mLLArticle;

    /**
     * no net root
     */
    private View mLayoutRoot, mLayoutNoNet;


    /**
     * Inflates the layout, sizes the status-bar spacer, binds the views and listeners, installs
     * the pull-to-refresh handler and starts the banner request. The data itself is loaded in
     * onResume, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent the view is not attached here; the caller attaches the returned view.
        mRootView = inflater.inflate(R.layout.fragment_main, null);
        mTopStatusBar = mRootView.findViewById(R.id.fg_m_bar);
        // The cast requires the spacer's parent to be a LinearLayout. Its height is set to the
        // real status-bar height so the content starts below the bar.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTopStatusBar.getLayoutParams();
        lp.height = StatusBarUtils.getStatusBarHeight(mActivity);
        mTopStatusBar.setLayoutParams(lp);

        // These two layouts are swapped by updateNetUIState when connectivity changes.
        mLayoutRoot = mRootView.findViewById(R.id.layout_root);
        mLayoutNoNet = mRootView.findViewById(R.id.layout_no_net);

        mIvScan = (ImageView) mRootView.findViewById(R.id.iv_scan);
        mEtSearch = (EditText) mRootView.findViewById(R.id.et_search);
        mIvMessage = (ImageView) mRootView.findViewById(R.id.iv_message);
        mIvRedPoint = (ImageView) mRootView.findViewById(R.id.iv_red_point);
        mIvBanner = (ImageView) mRootView.findViewById(R.id.iv_banner);
        mTvErrorNote = (TextView) mRootView.findViewById(R.id.tv_error_note);
        mSvContent = (ScrollView) mRootView.findViewById(R.id.sv_content);

        mLLHomepage = (LinearLayout) mRootView.findViewById(R.id.ll_homepage);
        mTvNoteData = (TextView) mRootView.findViewById(R.id.tv_no_data);
        mTvNews = (AutoScrollTextView) mRootView.findViewById(R.id.tv_news);

        mLayoutArticle = (LinearLayout) mRootView.findViewById(R.id.layout_article);
        mLLArticle = (LinearLayout) mRootView.findViewById(R.id.ll_article);

        mIvScan.setOnClickListener(mIvScanListener);
        mEtSearch.setOnEditorActionListener(mEtSearchListener);
        mIvMessage.setOnClickListener(mIvMessageListener);

        mTvErrorNote.setOnClickListener(mErrorNoteOnClickListener);
        // The four label shortcuts each open a fixed web page after the login check.
        mRootView.findViewById(R.id.tv_label_a).setOnClickListener(mLabelAListener);
        mRootView.findViewById(R.id.tv_label_b).setOnClickListener(mLabelBListener);
        mRootView.findViewById(R.id.tv_label_c).setOnClickListener(mLabelCListener);
        mRootView.findViewById(R.id.tv_label_d).setOnClickListener(mLabelDListener);

        // 下拉刷新
        mPtrFrame = (PtrClassicFrameLayout) mRootView.findViewById(R.id.ptr_frame);
        // Links the pull gesture to the home-page reload.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks against mSvContent instead of the frame's own content view, so a pull
                // only starts when that scroll view allows it.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mSvContent, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Posting defers the network call until after the current refresh callback
                // returns.
                frame.post(new Runnable() {
                    @Override
                    public void run() {
                        getHomePageInfo();
                    }
                });
            }
        });
        // Keys the "last updated" time shown by the header to this fragment.
        mPtrFrame.setLastUpdateTimeRelateObject(this);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        // Runs once per view creation. Unlike the home-page data, the banner is not reloaded on
        // resume or on pull.
        setBanner();

        return mRootView;
    }


    /**
     * 设置右上角消息小红点 是否可见
     *
     * @param isVisiable
     */
    public void setRedPointVisiable(boolean isVisiable) {
        // GONE rather than INVISIBLE, so a hidden dot takes no layout space.
        mIvRedPoint.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
    }


    /**
     * Hides the red dot only when the login check passes, then opens the message-center page.
     */
    private View.OnClickListener mIvMessageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityStack.checkLogin(getActivity())) {
                setRedPointVisiable(false);
                String msgHref = ApiConfig.baseUrl + "#/p-message-center";
                WebViewLauncher.openWebView(mActivity, msgHref);
            }


        }
    };


    /**
     * Reloads on every resume, so coming back from any opened web page refreshes the cards, the
     * ticker and the unread dot.
     */
    @Override
    public void onResume() {
        super.onResume();
        getHomePageInfo();
    }

    /**
     * Sends two independent requests, for the home-page data and the notice list. Their callbacks
     * may finish in either order, and only the first one ends the pull-to-refresh.
     */
    private void getHomePageInfo() {
        // 首页数据
        HomePageApi.getPatientHomePageData(mActivity, new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String resultStr) {
                // Called before parsing, so the refresh indicator stops even if parsing or a later
                // step throws.
                mPtrFrame.refreshComplete();
                // Any exception from here on ends the block silently. Steps after the failing one
                // are skipped, and views already set keep their earlier state.
                try {
                    Gson gson = new Gson();
                    HomePageBean bean = gson.fromJson(resultStr, HomePageBean.class);
                    // setHomePage returns early on null data, but cacheDoctorInfo and the unread
                    // check below still read the same object.
                    setHomePage(bean.getData());
                    // 首页的参加者
                    cacheDoctorInfo(bean.getData());

                    // 未读聊天消息数
                    if ("0".equals(bean.getData().getUnreadTreatMsgs())) {
                        ((MainActivity) mActivity).mBottomBar.hideMsg(1);
                    } else {
                        ((MainActivity) mActivity).mBottomBar.showDot(1);
                    }
                } catch (Exception e) {
                }

            }

            @Override
            public void onError(VolleyError error) {
                // A failed request only ends the refresh; the cards from the previous response
                // stay on screen.
                mPtrFrame.refreshComplete();
            }
        });

        // Notice-ticker request; the ticker is hidden on an empty list, on a parse exception and
        // on a network error.
        HomePageApi.getPatientHomePageSliderNotice(mActivity, new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String resultStr) {
                try {
                    Gson gson = new Gson();
                    HomePageNewsBean bean = gson.fromJson(resultStr, HomePageNewsBean.class);
                    List<HomePageNewsBean.NewsList.News> newsList = bean.getData().getNoticeItemList();
                    // For a non-empty list, the index is reset to 0 and the list is stored.
                    // setNews is called only the first time, so later lists update the fields but
                    // do not rebuild the ticker text.
                    if (newsList.size() > 0) {
                        mNewIndex = 0;
                        mNewsList = newsList;
                        if (!mIsSetNews) {
                            mIsSetNews = true;
                            setNews();
                        }
                        mTvNews.setVisibility(View.VISIBLE);
                    } else {
                        mTvNews.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Also reached when the response lacks data or its list, because the chained
                    // getters throw.
                    mTvNews.setVisibility(View.GONE);

                }
            }

            @Override
            public void onError(VolleyError error) {
                mTvNews.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 将医生信息缓存到 AppContext 中
     *
     * @param data
     */
    private void cacheDoctorInfo(HomePageBean.HomePage data) {
        // Stores each non-null doctor section under its doctorId, in the order written here; null
        // sections are skipped.
        if (data.getAppointment() != null)
            AppContext.doctorCache.put(data.getAppointment().getDoctorId(), data.getAppointment());
        if (data.getAttendingDoctor() != null)
            AppContext.doctorCache.put(data.getAttendingDoctor().getDoctorId(), data.getAttendingDoctor());
        if (data.getFirstDoctor() != null)
            AppContext.doctorCache.put(data.getFirstDoctor().getDoctorId(), data.getFirstDoctor());
        if (data.getFirstPsychologist() != null)
            AppContext.doctorCache.put(data.getFirstPsychologist().getDoctorId(), data.getFirstPsychologist());
        if (data.getLastPsychologist() != null)
            AppContext.doctorCache.put(data.getLastPsychologist().getDoctorId(), data.getLastPsychologist());
        if (data.getPsychologistAppointment() != null)
            AppContext.doctorCache.put(data.getPsychologistAppointment().getDoctorId(), data.getPsychologistAppointment());
    }

    /**
     * Stays -1 until the first non-empty notice list sets it to 0.
     */
    private int mNewIndex = -1;
    private List<HomePageNewsBean.NewsList.News> mNewsList;
    /**
     * Set before the first setNews call, so the ticker is configured and started once per fragment
     * instance.
     */
    private boolean mIsSetNews = false;

    /**
     * Turns each notice into one sentence chosen by its type, then configures and starts the
     * ticker. A type not listed adds nothing, so the text list can be shorter than mNewsList. A
     * null type makes the String switch throw NullPointerException, which reaches the catch in the
     * notice callback and hides the ticker.
     */
    private void setNews() {
        List<String> newsList = new ArrayList<>();
        for (HomePageNewsBean.NewsList.News news : mNewsList) {
            switch (news.getSliderNoticeType()) {
                case "FIRST_VISIT":
                    newsList.add("用户" + news.getPatientPhone() + "刚刚预约了" + news.getDoctorName() + "首诊");
                    break;
                case "RETURN_VISIT":
                    newsList.add("用户" + news.getPatientPhone() + "刚刚预约了" + news.getDoctorName() + "复诊");
                    break;
                case "TREAT":
                    newsList.add("用户" + news.getPatientPhone() + "刚刚同" + news.getDoctorName() + "进行了心理治疗");
                    break;
                case "LOGIN":
                    newsList.add("用户" + news.getPatientPhone() + "刚刚登录了知心三甲医院");
                    break;
                case "TITLE_TEST":
                    newsList.add("用户" + news.getPatientPhone() + "刚刚参与了" + news.getTitleName() + "程度测试");
                    break;
            }
        }

        // The cast holds because newsList was created as an ArrayList above.
        mTvNews.setTextList((ArrayList<String>) newsList);
        mTvNews.setTextStyle(13.0f, 10, Color.BLACK);
        // The display time and the animation time are passed to the widget as given.
        mTvNews.setTextStillTime(6000);
        mTvNews.setAnimTime(800);
        mTvNews.startScrolling();
    }

    /**
     * 设置文章显示
     *
     * @param artList
     */
    private void setArticleList(List<HomePageBean.HomePage.Article> artList) {
        if (artList == null || artList.size() <= 0) {
            mLayoutArticle.setVisibility(View.GONE);
            return;
        }
        // An empty container is the only case that inflates items. For example, if the first
        // response has 3 articles and a later one has 5, the 3 stay.
        if (mLLArticle.getChildCount() <= 0) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Every item gets a 10dp trailing margin, so neighbouring items are separated by that
            // gap.
            itemLp.setMargins(0, 0, DensityUtils.dp2px(mActivity, 10), 0);

            // The same placeholder is used while loading, for an empty URI and on failure.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.mipmap.icon_loading)//设置图片Uri为空或是错误的时候显示的图片
                    .showImageOnFail(R.mipmap.icon_loading)//设置图片加载或解码过程中发生错误显示的图片
                    .showImageOnLoading(R.mipmap.icon_loading)  //设置图片在加载过程中显示的图片
                    .build();
            mLayoutArticle.setVisibility(View.VISIBLE);
            mLLArticle.removeAllViews();
            for (int i = 0; i < artList.size(); i++) {
                final HomePageBean.HomePage.Article art = artList.get(i);
                // Inflated without a parent; the margins come from itemLp when the view is added.
                View view = inflater.inflate(R.layout.item_article, null);
                AppContext.imageLoader.displayImage(art.getImageUrl(), (ImageView) view.findViewById(R.id.iv_drawable), options);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ActivityStack.checkLogin(getActivity())) {
                            // destUrl is appended to baseUrl, so it is treated as a path relative
                            // to the web app.
                            String url = ApiConfig.baseUrl + art.getDestUrl();
                            WebViewLauncher.openWebView(mActivity, url);
                        }
                    }
                });
                mLLArticle.addView(view, itemLp);


            }
        }
    }

    /**
     * 设置首页数字
     *
     * @param page
     */
    private void setHomePage(HomePageBean.HomePage page) {
        if (page == null)
            return;
        LayoutInflater inflater = LayoutInflater.from(mActivity);

        setArticleList(page.getZenvetiaHelperArticle());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 10dp top margin between stacked cards.
        lp.setMargins(0, DensityUtils.dp2px(mActivity, 10), 0, 0);

        // Clears the previous response's cards, so a section missing from this response
        // disappears.
        mLLHomepage.removeAllViews();

        if (page.getArticle() != null) {
            final HomePageBean.HomePage.Article article = page.getArticle();
            View view = inflater.inflate(R.layout.item_home_page_article, null);
            TextView tvNumber = (TextView) view.findViewById(R.id.tv_number);
            // The count is concatenated as returned; a null num shows as "null".
            tvNumber.setText("阅读次数:  " + article.getNum() + "人");
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvTitle.setText(article.getTitle());
            TextView tvDesc = (TextView) view.findViewById(R.id.tv_desc);
            tvDesc.setText(article.getDesc());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityStack.checkLogin(getActivity())) {
                        String docHref = ApiConfig.baseUrl + article.getDestUrl();
                        WebViewLauncher.openWebView(mActivity, docHref);
                    }
                }
            });


            mLLHomepage.addView(view, lp);
        }

        // Recommended-doctor card. Its "more" link opens the first-visit list, and the card itself
        // opens this doctor's first-visit booking.
        if (page.getFirstDoctor() != null) {
            final HomePageBean.HomePage.DoctorBean doc = page.getFirstDoctor();
            HomepageItemView hpv = new HomepageItemView(mActivity);
            hpv.setTitle("为您推荐的主治医生");
            hpv.setLabel("首诊免费");
            hpv.setMoreMsg("更多");
            hpv.emphasizeTitle();
            hpv.setAvatar(doc.getHeadImage());
            hpv.setName(doc.getName());
            hpv.setLevel(doc.getJobTitle());
            hpv.setHospital(doc.getHospitalName() + "  -  " + doc.getDepartmentName());
            hpv.setAdept(doc.getLabels());
            hpv.setExperience(doc.getJobExperience());
            hpv.setRemark("");

            hpv.findViewById(R.id.tv_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityStack.checkLogin(getActivity())) {
                        String recHref = ApiConfig.baseUrl + "#/p-diagnose-first/";
                        WebViewLauncher.openWebView(mActivity, recHref);
                    }
                }
            });
            hpv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityStack.checkLogin(getActivity())) {
                        // For example, doctorId 42 gives baseUrl +
                        // "#/p-doctor-appointment/42/FIRST_VISIT".
                        String docHref = ApiConfig.baseUrl + "#/p-doctor-appointment/" + doc.getDoctorId()+"/FIRST_VISIT";
                        WebViewLauncher.openWebView(mActivity, docHref);
                    }
                }
            });
            mLLHomepage.addView(hpv, lp);
        }
        // The attending-doctor and appointment cards are set up the same way. They show docInfo
        // instead of labels and experience, and both open the doctor's introduction page.
        if (page.getAttendingDoctor() != null) {
            final HomePageBean.HomePage.DoctorBean doc = page.getAttendingDoctor();
            HomepageItemView hpv = new HomepageItemView(mActivity);
            hpv.setTitle("我的主治医生");
            hpv.setMoreMsg("");

            hpv.setAvatar(doc.getHeadImage());
            hpv.setName(doc.getName());
            hpv.setLevel(doc.getJobTitle());
            hpv.setHospital(doc.getHospitalName() + "  -  " + doc.getDepartmentName());
            hpv.setAdept("");
            hpv.setExperience("");
            hpv.setRemark(doc.getDocInfo());
            hpv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityStack.checkLogin(getActivity())) {
                        // For example, doctorId 42 gives baseUrl + "#/d-introduce/42/0".
                        String docHref = ApiConfig.baseUrl + "#/d-introduce/" + doc.getDoctorId() + "/0";
                        WebViewLauncher.openWebView(mActivity, docHref);
                    }
                }
            });
            mLLHomepage.addView(hpv, lp);
        }

        if (page.getAppointment() != null) {
            final HomePageBean.HomePage.DoctorBean doc = page.getAppointment();
            HomepageItemView hpv = new HomepageItemView(mActivity);
            hpv.setTitle("我的主治医生");
            hpv.setMoreMsg("");

            hpv.setAvatar(doc.getHeadImage());
            hpv.setName(doc.getName());
            hpv.setLevel(doc.getJobTitle());
            hpv.setHospital(doc.getHospitalName() + "  -  " + doc.getDepartmentName());
            hpv.setAdept("");
            hpv.setExperience("");
            hpv.setRemark(doc.getDocInfo());
            hpv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityStack.checkLogin(getActivity())) {
                        String docHref = ApiConfig.baseUrl + "#/d-introduce/" + doc.getDoctorId() + "/0";
                        WebViewLauncher.openWebView(mActivity, docHref);
                    }

                }
            });
            mLLHomepage.addView(hpv, lp);
        }

        // Recommended-psychologist card. Its "more" link reuses mLabelCListener, so it follows the
        // same disease-based path as the label C shortcut.
        if (page.getFirstPsychologist() != null) {
            final HomePageBean.HomePage.DoctorBean doc = page.getFirstPsychologist();
            HomepageItemView hpv = new HomepageItemView(mActivity);
            hpv.setTitle("为您推荐心理治疗师");
            hpv.setMoreMsg("更多");
            hpv.emphasizeTitle();
            hpv.findViewById(R.id.tv_more).setOnClickListener(mLabelCListener);

            hpv.setAvatar(doc.getHeadImage());
            hpv.setName(doc.getName());
            hpv.setLevel(doc.getJobTitle());
            hpv.setHospital(doc.getHospitalName() + "  -  " + doc.getDepartmentName());
            hpv.setAdept(doc.getLabels());
            hpv.setExperience(doc.getJobExperience());
            hpv.setRemark("");
            hpv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityStack.checkLogin(getActivity())) {
                        // Same booking page as the recommended doctor, with TREAT in place of
                        // FIRST_VISIT.
                        String docHref = ApiConfig.baseUrl + "#/p-doctor-appointment/" + doc.getDoctorId() + "/TREAT";
                        WebViewLauncher.openWebView(mActivity, docHref);
                    }
                }
            });


            mLLHomepage.addView(hpv, lp);
        }

        // The last-psychologist and psychologist-appointment cards below both open the
        // introduction page with the "/0" suffix.
        if (page.getLastPsychologist() != null) {
            final HomePageBean.HomePage.DoctorBean doc = page.getLastPsychologist();
            HomepageItemView hpv = new HomepageItemView(mActivity);
            hpv.setTitle("我的治疗师");
            hpv.setMoreMsg("");


            hpv.setAvatar(doc.getHeadImage());
            hpv.setName(doc.getName());
            hpv.setLevel(doc.getJobTitle());
            hpv.setHospital(doc.getHospitalName() + "  -  " + doc.getDepartmentName());
            hpv.setAdept("");
            hpv.setExperience("");
            hpv.setRemark(doc.getDocInfo());
            hpv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityStack.checkLogin(getActivity())) {
                        String docHref = ApiConfig.baseUrl + "#/d-introduce/" + doc.getDoctorId() + "/0";
                        WebViewLauncher.openWebView(mActivity, docHref);
                    }
                }
            });
            mLLHomepage.addView(hpv, lp);
        }


        if (page.getPsychologistAppointment() != null) {
            final HomePageBean.HomePage.DoctorBean doc = page.getPsychologistAppointment();
            HomepageItemView hpv = new HomepageItemView(mActivity);
            hpv.setTitle("我的治疗师");
            hpv.setMoreMsg("");
            hpv.setAvatar(doc.getHeadImage());
            hpv.setName(doc.getName());
            hpv.setLevel(doc.getJobTitle());
            hpv.setHospital(doc.getHospitalName() + "  -  " + doc.getDepartmentName());
            hpv.setAdept("");
            hpv.setExperience("");
            hpv.setRemark(doc.getDocInfo());
            hpv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityStack.checkLogin(getActivity())) {
                        String docHref = ApiConfig.baseUrl + "#/d-introduce/" + doc.getDoctorId() + "/0";
                        WebViewLauncher.openWebView(mActivity, docHref);
                    }

                }
            });
            mLLHomepage.addView(hpv, lp);
        }

        // 暂无数据
        mLLHomepage.setVisibility(mLLHomepage.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        // For example, a response with every section null leaves zero children, so only the
        // no-data note shows.
        mTvNoteData.setVisibility(mLLHomepage.getChildCount() > 0 ? View.GONE : View.VISIBLE);

    }

    /**
     * 轮播广告
     */
    private void setBanner() {
        // Requests the banner list and sets the banner height. The height is read from preferences
        // when cached; otherwise it is computed from the screen width after a delay and then
        // cached.
        BannerApi.getPatientBanner(mActivity, new ApiCallback(mActivity) {
            @Override
            public void onSuccess(String resultStr) {
                try {
                    Gson gson = new Gson();
                    BannerInfoBean bean = gson.fromJson(resultStr, BannerInfoBean.class);

                    List<BannerInfoBean.BannerInfo> banners = bean.getData();
                    // 依次显示高分辨率的广告
                    for (int i = 0; i < banners.size(); i++) {
                        final BannerInfoBean.BannerInfo banner = banners.get(i);
                        if ("XHDPI".equals(banner.getImgResolution())) {
                            AppContext.imageLoader.displayImage(banner.getImgUrl(), mIvBanner);
                            if (banner.getDescUrl() != null && !banner.getDescUrl().equals("")) {
                                mIvBanner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // descUrl is opened as given, without the baseUrl prefix
                                        // and without the login check.
                                        WebViewLauncher.openWebView(mActivity, banner.getDescUrl());
                                    }
                                });
                            }
                        }
                    }

                } catch (Exception e) {

                }

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
        // A positive cached value skips the delayed measurement.
        int cacheBannerH = PrefsUtil.getInt(mActivity, "XZ_BANNER_HEIGHT");
        if (cacheBannerH > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cacheBannerH);
            mIvBanner.setLayoutParams(lp);
        } else {
            // Posted to the calling thread's looper after 700 ms. The height keeps a 750:238
            // width-to-height ratio; for example, a 1080 px screen gives round(1080 / 750 × 238) =
            // round(342.72) = 343 px, which is then saved.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // mActivity is read when the Runnable runs, 700 ms later, not when it is
                    // posted.
                    WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                    int screenW = wm.getDefaultDisplay().getWidth();
                    int bannerH = Math.round(screenW / 750f * 238);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerH);
                    mIvBanner.setLayoutParams(lp);
                    PrefsUtil.putInt(mActivity, "XZ_BANNER_HEIGHT", bannerH);
                }
            }, 700);
        }

    }

    /**
     * The null check lets this run before onCreateView has bound the view.
     */
    public void showErrorNote(boolean isShow) {
        if (mTvErrorNote != null) {
            mTvErrorNote.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing until both layouts are bound. When connected, the ticker is made visible
     * whatever the last notice response was.
     */
    public void updateNetUIState(boolean isConnected) {
        if (mLayoutRoot != null && mLayoutNoNet != null) {
            if (isConnected) {
                mLayoutRoot.setVisibility(View.VISIBLE);
                mTvNews.setVisibility(View.VISIBLE);
                mLayoutNoNet.setVisibility(View.GONE);
            } else {
                mLayoutRoot.setVisibility(View.GONE);
                mTvNews.setVisibility(View.GONE);
                mLayoutNoNet.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tapping the error note asks AgoraEngine to log in again, passing true.
     */
    private View.OnClickListener mErrorNoteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AgoraEngine.getInstance().relogin(true);
        }
    };

    /**
     * Label A opens the first-visit page.
     */
    private View.OnClickListener mLabelAListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityStack.checkLogin(getActivity())) {
                String recHref = ApiConfig.baseUrl + "#/p-diagnose-first";
                WebViewLauncher.openWebView(mActivity, recHref);
            }
        }
    };
    /**
     * Label B opens the return-visit page.
     */
    private View.OnClickListener mLabelBListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityStack.checkLogin(getActivity())) {
                String recHref = ApiConfig.baseUrl + "#/p-diagnose-again";
                WebViewLauncher.openWebView(mActivity, recHref);
            }
        }
    };
    /**
     * Label C opens the recommendation page for the disease saved in preferences when
     * AppContext.isDiseaseSelected is set. Otherwise it asks MainActivity to load the disease
     * list, passing true.
     */
    private View.OnClickListener mLabelCListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityStack.checkLogin(getActivity())) {
                if (AppContext.isDiseaseSelected) {
                    String disease = PrefsUtil.getString(getActivity(), "XZ_SELECT_DISEASE");
                    String recHref = ApiConfig.baseUrl + "#/p-recommend/" + disease;
                    WebViewLauncher.openWebView(mActivity, recHref);
                } else {
                    // 先返回数据
                    ((MainActivity) mActivity).getDiseaseList(true);
                }
            }

        }
    };
    /**
     * Label D opens the test list with a right-hand button captioned for test results.
     */
    private View.OnClickListener mLabelDListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ActivityStack.checkLogin(getActivity())) {
                String recHref = ApiConfig.baseUrl + "#/m-test-all-title";
                WebViewLauncher.openWebViewWithRightButton(mActivity, recHref, "测验结果");
            }
        }
    };


    private View.OnClickListener mIvScanListener = new View.OnClickListener() {
        public void onClick(View v) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
            if (PermissionUtils.hasPermissions(mActivity, permissions)) {
                goToQCScan();
            } else {
                PermissionUtils.requestPermissions(mActivity, getString(R.string.rationale_camera_and_write_external_storage), 6, permissions);
            }
        }
    };

    /**
     * Runs the login check only after permissions are granted. It then starts a ZXing scan that
     * uses QRScanActivity, reads QR codes only, locks orientation, uses camera 0 and shows a
     * prompt.
     */
    @RequestCode(value = 6)
    private void goToQCScan() {
        // 去到二维码扫描界面
        if (ActivityStack.checkLogin(mActivity))
            new com.google.zxing.integration.android.IntentIntegrator(mActivity).setCaptureActivity(QRScanActivity.class).setOrientationLocked(true).setCameraId(0).setPrompt("将医生二维码放入框内，即可自动扫描").setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.QR_CODE).initiateScan();
    }


    /**
     * Reacts to the IME send action or an enter key event. Blank text is ignored, and the raw text
     * is appended to the search path without encoding. The field is cleared only when the page
     * actually opens.
     */
    private TextView.OnEditorActionListener mEtSearchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_SEND
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String content = view.getText().toString();
                if (!TimeUtils.isBlank(content)) {
                    if (ActivityStack.checkLogin(getActivity())) {
                        String docHref = ApiConfig.baseUrl + "#/p-search-doctor/" + content;
                        WebViewLauncher.openWebView(mActivity, docHref);
                        if (mEtSearch != null) {
                            mEtSearch.setText("");
                        }
                    }

                }
            }
            // Returning false leaves the event unconsumed, so the default editor handling still
            // runs.
            return false;
        }
    };
}
