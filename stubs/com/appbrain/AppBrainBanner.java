// Stand-in for the AppBrain SDK's banner view, which no registry here serves: an empty view where
// the banner would be.
package com.appbrain;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AppBrainBanner extends FrameLayout {

    public AppBrainBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
