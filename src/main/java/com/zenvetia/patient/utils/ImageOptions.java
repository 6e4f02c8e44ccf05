/*
 * Builds new Universal Image Loader options on each call. They show the same default avatar while
 * loading, for an empty address and on failure. Images are cached in memory and on disk, EXIF
 * orientation is applied, and bitmaps decode as RGB_565, which has no alpha.
 */
package com.zenvetia.patient.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zenvetia.patient.R;

public class ImageOptions {
    /**
     * 头像: 加载中、地址为空及失败时显示默认头像
     */
    public static DisplayImageOptions getAvatarOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.icon_default_avatar_chat)
                .showImageForEmptyUri(R.mipmap.icon_default_avatar_chat)
                .showImageOnFail(R.mipmap.icon_default_avatar_chat)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
