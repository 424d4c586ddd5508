/*
 * Drives one request through the registered interceptors and then starts either a cache-backed or
 * a network task, guarded by a timeout. The constructor passes the request's sequence number to
 * the callback and stamps the start time. request() builds a chain at index 0, and each proceed
 * call hands a new chain with the next index to the interceptor at the current index. Once the
 * index reaches the interceptor count, the final request and callback are stored in the shared
 * context, the task is submitted and the timeout is scheduled. cancel() and the timeout both race
 * on the context's isDone flag, so whichever sets it first reports the finish.
 */
package unified;

import anet.channel.appmonitor.AppMonitor;
import anet.channel.request.Request;
import anet.channel.statist.ExceptionStatistic;
import anet.channel.util.ALog;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.cache.Cache;

import config.GlobalAppRuntimeInfo;

import interceptor.Callback;
import interceptor.Interceptor;
import interceptor.InterceptorManager;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Process of unified object
 *
 */
class UnifiedRequestTask {

    private static final String TAG = "ANet.UnifiedRequestTask";

    /**
     * The context of unified request task
     */
    TaskContext context;

    /**
     * @param request  The request want to send out
     * @param callback The callback be used in callback
     */
    public UnifiedRequestTask(anetwork.channel.entity.j_2 request, anetwork.channel.entity.f_2 callback) {
        callback.setSeqNo(request.getSeqNo());//把seq从request里传到callback里去。
        this.context = new TaskContext(request, callback);
        request.getStatistic().start = System.currentTimeMillis();
    }

    public Future request() {
        if (ALog.isPrintLog(2)) {
            ALog.i(TAG, "request", context.seqNum, "Url", context.config.getUrlString());
        }
        // Create the request chain
        UnifiedRequestChain unifiedRequestChain = new UnifiedRequestChain(0, context.config.getAwcnRequest(), context.callback);
        // Proceed the chain
        return unifiedRequestChain.proceed(context.config.getAwcnRequest(), context.callback);
    }

    private void scheduleTimeout() {
        // The delay is the config's wait timeout in milliseconds; the returned handle is kept in
        // the context so that cancel() can stop it through cancelTimeoutTask.
        context.timeoutTask = anet.channel.c.c_2.a(new TimeoutTask(this), context.config.getWaitTimeout(), TimeUnit.MILLISECONDS);
    }

    void cancel() {
        // Because of compareAndSet, a second cancel, or a cancel after the timeout has already
        // fired, does nothing.
        if (context.isDone.compareAndSet(false, true)) {
            if (ALog.isPrintLog(2)) {
                ALog.i(TAG, "task cancelled", context.seqNum);
            }
            context.cancelRunningTask();
            context.cancelTimeoutTask();

            // -204 marks a cancel, as opposed to the timeout's -202, and is stored in the
            // statistic data before onFinish so the finish event carries it.
            context.statisticData.resultCode = -204;
            context.callback.onFinish(new DefaultFinishEvent(-204, null, context.statisticData));
            AppMonitor.getInstance().commitStat(new ExceptionStatistic(-204, null, context.config.getStatistic(), null));
        }
    }

    class UnifiedRequestChain implements Interceptor.Chain {
        private int index = 0;
        private Request currentRequest = null;
        private Callback finalCallback = null;

        /**
         * @param index             The request chain index
         * @param currentRequest    The request want to send out
         * @param finalCallback     The callback instance want to be called
         */
        UnifiedRequestChain(int index, Request currentRequest, Callback finalCallback) {
            this.index = index;
            this.currentRequest = currentRequest;
            this.finalCallback = finalCallback;
        }

        @Override
        public Request request() {
            return currentRequest;
        }

        @Override
        public Callback callback() {
            return finalCallback;
        }

        @Override
        public Future proceed(Request request, Callback callback) {
            // With N interceptors, indexes 0 to N-1 call interceptors. With two, chain 0 runs
            // interceptor 0 and passes chain 1, which runs interceptor 1 and passes chain 2, which
            // takes the else branch. With none, the task starts at once.
            if (index < InterceptorManager.getSize()) {
                // The next interceptor
                UnifiedRequestChain next = new UnifiedRequestChain(index + 1, request, callback);
                // Get the current interceptor in the chain
                Interceptor interceptor = InterceptorManager.getInterceptor(index);
                ALog.e("awcn.UnifiedRequestChain", "[proceed]", request.getSeq(), "index", index, "interceptor", interceptor);
                // Use the current interceptor process request
                return interceptor.intercept(next);
            } else {
                // Interceptors may have replaced the request or callback, so the last ones passed
                // in overwrite the context's before the task is built.
                context.config.setAwcnRequest(request);
                context.callback = callback;
                Cache cache = null;
                // A cache is looked up only when HTTP caching is enabled and the Cache-Control
                // header is not exactly "no-cache"; a null result falls back to a network task.
                if (GlobalAppRuntimeInfo.isHttpCacheEnable() && !"no-cache".equals(request.getHeaders().get("Cache-Control"))) {
                    cache = anetwork.channel.cache.d_2.getCache(context.config.getUrlString(), context.config.getHeaders());
                }
                context.runningTask = cache != null ? new CacheTask(context, cache) : new NetworkTask(context, null, null);
                // The task is submitted with a zero delay, and only then is the timeout scheduled.
                anet.channel.c.c_2.a(context.runningTask, 0);
                scheduleTimeout();
                return new CartoonViewHolder(UnifiedRequestTask.this);
            }
        }
    }

}
