package com.dalsania.ivcalcgo.utilities;

import android.content.Context;

import com.b.a.e_2;
import com.b.a.f.a;
import com.b.a.f_2;

public class SimpleGlideModule implements a {

  @Override
  public void a(Context context, e_2 builder) {

  }

  @Override
  public void a(Context context, f_2 glide) {
    // 20,000,000 bytes, a decimal 20 MB rather than 20 MiB.
    int memoryCacheSizeBytes = 20000000; // 20mb
    glide.a(new com.b.a.d.b.b.f(context, memoryCacheSizeBytes));
  }

}
