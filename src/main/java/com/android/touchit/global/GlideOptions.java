package com.android.touchit.global;

import com.bumptech.glide.request.RequestOptions;

/**
 * Generated-form request options of the app; it adds no options of its own.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
