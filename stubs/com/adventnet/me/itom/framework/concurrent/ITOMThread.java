// Stand-in for the surrounding server's ITOM framework (ITOMThread): a named server thread.
package com.adventnet.me.itom.framework.concurrent;

public class ITOMThread extends Thread {

    public ITOMThread(Runnable task, String name) {
        super(task, name);
    }

    public ITOMThread(String name) {
        super(name);
    }
}
