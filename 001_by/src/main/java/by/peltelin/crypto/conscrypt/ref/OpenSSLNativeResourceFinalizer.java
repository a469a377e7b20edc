/*
 * Frees the native context behind an OpenSSLContext once that object is collected, using a phantom
 * reference queued to the reaper thread. The constructor copies the handle and class name while
 * the referent is still reachable, then adds itself to a shared set that keeps the reference
 * alive. finalizeResource frees the handle through the subclass's resourceFree only if this
 * instance was still in that set. clearFinalizer zeroes the handle and enqueues, so the reaper
 * drops the reference without freeing anything.
 */
package by.peltelin.crypto.conscrypt.ref;

import by.peltelin.crypto.conscrypt.TraceUtil;

import java.lang.ref.PhantomReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Common base class for references that handle native resource finalization. Implemented as a
 * PhantomReference so that native resources are released once the referent is collected.
 */
public abstract class OpenSSLNativeResourceFinalizer extends PhantomReference<OpenSSLContext> {

    /**
     * Read once at class load; any casing of "true" turns on the console tracing, and the default
     * is off.
     */
    static final boolean DEBUG = "true"
            .equalsIgnoreCase(System.getProperty("by.peltelin.crypto.conscrypt.ref.debug", "false"));

    /**
     * Strong references to every pending finalizer: a phantom reference that becomes unreachable
     * itself may never be enqueued, so membership keeps it alive until finalizeResource removes
     * it.
     */
    static final Set<OpenSSLNativeResourceFinalizer> active_refs = Collections
            .synchronizedSet(new HashSet<OpenSSLNativeResourceFinalizer>());

    protected long context;
    private String className;
    private String stackTrace;

    public OpenSSLNativeResourceFinalizer(OpenSSLContext referent) {
        // Touching stale_refs initializes the reaper class, which starts its thread, and makes the
        // collector enqueue this reference there when the referent becomes phantom-reachable.
        super(referent, OpenSSLNativeResourceReaper.stale_refs);
        // Copied now because a phantom reference's get always returns null, so the handle cannot
        // be read later.
        this.context = referent.getContext();
        this.className = referent.getClass().getSimpleName();

        if (DEBUG) {
            this.stackTrace = TraceUtil.getStackTraceString();
        }

        active_refs.add(this);
        if (DEBUG) {
            System.out.println("[START] " + this.context + "; " + this.className);
        }
    }

    public void finalizeResource() throws Throwable {
        // Only the first caller gets true from remove, so repeated or concurrent calls free the
        // handle once.
        if (active_refs.remove(this)) {
            if (context != 0) {
                if (DEBUG) {
                    System.out.println("[FIN] " + this.context + "; " + this.className + "; " + this.stackTrace);
                }
                resourceFree(context);
                if (DEBUG) {
                    System.out.println("[FINOK] " + this.context + "; " + this.className);
                }
                context = 0;
            }
        }
    }

    public String getClassName() {
        return className;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Zero first, so the later finalizeResource from the reaper skips resourceFree and only
     * removes this from active_refs.
     */
    public void clearFinalizer() {
        this.context = 0;
        this.enqueue();
    }

    public long getContext() {
        return context;
    }

    public abstract void resourceFree(long context) throws Throwable;
}
