/*
 * Runs queued Runnables one at a time on the main looper and waits one second after each before
 * taking the next. Once the queue is empty, it broadcasts ACTION_RS_LOG_UPLOAD. Tasks are meant to
 * be added before start. A task that throws stops the chain, because the next step is never
 * scheduled.
 */
package com.quatelix.ota.log;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Queue;

public class TaskQueue {
    private final Queue<Runnable> taskQueue = new LinkedList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;

    public TaskQueue(Context context) {
        this.context = context;
    }

    public void addTask(Runnable task) {
        taskQueue.add(task);
    }

    public void start() {
        executeNext();
    }

    private void executeNext() {
        if (!taskQueue.isEmpty()) {
            Runnable task = taskQueue.poll();
            handler.post(() -> {
                task.run();
                // 延迟1秒后处理下一个任务
                handler.postDelayed(this::executeNext, 1000);
            });
        } else {
            // An empty queue sends the broadcast as soon as start is called.
            sendCompletionBroadcast();
        }
    }

    private void sendCompletionBroadcast() {
        Intent intent = new Intent(RsLogManager.ACTION_RS_LOG_UPLOAD);
        context.sendBroadcast(intent);
    }
}
