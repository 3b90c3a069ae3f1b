// Stand-in for Mintegral's com.mbridge.msdk.widget.BaseClickListener: a View.OnClickListener that
// hands each click to onViewClicked.
package com.mbridge.msdk.widget;

import android.view.View;

public abstract class BaseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        onViewClicked(v);
    }

    protected abstract void onViewClicked(View v);
}
