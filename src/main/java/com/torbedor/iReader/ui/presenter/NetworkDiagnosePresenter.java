/*
 * Runs a network diagnosis as a queue of five checks: a DNS server check, DNS lookups of the
 * server host for the link and for the CDN, and an HTTP fetch for each of the two. Task callbacks
 * record outcomes in shared fields (dnsServerOk, dnsServerTime, diagnoseSuccess). They post view
 * updates through APP's current handler, and each posted update touches the fragment only while it
 * is attached. A failed DNS lookup cancels its matching HTTP task and removes it from the queue.
 * When the queue reports it has finished, FinishedListener sets diagnoseFinish and posts the
 * overall verdict. The presenter can also save the result view to the gallery and open system
 * settings.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ScrollView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.networkDiagnose.item.DNSDiagnoseResult;
import com.torbedor.iReader.networkDiagnose.item.DNSServerResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.networkDiagnose.item.HttpDiagnoseResult;
import com.torbedor.iReader.networkDiagnose.task.CallableTask;
import com.torbedor.iReader.networkDiagnose.task.DiagnoseTask;
import com.torbedor.iReader.networkDiagnose.task.DnsDiagnoseTask;
import com.torbedor.iReader.networkDiagnose.task.DnsServerDiagnoseTask;
import com.torbedor.iReader.networkDiagnose.task.HttpDiagnoseTask;
import com.torbedor.iReader.networkDiagnose.task.TaskQueue;
import com.torbedor.iReader.tools.BitmapSaveUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;

/**
 * 网络诊断Presenter
 */
public class NetworkDiagnosePresenter extends FragmentPresenter<NetworkDiagnoseFragment> {
    /**
     * Created on the first startTasks and reused by later runs; each run sets its listener again
     * and puts a fresh set of tasks.
     */
    private TaskQueue diagnoseTask;
    /**
     * The task fields are replaced by every startTasks, so callbacks from one run look up the
     * tasks of the latest run.
     */
    private DnsDiagnoseTask linkDnsTask;
    private DnsDiagnoseTask cdnDnsTask;

    private HttpDiagnoseTask httpLinkTask;
    private HttpDiagnoseTask httpCdnTask;
    private DnsServerDiagnoseTask dnsServerTask;
    /**
     * Set to false at the start of each run and to true only in FinishedListener.onFinished.
     */
    private boolean diagnoseFinish;// 任务队列完成
    /**
     * Set true by each startTasks and then only ever set to false, so any single failed check
     * marks the whole diagnosis failed.
     */
    private boolean diagnoseSuccess = true;
    /**
     * Written by the DNS server callback and read by the link DNS callbacks, which fill in the DNS
     * server row themselves when it is false.
     */
    private boolean dnsServerOk = true;
    public static final int DELAYTASKTIME = 1000;
    /** The service and its CDN are both reached at the server setting's host. */
    private static final String SERVER_HOST = Uri.parse(URL.URL_BASE_PHP).getHost();
    /**
     * Not reset by startTasks, so it keeps the previous run's value until the DNS server task
     * reports again.
     */
    private long dnsServerTime = 0;

    public NetworkDiagnosePresenter(NetworkDiagnoseFragment view) {
        super(view);
    }

    /**
     * Returns 0 before any DNS server result; afterwards it returns the latest success or failure
     * time.
     */
    public long getmDNSServerTaskTime() {
        return dnsServerTime;
    }

    public boolean isDiagnoseFinish() {
        return diagnoseFinish;
    }

    /**
     * 启动TaskQueue
     */
    public void startTasks() {
        diagnoseSuccess = true;
        dnsServerOk = true;
        diagnoseFinish = false;
        // All five tasks must exist before the queue starts, because the DNS failure callbacks
        // cancel and remove httpLinkTask and httpCdnTask.
        createDnsServerTask();
        createLinkDnsTask();
        createCdnDnsTask();
        createLinkHttpTask();
        createCdnHttpTask();
        if (diagnoseTask == null) {
            diagnoseTask = new TaskQueue();
        }
        // Tasks are put in this order: DNS server, link DNS, CDN DNS, link HTTP, CDN HTTP.
        diagnoseTask.finishedListener(new FinishedListener()).put(dnsServerTask).put(linkDnsTask)
                .put(cdnDnsTask)
                .put(httpLinkTask).put(httpCdnTask).start();
    }

