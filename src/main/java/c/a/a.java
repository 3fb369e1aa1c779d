/*
 * Provider wrapper that calls its delegate at most once and caches the result. The first get()
 * takes a lock, re-checks, calls the delegate, stores the result in b and drops the delegate.
 * Later calls read the volatile b without locking. The static a(...) returns an already wrapped
 * provider as is, so wrapping twice adds no second layer.
 */
package c.a;

import javax.inject.Provider;

public final class a<T> implements Provider<T> {
    /**
     * Sentinel for "not yet computed". A null returned by the delegate is stored as null, which
     * differs from c, so it is cached too.
     */
    public static final Object c = new Object();
    public volatile Object b = c;
    public volatile Provider<T> a;

    public a(Provider<T> delegate) {
        this.a = delegate;
    }

    public static <P extends Provider<T>, T> Provider<T> a(P delegate) {
        return delegate instanceof a ? delegate : new a<T>(delegate);
    }

    // Fails when a recursive call already cached a different instance
    public static Object b(Object value, Object newValue) {
        if (value != c && value != newValue) {
            StringBuilder b = new StringBuilder();
            b.append("Scoped provider was invoked recursively returning different results: ");
            b.append(value);
            b.append(" & ");
            b.append(newValue);
            b.append(". This is likely due to a circular dependency.");
            throw new IllegalStateException(b.toString());
        } else {
            return newValue;
        }
    }

    // Lazily creates the instance once, then releases the delegate
    @Override
    public T get() {
        Object local = this.b;
        // Fast path: once b holds a value, no lock is taken.
        if (local == c) {
            synchronized (this) {
                // Re-read under the lock, because another thread may have filled b while this one
                // waited.
                local = this.b;
                if (local == c) {
                    local = this.a.get();
                    // synchronized is reentrant, so a same-thread recursive get() during the
                    // delegate call can already have filled b. This call catches that case.
                    b(this.b, local);
                    this.b = local;
                    // The delegate is never read again, since b no longer equals c; dropping it
                    // lets it be collected.
                    this.a = null;
                }
            }
        }

        return (T) local;
    }
}
