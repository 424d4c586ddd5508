/*
 * Subclasses must handle success and failure; every outcome carries the same data type T.
 */
package action;

/**
 * 异步操作（购买、资产查询、服务端请求）的结果回调。Cancel does nothing unless overridden.
 */
public abstract class ActionCallback<T> {

    public abstract void onActionSuccess(T data);

    public abstract void onActionFailed(T data);

    public void onActionCancel(T data) {
    }
}
