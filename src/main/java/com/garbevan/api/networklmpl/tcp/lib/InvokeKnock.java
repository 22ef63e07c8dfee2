/*
 * Runs a Runnable on a Handler's thread and blocks the caller until it finishes. On the handler's
 * own looper it runs inline; otherwise an instance is posted and the caller waits on a one-count
 * latch that run() releases. Throwables from the callback are logged, not rethrown.
 */
package com.garbevan.api.networklmpl.tcp.lib;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.concurrent.CountDownLatch;

/***
 * Handler를 통해 스핀시킨 스레드에서 블럭킹 요청을 메인 스레드에 전달 후,
 * countdown latch를 사용해 wait
 *
 * @hide
 */
public class InvokeKnock implements Runnable {

    private Runnable mCallback;
    private CountDownLatch mCount;

    private InvokeKnock() {}

    @Override
    public void run() {
        try {
            mCallback.run();
        } catch (Throwable e) {
            PNLog.e(LogFilter.TCP, e);
        }
        // Counted down after the catch, so the waiting caller is released even when the callback
        // throws.
        mCount.countDown();
    }

    public static void call(Handler h, Runnable callback) {
        if (Looper.myLooper() == h.getLooper()) {
            try {
                callback.run();
            } catch (Throwable e) {
                PNLog.e(LogFilter.TCP, e);
            }
            return;
        }

        InvokeKnock iw = new InvokeKnock();
        iw.mCallback = callback;
        iw.mCount = new CountDownLatch(1);

        h.post(iw);

        try {
            iw.mCount.await();
        } catch (InterruptedException e) {
			/*
			 * 기본적으로 인터럽트 발생하면 안되므로 wait 실패를 debug
			 */
            PNLog.d(LogFilter.TCP, "calling thread is interrupted while waiting.");
            Thread.currentThread().interrupt();
        }
    }
}
