/*
 * Wraps an androidx Pools.Pool so that acquire never comes back empty-handed and release always
 * cleans up first. ResettingPool asks the wrapped pool for an object and calls the Factory when
 * the pool has none. On release it runs the Resetter before handing the object back. Objects that
 * implement Poolable also get their StateVerifier flag changed: recycled on release, not recycled
 * on acquire. The public creators wrap a SynchronizedPool of the given size, using a no-op
 * resetter for Poolable objects and list clearing for lists.
 */
package com.bumptech.glide.util.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
    private static final Resetter<Object> noOpResetter = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
        }
    };

    public interface Factory<T> {
        T create();
    }

    public interface Poolable {
        StateVerifier getVerifier();
    }

    public interface Resetter<T> {
        void reset(T t);
    }

    private static <T extends Poolable> Pools.Pool<T> wrapWithNoOpResetter(Pools.Pool<T> pool, Factory<T> factory) {
        return newResettingPool(pool, factory, getNoOpResetter());
    }

    private static <T> Pools.Pool<T> newResettingPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new ResettingPool(pool, factory, resetter);
    }

    private static <T> Resetter<T> getNoOpResetter() {
        // The cast is unchecked; the shared instance ignores its argument, so one object serves
        // every element type.
        return (Resetter<T>) noOpResetter;
    }

    public static <T extends Poolable> Pools.Pool<T> createPoolablePool(int i, Factory<T> factory) {
        return wrapWithNoOpResetter(new Pools.SynchronizedPool(i), factory);
    }

    private static final class ResettingPool<T> implements Pools.Pool<T> {
        private final Factory<T> factory;
        private final Pools.Pool<T> pool;
        private final Resetter<T> resetter;

        ResettingPool(Pools.Pool<T> pool2, Factory<T> factory2, Resetter<T> resetter2) {
            this.pool = pool2;
            this.factory = factory2;
            this.resetter = resetter2;
        }

        @Override
        public T acquire() {
            T acquire = this.pool.acquire();
            // A null from the wrapped pool means it holds no spare object, so a new one is built;
            // pool size never limits how many objects exist.
            if (acquire == null) {
                acquire = this.factory.create();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + acquire.getClass());
                }
            }
            // Clearing the recycled flag here pairs with setting it in release, so the verifier
            // tracks whether the object is currently handed out.
            if (acquire instanceof Poolable) {
                ((Poolable) acquire).getVerifier().setRecycled(false);
            }
            return acquire;
        }

        @Override
        public boolean release(T t) {
            if (t instanceof Poolable) {
                ((Poolable) t).getVerifier().setRecycled(true);
            }
            // Reset runs before the pool is asked to keep the object, so the object is reset even
            // when the pool is already full and refuses it.
            this.resetter.reset(t);
            // A SynchronizedPool returns false once all its slots are taken; the object is then
            // simply dropped.
            return this.pool.release(t);
        }
    }

    public static <T> Pools.Pool<List<T>> createDefaultListPool() {
        // Twenty slots is the default capacity for pooled lists.
        return createListPool(20);
    }

    public static <T> Pools.Pool<List<T>> createListPool(int i) {
        return newResettingPool(new Pools.SynchronizedPool(i), new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(List<T> list) {
                // Clearing on release means a list taken from the pool starts empty, whether it is
                // reused or newly created.
                list.clear();
            }
        });
    }
}