    /**
     * 创建DnsServerTask
     */
    private void createDnsServerTask() {
        dnsServerTask = new DnsServerDiagnoseTask(new DiagnoseTask.DiagnoseCallback<DNSServerResult>() {
            @Override
            public void onSuccess(final DNSServerResult t) {
                // A null result counts as a failed server check, so the link DNS callback will
                // later show the server row with its own resolved address.
                if (t != null) {
                    dnsServerOk = true;
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The time is stored inside the posted runnable, on the handler's
                            // thread, not at callback time.
                            dnsServerTime = t.getTime();
                            if (isViewAttached()) {
                                getView().setDNServerSucessResult(dnsServerTime, t.getDnsServer());
                            }
                        }
                    });
                } else {
                    dnsServerOk = false;
                }
            }

            @Override
            public void onFailed(DiagnoseException e) {
                dnsServerOk = false;
                // No view update is posted here; the server row is filled in by the link DNS
                // callback, since dnsServerOk is now false.
                dnsServerTime = e.getTime();
            }

        });
    }

    /**
     * 创建LinkDnsTask
     */
    private void createLinkDnsTask() {
        linkDnsTask = new DnsDiagnoseTask(new DiagnoseTask.DiagnoseCallback<DNSDiagnoseResult>() {
            @Override
            public void onSuccess(final DNSDiagnoseResult t) {
                if (t != null) {
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {

                                // If the DNS server check failed or gave no result, the server row
                                // is shown as successful, using the last dnsServerTime and the
                                // address this lookup resolved.
                                if (!dnsServerOk) {
                                    getView().setDNServerSucessResult(dnsServerTime, t.getAddress());

                                }
                                getView().setLinkDNSLookUpResult(t.getTime(), t.getAddress(), true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(final DiagnoseException e) {
                // Any failure of the link lookup marks the whole diagnosis failed, cancels the
                // link HTTP task and removes it from the queue.
                diagnoseSuccess = false;
                httpLinkTask.cancel();
                diagnoseTask.removeTask(httpLinkTask);
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            // If both the DNS server check and this lookup failed, the server row
                            // is marked failed with this lookup's elapsed time.
                            if (!dnsServerOk) {
                                getView().setDNSServerFailResult(e.getTime());
                            }
                            getView().setLinkDNSLookUpResult(e.getTime(), null, false);
                        }
                    }
                });
            }

        }, SERVER_HOST);
    }

    /**
     * 创建CDNDnsTask
     */
    private void createCdnDnsTask() {
        cdnDnsTask = new DnsDiagnoseTask(new DiagnoseTask.DiagnoseCallback<DNSDiagnoseResult>() {
            @Override
            public void onSuccess(final DNSDiagnoseResult t) {
                if (t != null) {
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                getView().setCDNDNSLookUpResult(t.getTime(), t.getAddress(), true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(final DiagnoseException e) {
                // Mirrors the link DNS failure path for the CDN pair, except that it does not
                // touch the DNS server row.
                diagnoseSuccess = false;
                httpCdnTask.cancel();
                diagnoseTask.removeTask(httpCdnTask);
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().setCDNDNSLookUpResult(e.getTime(), null, false);
                        }
                    }
                });
            }
        }, SERVER_HOST);
    }

    /**
     * 创建LinkHttpTask
     */
    private void createLinkHttpTask() {
        httpLinkTask = new HttpDiagnoseTask(new DiagnoseTask.DiagnoseCallback<HttpDiagnoseResult>() {
            @Override
            public void onSuccess(final HttpDiagnoseResult t) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (t != null) {
                                String response = t.getResponse();
                                // The check passes only when the body, trimmed, equals "ok"
                                // exactly: "ok\n" passes, while "OK" or "" fail, because
                                // TextUtils.equals is case-sensitive.
                                if (!TextUtils.isEmpty(response) && TextUtils.equals(response.trim(), "ok")) {
                                    // The second argument tells the view whether the link DNS
                                    // lookup succeeded, so both rows can be shown together.
                                    getView().setHttpLinkResult(t.getTime(), linkDnsTask.isSucceed(), true);
                                } else {
                                    diagnoseSuccess = false;
                                    getView().setHttpLinkResult(t.getTime(), linkDnsTask.isSucceed(), false);
                                }
                            } else {
                                diagnoseSuccess = false;
                                // A null result has no timing, so the row is shown as failed with
                                // time 0.
                                getView().setHttpLinkResult(0, linkDnsTask.isSucceed(), false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailed(final DiagnoseException e) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Set before the attach check, so a detached view still records the
                        // failure.
                        diagnoseSuccess = false;
                        if (isViewAttached()) {
                            getView().setHttpLinkResult(e.getTime(), linkDnsTask.isSucceed(), false);
                        }
                    }
                });

            }
        }, URL.URL_BASE_PHP + "/book3/network.html");
    }

    /**
     * 创建CDNHttpTask
     */
    private void createCdnHttpTask() {
        // Same success rule as the link fetch ("ok" after trim), applied to a file fetched from
        // the base URL.
        httpCdnTask = new HttpDiagnoseTask(new DiagnoseTask.DiagnoseCallback<HttpDiagnoseResult>() {
            @Override
            public void onSuccess(final HttpDiagnoseResult t) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (t != null) {
                                String response = t.getResponse();
                                if (!TextUtils.isEmpty(response) && TextUtils.equals(response.trim(), "ok")) {
                                    getView().setHttpCDNResult(t.getTime(), cdnDnsTask.isSucceed(), true);
                                } else {
                                    // A non-"ok" CDN response is shown as failed and marks the
                                    // diagnosis failed.
                                    diagnoseSuccess = false;
                                    getView().setHttpCDNResult(t.getTime(), cdnDnsTask.isSucceed(), false);
                                }
                            } else {
                                diagnoseSuccess = false;
                                getView().setHttpCDNResult(0, cdnDnsTask.isSucceed(), false);
                            }
                        }

                    }
                });
            }

            @Override
            public void onFailed(final DiagnoseException e) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            // This failure is recorded only while the view is attached, unlike the
                            // link HTTP failure.
                            diagnoseSuccess = false;
                            getView().setHttpCDNResult(e.getTime(), cdnDnsTask.isSucceed(), false);
                        }
                    }
                });
            }
        }, URL.URL_BASE_PHP + "/group1/M00/77/AD/wKgHPVVa2CWEV2TCAAAAAHkj3Uc317259337.txt");
    }

    /**
     * 任务队列完成后执行
     */
    private class FinishedListener implements TaskQueue.OnFinishedListener {
        @Override
        public void onFinished() {
            // Set on the calling thread before the verdict is posted, so isDiagnoseFinish can turn
            // true before the view shows the result.
            diagnoseFinish = true;
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().setDiagnoseResultInfo(diagnoseSuccess);
                    }
                }

            });
        }
    }

    /**
     * 跳转到系统设置界面
     */
    public void jumpToNetSetting() {
        try {
            // Opens the general system settings screen; NEW_TASK is set so it starts in its own
            // task.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getView().startActivity(intent);
        } catch (Exception e) {
            LOG.e("jumpToNetSetting fail::", e);
        }
        // The hosting activity is finished even when the settings launch threw and was only
        // logged.
        getView().getActivity().finish();
    }

    /**
     * 保存诊断结果到相册中
     */
    public void saveDiagnoseReultInGallery(final ScrollView scrollView) {
        // The bitmap captured from the ScrollView in prepare is what compute passes to the album
        // save; deliverResult turns the Boolean into a toast.
        new CallableTask() {
            Bitmap bitmap;

            @Override
            protected void deliverResult(Object t, Exception e) throws Exception {
                // The exception argument is passed on but not used; only the Boolean picks which
                // toast is shown.
                showSaveResult((Boolean) t, e);
            }

            @Override
            protected Object compute() throws Exception {
                return saveImage();
            }

            @Override
            protected void prepare() throws Exception {
                bitmap = BitmapSaveUtil.getBitmapByScrollView(scrollView);
            }

            protected Boolean saveImage() throws Exception {
                return BitmapSaveUtil.saveImageToSysAlbum(APP.getAppContext(), bitmap);
            }

            protected void showSaveResult(Boolean result, Exception e) throws Exception {
                APP.showToast(result ? APP.getString(R.string.diagnose_save_success) : APP.getString(R.string.diagnose_save_fail));
            }
        }.execute();
    }


    @Override
    public void onDestroyView() {
        // Cancels the two DNS tasks and the two HTTP tasks from the last run; each null check
        // covers the case where startTasks never ran.
        super.onDestroyView();
        if (linkDnsTask != null) {
            linkDnsTask.cancel();
        }
        if (cdnDnsTask != null) {
            cdnDnsTask.cancel();
        }
        if (httpLinkTask != null) {
            httpLinkTask.cancel();
        }
        if (httpCdnTask != null) {
            httpCdnTask.cancel();
        }
    }
}
