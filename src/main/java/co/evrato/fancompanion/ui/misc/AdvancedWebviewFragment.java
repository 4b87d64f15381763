package co.evrato.fancompanion.ui.misc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Observer;

import co.evrato.fancompanion.R;

/**
 * A web page shown over a screen (SSTO, GTL). showClose shows a close control; canGoBack lets
 * handleBack() go back through the page's own history. The close observer is told when the page
 * closes itself, from the close control or by the page's window.close().
 */
public class AdvancedWebviewFragment extends Fragment {

    protected WebView webView;
    private Observer closeObserver;

    /**
     * The URL and flags travel in the arguments Bundle, so they are still there when the
     * FragmentManager recreates this fragment.
     */
    public static AdvancedWebviewFragment newInstance(String url, boolean showClose, boolean canGoBack) {
        AdvancedWebviewFragment fragment = new AdvancedWebviewFragment();
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        arguments.putBoolean("showClose", showClose);
        arguments.putBoolean("canGoBack", canGoBack);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advanced_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this web view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                notifyClose();
            }
        });

        View closeButton = view.findViewById(R.id.close_button);
        closeButton.setVisibility(getArguments().getBoolean("showClose") ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClose();
            }
        });

        webView.loadUrl(getArguments().getString("url"));
    }

    public void setCloseObserver(Observer closeObserver) {
        this.closeObserver = closeObserver;
    }

    /**
     * Goes one page back in the web view's history when this fragment allows it and there is a
     * page to go back to; returns whether it did.
     */
    public boolean handleBack() {
        if (getArguments().getBoolean("canGoBack") && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    private void notifyClose() {
        if (closeObserver != null) {
            closeObserver.update(null, null);
        }
    }
}
