/*
 * Once started, this thread passes the task's h and g fields to q.access$5100.
 */
package com.baidu.location.c;

class AsyncRunner extends Thread {

    final q.a task;

    AsyncRunner(q.a task) {
        this.task = task;
    }

    @Override
    public void run() {
        super.run();
        q.access$5100(task.h, task.g);
    }
}
