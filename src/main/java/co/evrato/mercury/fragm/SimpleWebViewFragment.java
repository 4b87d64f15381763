package co.evrato.mercury.fragm;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.evrato.mercury.R;

/**
 * A WebView loading one URL with the given user agent. Pages the user opens from it stay in the
 * WebView, and handleBack walks back through them.
 */
public class SimpleWebViewFragment extends Fragment {
    private static final String ARG_URL = "url";
    private static final String ARG_USER_AGENT = "user_agent";

    private WebView webView;

    /** Either argument may be null: no URL loads nothing, no user agent keeps the WebView's own. */
    public static SimpleWebViewFragment newInstance(String url, String userAgent) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_USER_AGENT, userAgent);
        SimpleWebViewFragment fragment = new SimpleWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_web_view, container, false);
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        String userAgent = getArguments().getString(ARG_USER_AGENT);
        if (!TextUtils.isEmpty(userAgent)) {
            webView.getSettings().setUserAgentString(userAgent);
        }
        webView.setWebViewClient(new WebViewClient());
        String url = getArguments().getString(ARG_URL);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }

    /**
     * @return true when the WebView went back a page, false when there was nothing to go back to
     */
    public boolean handleBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
