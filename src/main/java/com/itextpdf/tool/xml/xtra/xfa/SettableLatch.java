package com.itextpdf.tool.xml.xtra.xfa;

/**
 * A count-down latch whose count is set after the tasks that count it down were made.
 */
public class SettableLatch {

    private int count;

    public synchronized void set(int count) {
        this.count = count;
        notifyAll();
    }

    public synchronized void decrement() {
        count--;
        notifyAll();
    }

    /**
     * Waits until the count has gone down to zero.
     */
    public synchronized void await() throws InterruptedException {
        while (count > 0) {
            wait();
        }
    }
}
