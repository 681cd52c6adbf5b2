package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.teltarel.rxpharmacy.database.RxRequestManager;

/**
 * Makes Glide hand out {@link RxRequestManager} instances, so requests are built with the app's
 * request builder and options.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @NonNull
    @Override
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // Every request manager Glide builds through this factory is an RxRequestManager, so
        // callers can cast the result to reach its builder and options.
        return new RxRequestManager(glide, lifecycle, treeNode, context);
    }
}
