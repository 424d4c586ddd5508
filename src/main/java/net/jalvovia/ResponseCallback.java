package net.jalvovia;

public interface ResponseCallback {

    void complete(ModuleRequest request, HttpResponse response);
}
