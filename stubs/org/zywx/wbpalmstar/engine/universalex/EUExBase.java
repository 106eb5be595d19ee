/*
 * Stand-in for the hybrid-app engine's plug-in base class (the engine host is not available here).
 * The engine constructs a plug-in with the page's context and view, calls its methods with String[]
 * parameters, hands activity results back to onActivityResult, and runs the scripts the plug-in
 * passes to onCallback in the page.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {
    public Context mContext;
    protected EBrowserView mBrwView;

    public EUExBase(Context context, EBrowserView view) {
        mContext = context;
        mBrwView = view;
        EUExUtil.init(context);
    }

    /** Starts the activity from the page's activity; its result comes back to onActivityResult. */
    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    /** Runs the script in the page. */
    public void onCallback(String js) {
        mBrwView.loadUrl(js);
    }

    /** Calls the page's callback registered under id with the given arguments, as JSON values. */
    public void callbackToJs(int id, boolean hasNext, Object... args) {
        StringBuilder js = new StringBuilder("javascript:uexCallback.callback(").append(id).append(',').append(hasNext ? 1 : 0);
        for (Object arg : args) {
            js.append(',').append(arg instanceof String ? JSONObject.quote((String) arg) : String.valueOf(arg));
        }
        onCallback(js.append(");").toString());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected abstract boolean clean();
}
