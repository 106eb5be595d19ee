/*
 * Stand-in for the hybrid-app engine's EBrowserView (the engine host is not available here):
 * the WebView that runs the page's JavaScript; plug-in scripts reach it through loadUrl.
 */
package org.zywx.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

public class EBrowserView extends WebView {
    public EBrowserView(Context context) {
        super(context);
    }
}
