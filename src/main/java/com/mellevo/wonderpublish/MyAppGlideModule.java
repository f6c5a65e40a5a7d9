/*
 * Empty AppGlideModule subclass; it overrides nothing, so Glide's defaults apply.
 */
package com.mellevo.wonderpublish;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule { }
