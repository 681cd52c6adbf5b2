package com.teltarel.rxpharmacy.database;

/**
 * Application-wide Glide module; the library's default configuration is used as is.
 */
public class RxGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
