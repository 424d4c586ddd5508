package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivityTest;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.vellelor.iReader.StartApp;
import com.vellelor.xincao.midu.R;

import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkDiagnoseFragmentTest {

    /**
     * From the start: the mine tab's help opens the help centre, whose button opens the network diagnosis;
     * it looks up the server setting's host and fetches the service's and the CDN's check files from it.
     */
    @Test
    public void helpCentreOpensTheDiagnosisWhichChecksTheServer() throws Exception {
        Activity diagnosis = openDiagnosis();
        StartApp.screenshot(diagnosis, "target/diagnose.png");
        assertEquals("网络正常", ((TextView) diagnosis.findViewById(R.id.diagnose_result)).getText().toString());
        assertTrue(((TextView) diagnosis.findViewById(R.id.diagnose_link_dns)).getText().toString().startsWith("服务域名解析：成功 127.0.0.1"));
        assertTrue(((TextView) diagnosis.findViewById(R.id.diagnose_http_cdn)).getText().toString().startsWith("CDN连接：成功"));
    }

    /** A CDN that answers, but not "ok", fails its row and with it the diagnosis's summary. */
    @Test
    public void aCdnAnsweringOtherThanOkFailsTheDiagnosis() throws Exception {
        String cdn = "/group1/M00/77/AD/wKgHPVVa2CWEV2TCAAAAAHkj3Uc317259337.txt";
        BackendServer.register(cdn, request -> new BackendServer.Response(200, "text/plain", "busy".getBytes(StandardCharsets.UTF_8)));
        try {
            Activity diagnosis = openDiagnosis();
            assertTrue(((TextView) diagnosis.findViewById(R.id.diagnose_http_cdn)).getText().toString().startsWith("CDN连接：失败"));
            assertEquals("网络异常，请检查网络设置", ((TextView) diagnosis.findViewById(R.id.diagnose_result)).getText().toString());
        } finally {
            BackendServer.register(cdn, request -> new BackendServer.Response(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** From the start to the help centre's button, then waits until the diagnosis shows its summary. */
    private static Activity openDiagnosis() throws Exception {
        Activity shelf = StartApp.launch();
        LoginActivityTest.openMineTab(shelf);
        Thread.sleep(250); // a tap within 200 ms of the tab's is taken for a double tap and dropped
        shelf.findViewById(R.id.me_list_item_help).performClick();
        ActivityWeb help = Robolectric.buildActivity(ActivityWeb.class, Shadows.shadowOf(shelf).getNextStartedActivity()).setup().get();
        CustomWebView page = ((WebFragment) help.getCoverFragmentManager().getTopFragment()).getCoverView().getProgressWebView().getWebView();
        String html = new Scanner(new java.net.URL(Shadows.shadowOf(page).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher button = Pattern.compile("do_command\\('(.*?)'\\)").matcher(html);
        assertTrue(button.find());
        ((JavascriptAction) Shadows.shadowOf(page).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME))
                .do_command(button.group(1).replace("&quot;", "\""));

        StartApp.waitUntil(() -> Shadows.shadowOf(help).peekNextStartedActivity() != null);
        Activity diagnosis = Robolectric.buildActivity(ActivityWeb.class, Shadows.shadowOf(help).getNextStartedActivity()).setup().get();
        final TextView result = diagnosis.findViewById(R.id.diagnose_result);
        StartApp.waitUntil(() -> result.getText().toString().startsWith("网络"));
        return diagnosis;
    }
}
