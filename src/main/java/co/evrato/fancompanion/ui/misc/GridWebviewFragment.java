package co.evrato.fancompanion.ui.misc;

/**
 * A web page in the grid, paused and resumed with the grid's other media.
 */
public class GridWebviewFragment extends AdvancedWebviewFragment {

    public void pauseWebView() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resumeWebView() {
        if (webView != null) {
            webView.onResume();
        }
    }
}
