package com.mellevo.wonderpublish.Views.Activity;

import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.upstream.z.a_2;

// Hands out the same prepared data source for offline playback each time one is requested.
public final class OfflineVideoSourceFactory implements j.a_2 {

    public final a_2 dataSourceFactory;

    public OfflineVideoSourceFactory(a_2 dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public final j a() {
        a_2 dataSource = dataSourceFactory;
        CustomPlayerActivity.createOfflineDataSource(dataSource);
        return dataSource;
    }
}
