/*
 * Adds typed chaining for the three options the app sets (placeholder, error and fitCenter), so a
 * chain started from GlideRequests keeps the GlideRequest type to its end. Each option method
 * replaces requestOptions with the result of changing RequestBuilder's getMutableOptions() and
 * returns this. The whole chain therefore works on one builder instead of creating new ones.
 */
package com.android.touchit.global;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * Generated-form request builder: the RequestOptions calls the app makes, chained on the request.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  /**
   * Package-private, so only code in com.android.touchit.global can construct one.
   */
  GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
    this.requestOptions = getMutableOptions().placeholder(resourceId);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
    this.requestOptions = getMutableOptions().error(resourceId);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fitCenter() {
    this.requestOptions = getMutableOptions().fitCenter();
    return this;
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> apply(@NonNull RequestOptions options) {
    // Narrows RequestBuilder.apply's return type so apply(...) can appear mid-chain. The cast
    // assumes super.apply returns this same builder.
    return (GlideRequest<TranscodeType>) super.apply(options);
  }
}
