/*
 * Extends HttpRequest with a module name, a caller-assigned request id and a response slot that
 * another thread fills. The static factories pick the HTTP method from NocketConstants, and the id
 * and module setters return this so calls can be chained. A waiting thread calls await, which
 * blocks on this object's monitor until setResponse stores a response and notifies, or until the
 * timeout runs out or the thread is interrupted. start always throws, so the request cannot run
 * itself.
 */
package net.http;

import static push.nocket.NocketConstants.DELETE;
import static push.nocket.NocketConstants.GET;
import static push.nocket.NocketConstants.HEAD;
import static push.nocket.NocketConstants.OPTIONS;
import static push.nocket.NocketConstants.PATCH;
import static push.nocket.NocketConstants.POST;
import static push.nocket.NocketConstants.PUT;

import org.json.JSONObject;

public class ModuleRequest extends HttpRequest {

    /**
     * Written by setResponse and read by await under the same monitor; null means no answer has
     * arrived yet.
     */
    private HttpResponse response;

    private String moduleName;
    private long requestId;

    public ModuleRequest(String module, String method, String url) {
        super(method, url);
        this.moduleName = module;
    }

    public static ModuleRequest get(String module, String url) {
        return new ModuleRequest(module, GET, url);
    }

    public static ModuleRequest post(String module, String url) {
        return new ModuleRequest(module, POST, url);
    }

    public static ModuleRequest head(String module, String url) {
        return new ModuleRequest(module, HEAD, url);
    }

    public static ModuleRequest delete(String module, String url) {
        return new ModuleRequest(module, DELETE, url);
    }

    public static ModuleRequest put(String module, String url) {
        return new ModuleRequest(module, PUT, url);
    }

    public static ModuleRequest options(String module, String url) {
        return new ModuleRequest(module, OPTIONS, url);
    }

    public static ModuleRequest patch(String module, String url) {
        return new ModuleRequest(module, PATCH, url);
    }

    public String module() {
        return moduleName;
    }

    public ModuleRequest id(long id) {
        this.requestId = id;
        return this;
    }

    public long id() {
        return requestId;
    }

    public ModuleRequest module(String moduleName) {
        this.moduleName = moduleName;
        return this;
    }

    /**
     * Returns null if nothing arrives in time; with timeout 500 and a wakeup after 200 ms, cost
     * becomes 300 for the next wait. A timeout of 0 calls wait(0), which blocks with no limit
     * until notified.
     */
    public synchronized HttpResponse await(long timeout) {
        long doneTime = System.currentTimeMillis();
        long cost = timeout;
        while (response == null) {
            try {
                wait(cost);
            } catch (InterruptedException e) {
                break;
            }
            long duration = (System.currentTimeMillis() - doneTime);
            if ((cost = (timeout - duration)) <= 0) {
                // TIME OUT
                break;
            }
        }
        return response;
    }

    public synchronized void setResponse(HttpResponse response) {
        this.response = response;
        // notify wakes only one thread blocked in await; any other waiter keeps waiting until its
        // own timeout.
        notify();
    }

    public HttpResponse getResponse() {
        return this.response;
    }

    @Override
    public JSONObject start() {
        throw new UnsupportedOperationException("u kidding!");
    }
}
