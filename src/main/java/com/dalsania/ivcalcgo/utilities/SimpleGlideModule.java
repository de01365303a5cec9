/*
 * Configures Glide at startup with a 20,000,000-byte disk cache in the app's internal cache
 * directory, and registers no extra components.
 */
package com.dalsania.ivcalcgo.utilities;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class SimpleGlideModule implements GlideModule {

  @Override
  public void registerComponents(Context context, Glide glide) {

  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    // The size is in bytes, so this is about 19 MiB.
    int diskCacheSizeBytes = 20000000; // 20mb
    builder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSizeBytes));
  }

}
