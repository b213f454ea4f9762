/*
 * Static entry point for Glide loads that hands back the app's GlideRequests type. The cast holds
 * because GeneratedRequestManagerFactory builds every RequestManager as a GlideRequests.
 */
package com.android.touchit.global;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Generated-form entry point: Glide.with(…) through the app module, typed as GlideRequests.
 */
public final class GlideApp {
  private GlideApp() {
  }

  @NonNull
  public static GlideRequests with(@NonNull Context context) {
    return (GlideRequests) Glide.with(context);
  }
}
