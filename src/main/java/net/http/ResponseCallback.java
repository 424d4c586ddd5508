/*
 * Callback that receives a finished ModuleRequest together with its HttpResponse.
 */
package net.http;

public interface ResponseCallback {

    void complete(ModuleRequest request, HttpResponse response);
}
