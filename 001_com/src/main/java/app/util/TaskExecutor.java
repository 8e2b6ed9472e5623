/*
 * Runs PriorityTask jobs on a thread pool whose waiting queue is ordered by priority, lower values
 * first, and can move a queued job ahead of all others. The pool and queue are created once in
 * init and shared by every method. Tasks wait in the queue only when all core threads are busy,
 * because the pool starts a new thread for each task while it is below its core size.
 */
package app.util;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class TaskExecutor {
    private final static Logger logger = Logger.getLogger(TaskExecutor.class);
    /**
     * Holds only PriorityTask instances, because the comparator casts every element it compares.
     */
    private PriorityBlockingQueue queue;
    private ThreadPoolExecutor executor;
    private final AtomicInteger priorityCounter = new AtomicInteger(0);

    public TaskExecutor() {
        // Defaults to twice the processor count, for example 16 threads on 8 cores.
        this(DeviceUtils.getNumberOfCores() * 2);
    }

    public TaskExecutor(int corePoolSize) {
        this(corePoolSize, corePoolSize);
    }

    public TaskExecutor(int corePoolSize, int maxPoolSize) {
        init(corePoolSize, maxPoolSize);
    }

    private void init(int corePoolSize, int maxPoolSize) {
        // The one-millisecond idle timeout applies only to threads above the core size; with the
        // default equal sizes there are none.
        final long keepAliveTime = 1;
        logger.info("corePoolSize=" + corePoolSize + " maxPoolSize=" + maxPoolSize);
        // lower priority value runs first
        final Comparator comparator = new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                return compare((PriorityTask)(object1), (PriorityTask)(object2));
            }

            public int compare(PriorityTask task1, PriorityTask task2) {
                // Subtraction gives ascending order: priority -1 runs before 0, which runs before
                // 5.
                return task1.getPriority() - task2.getPriority();
            }
        };
        // 10 is only the initial capacity; the queue is unbounded, so the pool never grows past
        // corePoolSize.
        queue = new PriorityBlockingQueue(10, comparator);
        executor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                keepAliveTime,
                TimeUnit.MILLISECONDS,
                queue
        );
    }

    public void clear() {
        // Drops waiting tasks only; tasks already running continue.
        queue.clear();
    }

    public void execute(PriorityTask r) {
        executor.execute(r);
    }

    public void moveFirst(PriorityTask r) {
        // The task is taken out before its priority changes, because the heap places an element
        // when it is inserted and does not reorder one changed in place. The counter starts at 0,
        // so successive calls assign -1, -2 and so on, and the most recently moved task runs ahead
        // of any task with priority 0 or above.
        queue.remove(r);
        r.setPriority(priorityCounter.decrementAndGet());
        queue.offer(r);
    }

    public void shutdown() {
        // shutdownNow interrupts running tasks and discards queued ones, and the executor cannot
        // be restarted.
        executor.shutdownNow();
    }

    public static abstract class PriorityTask implements Runnable {
        private int priority;

        public PriorityTask(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }
}
