package com.mellevo.wonderpublish.Views.Activity;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

// Hands out the same prepared data source for offline playback each time one is requested.
public final class OfflineVideoSourceFactory implements DataSource.Factory {

    public final CacheDataSource dataSourceFactory;

    public OfflineVideoSourceFactory(CacheDataSource dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public final DataSource createDataSource() {
        CacheDataSource dataSource = dataSourceFactory;
        CustomPlayerActivity.createOfflineDataSource(dataSource);
        return dataSource;
    }
}
