// Stand-in for the pull-to-refresh library com.cjj:materialrefeshlayout, which no registry serves:
// it hands the pull on to androidx's SwipeRefreshLayout. The wave settings have no counterpart there.
package com.cjj;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MaterialRefreshLayout extends SwipeRefreshLayout {
    private MaterialRefreshListener listener;

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaterialRefreshListener(MaterialRefreshListener listener) {
        this.listener = listener;
        setOnRefreshListener(() -> listener.onRefresh(this));
    }

    public void finishRefresh() {
        setRefreshing(false);
        if (listener != null) listener.onfinish();
    }

    /**
     * The wave setters ignore their arguments here, while the library draws its wave with them.
     */
    public void setWaveColor(int color) {
    }

    public void setIsOverLay(boolean overLay) {
    }

    public void setWaveShow(boolean show) {
    }
}
