/*
 * Base activity with one static CallBackStartOrStop slot shared by all instances. setCall
 * overwrites the slot, so it holds only the listener that was set most recently.
 */
package com.calvevo.selectFile;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class BaseActivity extends Activity {
    public static CallBackStartOrStop call;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public interface CallBackStartOrStop {
        public void callbackStop(String status);
    }

    public static void setCall(CallBackStartOrStop calls) {
        call = calls;
    }
}
