/*
 * Runs one daemon thread, started when the class is first initialized, that waits on the shared
 * reference queue and finalizes each reference the collector or clearFinalizer enqueues. reap
 * offers the same work on the caller's thread without waiting, taking only what is already queued.
 * Both paths share the hits counter used for periodic debug output. The active_refs removal in
 * finalizeResource keeps the two paths from freeing the same handle twice.
 */
package by.peltelin.crypto.conscrypt.ref;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread to loop over stale references.
 */
public class OpenSSLNativeResourceReaper extends Thread {

    private static AtomicInteger hits = new AtomicInteger(0);
    /**
     * Every finalizer registers with this queue in its constructor, so everything removed from it
     * can be cast to OpenSSLNativeResourceFinalizer.
     */
    static final ReferenceQueue<Object> stale_refs = new ReferenceQueue<>();

    private static final OpenSSLNativeResourceReaper thread = new OpenSSLNativeResourceReaper();

    static {
        // Runs during class initialization, so the thread exists before any finalizer can be
        // enqueued.
        thread.start();
    }

    public OpenSSLNativeResourceReaper() {
        super();
        setDaemon(true);
        setPriority(Thread.MAX_PRIORITY);
        setName("ResourceReaper");
    }

    @Override
    public void run() {
        if (OpenSSLNativeResourceFinalizer.DEBUG) {
            System.out.println("[unijce] OpenSSLNativeResourceReaper start");
        }

        OpenSSLNativeResourceFinalizer ref = null;
        for (;;) {
            try {
                // Blocks until a reference is enqueued.
                ref = ((OpenSSLNativeResourceFinalizer) stale_refs.remove());
                ref.finalizeResource();

                printActiveRefsSize();
            } catch (InterruptedException e) {
                // An interrupt is only printed; the loop keeps waiting.
                e.printStackTrace();
            } catch (Throwable t) {
                System.err.println("[unijce] failed to finalize context " + Long.toHexString(ref.getContext()));
                t.printStackTrace();

                // Any other failure leaves run, which ends this thread.
                throw new RuntimeException(t);
            } finally {
                // Clears the reference after each attempt, success or failure.
                ref.clear();
            }
        }
    }

    public static void reap() {

        OpenSSLNativeResourceFinalizer ref = null;
        // poll returns null once the queue is empty, so this returns instead of waiting.
        while ((ref = ((OpenSSLNativeResourceFinalizer) stale_refs.poll())) != null) {
            try {
                ref.finalizeResource();

                printActiveRefsSize();
            } catch (Throwable t) {
                System.err.println("[unijce] failed to finalize context " + Long.toHexString(ref.getContext()));
                t.printStackTrace();

                throw new RuntimeException(t);
            }
        }
    }

    private static void printActiveRefsSize() {
        // Counts every finalization but prints only on each 1000th, for example at 1000 and 2000,
        // and only when DEBUG is on.
        if ((hits.incrementAndGet() % 1000 == 0) && OpenSSLNativeResourceFinalizer.DEBUG) {
            System.out.println("[unijce] active references size: " + OpenSSLNativeResourceFinalizer.active_refs.size());
        }
    }
}
