// Stand-in for the waps ad and points SDK (not the real SDK): the members the game calls, with no
// network. The points balance starts at 0 and grows only through add(int), which tests call.
package com.waps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The points service: one instance per process, a local balance, no offer wall. Answers arrive
 * later on the main thread, as the service's would.
 */
public final class a {
    private static a instance;
    private static int balance = 0;

    private a() {
    }

    /** The single instance, created on first use. */
    public static a a(Context context) {
        if (instance == null) instance = new a();
        return instance;
    }

    /** Connects to the service: nothing to do without a network. */
    public void a() {
    }

    /** Requests the balance; notifier.a(name, balance) follows on the main thread. */
    public static void a(e notifier) {
        new Handler(Looper.getMainLooper()).post(() -> notifier.a("points", balance));
    }

    /** Spends amount points; the new balance follows on the main thread. */
    public void a(int amount, e notifier) {
        balance -= amount;
        a(notifier);
    }

    /** Would open the offer wall; the stand-in only logs the call. */
    public void c(Context context) {
        System.out.println("com.waps.a.c: offer wall (stand-in, nothing shown)");
    }

    /** Ends the session. */
    @Override
    public void finalize() {
    }

    /** Adds points to the balance, as a completed offer would; for tests. */
    public static void add(int points) {
        balance += points;
    }
}
