// Stand-in for the pull-to-refresh library com.cjj:materialrefeshlayout, which no registry serves.
package com.cjj;

public abstract class MaterialRefreshListener {
    public abstract void onRefresh(MaterialRefreshLayout materialRefreshLayout);

    public abstract void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout);

    /** Called when the refresh is finished. */
    public void onfinish() {
    }
}
