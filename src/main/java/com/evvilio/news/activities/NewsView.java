/*
 * Shows one news article: ThreadGetData fetches it, and the article is then rendered as generated
 * HTML in a WebView with comment, reply and font-size controls. onCreate wires the views and then
 * calls initData, which clears any matching notification and starts loadData. The fetched article
 * is stored in the shared data field. The posted UI callback then either shows an error dialog or
 * enables the buttons and calls setWebview. The font buttons and the load both feed setWebview,
 * which rebuilds the whole page at the current size. Link taps inside the page are intercepted and
 * routed to the comments screen, the picture viewer or a web view.
 */
package com.evvilio.news.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.evvilio.news.Globals;
import com.evvilio.news.NewsBO;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.Util;
import com.evvilio.news.entities.MultiImageItem;
import com.evvilio.news.entities.NewsArticleData;
import com.evvilio.news.enums.RequestCode;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsView extends ActivityBase {

    /**
     * Matches the start of a tapped image URL. What follows the prefix is read as an image index,
     * a slash, then an optional link target; for example, the prefix plus "3/" gives index 3 with
     * no link.
     */
    private static final Pattern NEWS_IMAGE_PATTERN = Pattern.compile("^http://www.newsportal.example/newsimg/",Pattern.CASE_INSENSITIVE);
    /**
     * Matches only the exact comment URL, which is what the relative /newscomment link in the page
     * header resolves to against the base URL given to loadDataWithBaseURL.
     */
    private static final Pattern NEWS_COMMENT_PATTERN = Pattern.compile("^http://www.newsportal.example/newscomment$",Pattern.CASE_INSENSITIVE);

    /* 记录activity是否第一次展现 */
    private boolean hasLoadedData = false;

    /**
     * Read from the launching intent's articleID extra and passed on to the comments and reply
     * screens.
     */
    private int articleID;
    private WebView webviewArticle;
    /**
     * Written by the loader's getData and read by the font buttons, showPicture and setWebview. It
     * is null until the first fetch finishes and is replaced on each reload.
     */
    private NewsArticleData data;

    private Button btnBack;
    private Button btnViewComments;
    private Button btnComment;

    private ImageButton btnSmallFont;
    private ImageButton btnLargeFont;

    /**
     * Current article text size in px. The buttons step it by 2 between minFontSize and
     * maxFontSize, so from an even start it moves among 14, 16 and 18.
     */
    private int fontSize = 16;
    private final int minFontSize = 14, maxFontSize = 18;
    private WebSettings webSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsview);
        MobclickAgent.onEvent(this, Globals.UMENG_EVENT_NEWS_VIEW);
        this.initViews();
        this.initData();
    }

    /**
     * Toggles the two comment buttons; initViews turns them off and only a load without error
     * turns them on.
     */
    private void enabledViews(boolean enabled) {
        this.btnViewComments.setEnabled(enabled);
        this.btnComment.setEnabled(enabled);
    }

    private void initViews() {
        this.btnBack = (Button) this
                .findViewById(R.id.btnBack);
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsView.this.finish();
            }
        });

        this.btnViewComments = (Button) findViewById(R.id.btnViewComments);
        this.btnViewComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewsView.this,
                        NewsComments.class);
                intent.putExtra("articleID", articleID);
                NewsView.this.startActivityForResult(intent, RequestCode.nothing.getValue());
            }
        });

        this.btnComment = (Button) findViewById(R.id.btnComment);
        this.btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewsView.this,
                        NewsReply.class);
                intent.putExtra("articleID", articleID);
                NewsView.this.startActivityForResult(intent,
                        RequestCode.nothing.getValue());
            }
        });

        this.btnSmallFont = (ImageButton) this.findViewById(R.id.btnSmallFont);
        this.btnLargeFont = (ImageButton) this.findViewById(R.id.btnLargeFont);

        enabledViews(false);

        webviewArticle = (WebView) findViewById(R.id.webviewNewsArticle);
        webviewArticle.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Password and form-data saving are off, JavaScript is on for the article page, and zoom
        // is off; text size changes go through the font buttons instead.
        this.webSettings = webviewArticle.getSettings();
        this.webSettings.setSavePassword(false);
        this.webSettings.setSaveFormData(false);
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setSupportZoom(false);

        // Restores the size saved by an earlier tap, and the button states are set from it before
        // any article exists.
        this.fontSize = Util.getNewsFontSize(this);
        updateFontButtonEnaled();

        this.btnSmallFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size is saved on each step, so the value re-read after loading and on the
                // next launch matches the last tap.
                if (fontSize > minFontSize) {
                    fontSize -= 2;
                    setWebview(data,fontSize);// 改变字体大小
                    Util.setNewsFontSize(fontSize, NewsView.this);
                }
                updateFontButtonEnaled();
            }
        });

        this.btnLargeFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grows by 2 only while below maxFontSize; for example, 16 becomes 18, after which
                // updateFontButtonEnaled disables this button.
                if (fontSize < maxFontSize) {
                    fontSize += 2;
                    setWebview(data,fontSize);// 改变字体大小
                    Util.setNewsFontSize(fontSize, NewsView.this);
                }
                updateFontButtonEnaled();
            }
        });

        this.webviewArticle.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Dismisses the loading indicator once the generated page has rendered, not when
                // the data arrives.
                NewsView.this.closeAllLoading();
            }

            // 覆盖override方法，以便回调
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                /* 调用父类的url处理方法处理 */
                if(!NewsView.this.processWebViewUrl(url)) {
                    // Reached only when the base class did not handle the URL; the comment link
                    // opens the same screen as the view-comments button.
                    Matcher matcher = NEWS_COMMENT_PATTERN.matcher(url);
                    if (matcher.find()) {
                        Intent intent = new Intent(NewsView.this,
                                NewsComments.class);
                        intent.putExtra("articleID", articleID);
                        NewsView.this.startActivityForResult(intent, RequestCode.nothing.getValue());
                    } else {
                        Log.d("d2", "url:" + url);
                        matcher = NEWS_IMAGE_PATTERN.matcher(url);
                        if (matcher.find()) {
                            // Strips the prefix, leaving the index, a slash and any link target
                            // for splitting.
                            String tempUrl = matcher.replaceFirst("");
                            Log.d("d2", tempUrl);
                            String[] datas = Util.split(tempUrl, "/", 2);
                            if (datas != null) {
                                try {
                                    // A non-numeric index or a missing second part throws here or
                                    // on the next line, and the catch then opens the whole URL
                                    // instead.
                                    final int index = Integer.parseInt(datas[0]);// 图片索引
                                    final String linkUrl = datas[1];
                                    if (!linkUrl.equals("")) {
                                        // With a link attached, the user chooses between the
                                        // picture and the link; off wifi, the message also carries
                                        // the not-on-wifi tip.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(NewsView.this);

                                        if (Util.isWifi(NewsView.this)) {
                                            builder.setMessage("当前图片带有链接");
                                        } else {
                                            builder.setMessage(
                                                    NewsView.this.getString(R.string.lang_notwifitip)
                                                    + ".当前图片带有链接.请选择操作");
                                        }

                                        builder.setTitle("提示");

                                        builder.setNegativeButton("取消", null);

                                        builder.setPositiveButton("查看图片",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {

                                                        // tipWifi is false because this dialog has already
                                                        // shown the network tip.
                                                        NewsView.this.showPicture(
                                                                    index, false);
                                                    }
                                                });

                                        builder.setNeutralButton("打开链接",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {

                                                        NewsView.this.showWeb(
                                                                linkUrl, false);

                                                    }
                                                });

                                        builder.create().show();

                                    } else {
                                        // With no link target, the picture viewer opens directly,
                                        // and showPicture asks first when not on wifi.
                                        NewsView.this.showPicture(index, true);
                                    }
                                } catch (Exception e) {
                                    NewsView.this.showWeb(url);
                                }
                            } else {
                                NewsView.this.showWeb(url);
                            }
                        } else {
                            NewsView.this.showWeb(url);
                        }
                    }
                }

                // Always true, so the WebView never navigates by itself; each tapped URL goes
                // through the branches above.
                return true;
            }

        });
    }

    /**
     * Passes the tapped index as the tag extra and every article image as a MultiImageItem whose
     * third value is its position, so index 2 selects the third image. This needs data to be
     * loaded.
     */
    private void showPicture(final int index, boolean tipWifi) {
        final Intent intent = new Intent(NewsView.this,
                MultiPictureView.class);
        intent.putExtra("tag", String.valueOf(index));// 指定索引

        ArrayList<MultiImageItem> images = new ArrayList<MultiImageItem>();
        int i = 0;

        for (String imgUrl : this.data.images) {
            MultiImageItem item = new MultiImageItem("",imgUrl,String.valueOf(i));
            images.add(item);
            i++;
        }

        intent.putExtra("images", images);
        // Off wifi, the viewer starts only after the user confirms the dialog.
        if (tipWifi && !Util.isWifi(NewsView.this)) {
            this.showDialogWhenIsNotWifi(new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NewsView.this.startActivity(intent);
                }
            });
        } else {
            startActivity(intent);
        }
    }

    private void initData() {
        // getInt yields 0 when the articleID key is absent.
        Bundle bundle = getIntent().getExtras();
        articleID = bundle.getInt("articleID");

        // 如果通过系统通知栏点击进入的，则清除已读新闻
        if (CheckNewsService.newsIDs.contains(articleID)) {
            // Integer.valueOf makes remove act on the value; on a List, remove(int) would drop an
            // element by position instead.
            CheckNewsService.newsIDs.remove(Integer.valueOf(articleID));
            // 同时清除通知栏口
            NotificationManager nm = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification posted under tag "news" with this article ID.
            nm.cancel("news", articleID);
        }

        // Passes true for stopOtherThreads, as updateData does; only the retry path passes false.
        this.loadData(true, null);
    }

    @Override
    public void updateData(String attachLoadingMessage) {
        // A refresh reloads the same article through loadData, keeping the caller's extra loading
        // message.
        super.updateData(attachLoadingMessage);
        this.loadData(true, attachLoadingMessage);
    }

    /**
     * Compares by equality, so a saved size strictly between the bounds, such as 15, leaves both
     * buttons enabled.
     */
    private void updateFontButtonEnaled() {

        if (this.fontSize == minFontSize) {
            this.btnSmallFont.setEnabled(false);
            this.btnLargeFont.setEnabled(true);
        } else if (this.fontSize == maxFontSize) {
            this.btnLargeFont.setEnabled(false);
            this.btnSmallFont.setEnabled(true);
        } else {
            this.btnLargeFont.setEnabled(true);
            this.btnSmallFont.setEnabled(true);
        }
    }

    private void loadData(boolean stopOtherThreads, String attachLoadingMessage) {

        // hasLoadedData stays false until the first load without error.
        this.showLoading(null, null, attachLoadingMessage, hasLoadedData);

        ThreadGetData.run(stopOtherThreads, new ThreadGetData.WhenRunCallback() {

            @Override
            public void updateViews() {

                // UI work is posted to the activity's handler and skipped once the activity is
                // finishing, because the fetch can complete after the user has left.
                handler.post(new Runnable() {
                    public void run() {
                        if (!NewsView.this.isFinishing()) {
                            if (data.hasError) {
                                // 关闭载入框
                                NewsView.this.closeAllLoading();
                                // 显示错误状况
                                if (data.systemErrorTag != null) {
                                    // A system error offers a retry, which reloads with
                                    // stopOtherThreads false, or closes the screen.
                                    showSystemErrorDialog(data.systemErrorTag, new SystemErrorRetryCallback(){

                                        @Override
                                        public void retry(boolean go) {
                                            if(go) {
                                                NewsView.this.loadData(false, null);
                                            } else {
                                                NewsView.this.finish(); //关闭
                                            }
                                        }

                                    });
                                } else {
                                    // Any other error shows the returned message and closes the
                                    // screen when dismissed.
                                    NewsView.this.showDialog("提示", data.message ,new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            NewsView.this.finish(); //关闭
                                        }
                                    });
                                }
                            } else {
                                hasLoadedData = true;
                                enabledViews(true);

                                /* 由于在异步获取数据之后异步更新视图，因此判断字体大小是否改变 */
                                NewsView.this.fontSize = Util.getNewsFontSize(NewsView.this);
                                // Clamps the size; for example, a stored 20 becomes 18 and 12
                                // becomes 14, so the page stays within the button range.
                                if (NewsView.this.fontSize < minFontSize) {
                                    NewsView.this.fontSize = minFontSize;//不小于最小字体
                                } else if(NewsView.this.fontSize > maxFontSize){
                                    NewsView.this.fontSize = maxFontSize;//不大于最大字体
                                }

                                setWebview(data,fontSize);
                            }
                        }
                    }
                });
            }

            @Override
            public void getData() {
                // Fills the shared data field that updateViews reads afterwards.
                data = NewsBO.getNewsArticleData(articleID, NewsView.this);
            }

            @Override
            public void afterInterrupt() {
                // On interruption, only the loading indicator is closed, and data and views are
                // left as they were.
                handler.post(new Runnable() {
                    public void run() {
                        if (!NewsView.this.isFinishing()) {
                            // 关闭载入框
                            NewsView.this.closeAllLoading();
                        }
                    }
                });
            }
        });
    }

    private void setWebview(NewsArticleData data,int size) {
        // 文章未加载完成时只记下字号,加载后按新字号显示
        if (data == null || data.hasError)
            return;
        String fontSizeText = String.valueOf(size);
        // Title and source are HTML-escaped so markup characters in them show as text, while the
        // article body is inserted as HTML.
        String title = encodeText(data.simpleArticle.title),source = encodeText(data.source);
        String commentCountText = String.valueOf(data.simpleArticle.commentCount);
        String content = data.content;

        // Copies the app's stored cookies into the WebView cookie store for the base host and
        // syncs them before the page loads, so requests from the page carry them.
        CookieSyncManager.createInstance(this);
        CookieManager cManager = CookieManager.getInstance();
        String cookies = Util.getCookies(this);
        cManager.setCookie("http://www.newsportal.example",cookies);
        CookieSyncManager.getInstance().sync();

        // The base URL lets the relative comment link resolve to the URL NEWS_COMMENT_PATTERN
        // matches. The size goes into the inline article rule, which follows the asset stylesheet.
        webviewArticle.loadDataWithBaseURL("http://www.newsportal.example",
                "<!DOCTYPE html><html><head><link rel=\"stylesheet\" href=\"file:///android_asset/newsarticle.css\"><style>article{font-size:" + fontSizeText + "px;}</style></head><body><header><h1>" + title + "</h1><p><time></time> <span class=\"source\">来源: " + source + "</span><span class=\"commentcounts\">评论: <strong><a href=\"/newscomment\">" + commentCountText + "</a></strong></span></p></header><article>" + content + "</article></body></html>",
                "text/html", "utf-8", null);
    }

    /**
     * Null input stays null; anything else is HTML-escaped.
     */
    private static String encodeText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
