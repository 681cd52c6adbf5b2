package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.teltarel.rxpharmacy.database.RxGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The app module Glide looks up by name when it is first used: it hands Glide's set-up to
 * {@link RxGlideModule} and makes Glide build the app's own request managers.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final RxGlideModule appGlideModule;

    /**
     * Glide calls this constructor reflectively with the application context.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        // All option, component and manifest-parsing decisions are forwarded to this one module
        // instance.
        appGlideModule = new RxGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    /**
     * No library modules are excluded.
     */
    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        // The factory holds no state, so a new one on each call behaves the same as a shared one.
        return new GeneratedRequestManagerFactory();
    }
}
