package com.melvarex.reader.reflow;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;

import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * This is a viewGroup, which will contain a WebView, used for reflow,
 * as well as cosmetic elements
 */
public class ReflowArticleView extends ViewGroup {

    /**
     * Receives clicks on the read-text button and link taps from the web content; the instance is
     * held only weakly.
     */
    public interface ReflowArticleViewCallback{
        void onReadTextClicked();
        void onURLLoad(String url);
    }

    /**
     * Weakly held so the view does not keep the callback alive; it is never null once inflation
     * has finished, but get() may return null.
     */
    private WeakReference<ReflowArticleViewCallback> reflowArticleViewCallbackWeakReference;

    private ProgressBar progressBar;
    private ScrollableWebView webView;

    private ImageView readTextImageView;

    /**
     * Constructor used when instantiating this view in code
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public ReflowArticleView(Context context) {
        super(context);
    }

    /**
     * Constructor used when instantiating this view in an xml layout file
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public ReflowArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor used when instantiating this view in an xml layout file
     * Auxiliary constructor
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle Default style for the view
     */
    public ReflowArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);

        // initView needs webView and progressBar already found, and it sets up the weak reference
        // that the click listener reads.
        initView();

        readTextImageView = findViewById(R.id.read_text_image_view);
        readTextImageView.setOnClickListener((View v) -> {
            // The weak reference is read once, so the callback cannot be collected between the
            // check and the call.
            final ReflowArticleViewCallback callback = reflowArticleViewCallbackWeakReference.get();
            if (callback != null) {
                callback.onReadTextClicked();
            }
        });
    }

    private void initView() {
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setJavaScriptEnabled(true);
        // JavaScript and file access are turned on for the loaded HTML.
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDatabaseEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webView.setWebChromeClient(new WebChromeClient());

        //To handle the URLs clicked in our loaded content
        webView.setWebViewClient(webViewClient);

        progressBar.setVisibility(VISIBLE);
        // An empty weak reference so callers can use get() before any callback is set.
        reflowArticleViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setReflowArticleViewCallback(ReflowArticleViewCallback reflowArticleViewCallback) {
        this.reflowArticleViewCallbackWeakReference = new WeakReference<>(reflowArticleViewCallback);
    }

    public void loadDataToWebView(String data) {
        // The base URL is an empty string, so relative links resolve against no origin.
        webView.loadDataWithBaseURL("",
                data,
                "text/html",
                "UTF-8", "");
    }

    public void setZoomFactor(float zoomFactor){
        // A zoom factor of 1.0 gives a text zoom of 100 percent; 1.25 gives 125.
        webView.getSettings().setTextZoom(Math.round(zoomFactor * 100));
    }

    public void setReaderButtonPlaying() {
        readTextImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_pause));
    }

    public void setReaderButtonPaused() {
        readTextImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_speaker_icon));
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        //URLs are never loaded inside the webview, they are passed to the callback
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Before Android N only this overload is called; from N on the request overload
            // handles it, so skipping here avoids reporting each URL twice. Returning true stops
            // the WebView from loading the URL in every case.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                handleUrl(url);
            }

            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            handleUrl(request.getUrl().toString());
            return true;
        }

        private void handleUrl(String url){
            final ReflowArticleViewCallback callback = reflowArticleViewCallbackWeakReference.get();
            if (callback != null)
                callback.onURLLoad(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Once the page has loaded, the progress bar is hidden; onLayout then stops placing
            // it.
            progressBar.setVisibility(GONE);
            view.setVisibility(VISIBLE);
        }

    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        progressBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        //The webview will have the entire size of the viewGroup
        webView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));

        //The Read text button has a size of 56dp
        readTextImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 56), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 56), MeasureSpec.EXACTLY));

        // The view takes the sizes the parent offers, so wrap_content here would size it to
        // whatever the parent offers.
        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //Progress bar is centered
        if (progressBar.getVisibility() == VISIBLE) {
            int height = b - t;
            int width = r - l;
            int progressBarLeftPosition = (width - progressBar.getMeasuredWidth()) / 2;
            int progressBarTopPosition = (height - progressBar.getMeasuredHeight()) / 2;
            int progressBarRightPosition = progressBarLeftPosition + progressBar.getMeasuredWidth();
            int progressBarBottomPosition = progressBarTopPosition + progressBar.getMeasuredHeight();

            progressBar.layout(progressBarLeftPosition, progressBarTopPosition,
                    progressBarRightPosition, progressBarBottomPosition);
        }


        //Placing the webview at the top of the page with 0 margin
        webView.layout(0, 0,
                getMeasuredWidth(), webView.getMeasuredHeight());

        //Read text button is located in the bottom left corner, with a margin of 15dp
        int margin = Utils.convertDpToPx(getContext(), 15);
        int left = margin;
        int right = left + readTextImageView.getMeasuredWidth();
        // b - t converts to local coordinates, so the button sits 15dp above this view's bottom
        // edge.
        int bottom = b - t - Utils.convertDpToPx(getContext(), 15);
        int top = bottom - readTextImageView.getMeasuredHeight();

        readTextImageView.layout(left, top,
                right, bottom);
    }
}
