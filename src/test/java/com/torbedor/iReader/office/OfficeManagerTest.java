package com.torbedor.iReader.office;

import static com.torbedor.iReader.local.LocalScreen.addToShelf;
import static com.torbedor.iReader.local.LocalScreen.confirm;
import static com.torbedor.iReader.local.LocalScreen.find;
import static com.torbedor.iReader.local.LocalScreen.openFromAddMenu;
import static com.torbedor.iReader.local.LocalScreen.open;
import static com.torbedor.iReader.local.LocalScreen.run;
import static com.torbedor.iReader.local.LocalScreen.scanList;
import static com.torbedor.iReader.local.LocalScreen.shot;
import static com.torbedor.iReader.local.LocalScreen.tapShelfBook;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMain;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMainTest;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.vellelor.iReader.StartApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfficeManagerTest {

    /**
     * A PDF tapped on the import page needs its plugin: the install is offered and leads to the plugin page with
     * its download. Both files put on the shelf take the same routes when tapped there: the PDF and the office
     * plugin are offered. The plugin page lists the plugins that the server offers; the office plugin's
     * download finds nothing. Once the office app (the renderer, which can't be had) is on the phone, the office
     * book is handed to it to show in read mode, and once closed there, again at the place and zoom it was left at.
     */
    @Test
    public void officeAndPdfFilesTakeTheirPluginRoutes() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/docs");
        dir.mkdirs();
        File docx = new File(dir, "报告.docx");
        File pdf = new File(dir, "手册.pdf");
        Files.write(docx.toPath(), new byte[12 * 1024]);
        Files.write(pdf.toPath(), new byte[12 * 1024]);
        ActivityBookShelf shelf = openFromAddMenu("本机导入");
        ActivityPluginMainTest.pluginListArrives();
        LocalBookFragment page = (LocalBookFragment) shelf.getCoverFragmentManager().getTopFragment();
        ListView list = scanList(page);
        open(list, "手册");
        Intent pdfOffer = assertPluginOffered(shelf, "安装PDF插件", "pluginwebdiff_pdf");

        addToShelf(page, list, "手册", "报告");
        tapShelfBook(shelf, pdf.getPath());
        assertPluginOffered(shelf, "安装PDF插件", "pluginwebdiff_pdf");
        tapShelfBook(shelf, docx.getPath());
        Intent officeOffer = assertPluginOffered(shelf, "安装Office插件", "plugin_office");

        // The plugin page that an offer opens lists the plugins of the side-menu config (a PDF one among them, which
        // the page leaves out); the office plugin's download finds no package on the server and stops, to go on later.
        Activity plugins = Robolectric.buildActivity(ActivityPluginMain.class, pdfOffer).setup().get();
        run(300);
        assertNotNull(find(plugins.getWindow().getDecorView(), TextView.class, "Office插件"));
        plugins.finish();
        plugins = Robolectric.buildActivity(ActivityPluginMain.class, officeOffer).setup().get();
        confirm(); // not on Wi-Fi here: the page asks before it downloads
        String download = FileDownloadConfig.getDownloadFullPath("plugin_office");
        StartApp.waitUntil(() -> FileDownloadManager.getInstance().getProperty(download).mDownload_INFO.downloadStatus == Download.STATUS_PAUSE);
        assertEquals(Download.STATUS_PAUSE, FileDownloadManager.getInstance().getProperty(download).mDownload_INFO.downloadStatus);
        assertFalse(new File(download).exists());
        plugins.finish();

        PackageInfo office = new PackageInfo();
        office.packageName = OfficeConstants.WPS_PACKAGE_NAME;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(office);
        tapShelfBook(shelf, docx.getPath());
        Intent handed = Shadows.shadowOf(shelf).getNextStartedActivity();
        assertEquals(OfficeConstants.WPS_START_ACTIVITY, handed.getComponent().getClassName());
        assertEquals("ReadMode", handed.getStringExtra(OfficeConstants.KEY_OPEN_MODE));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), handed.getStringExtra(OfficeConstants.KEY_THIRD_PACKAGE));
        assertArrayEquals(Files.readAllBytes(docx.toPath()),
                RuntimeEnvironment.getApplication().getContentResolver().openInputStream(handed.getData()).readAllBytes());
        assertFalse(handed.hasExtra(OfficeConstants.KEY_VIEW_SCALE)); // never closed there: its default zoom

        // Closed in the office app, the book keeps where it was left, and the next opening hands that back.
        Intent closed = new Intent().putExtra(OfficeConstants.KEY_THIRD_PACKAGE, RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(OfficeConstants.KEY_CLOSE_FILE, docx.getPath()).putExtra(OfficeConstants.KEY_VIEW_PROGRESS, 42f)
                .putExtra(OfficeConstants.KEY_VIEW_SCALE, 1.5f).putExtra(OfficeConstants.KEY_VIEW_SCROLL_X, 10)
                .putExtra(OfficeConstants.KEY_VIEW_SCROLL_Y, 20);
        new OfficeCloseReceiver().onReceive(RuntimeEnvironment.getApplication(), closed);
        tapShelfBook(shelf, docx.getPath());
        handed = Shadows.shadowOf(shelf).getNextStartedActivity();
        assertEquals(42f, handed.getFloatExtra(OfficeConstants.KEY_VIEW_PROGRESS, 0), 0.01f);
        assertEquals(1.5f, handed.getFloatExtra(OfficeConstants.KEY_VIEW_SCALE, 1), 0.01f);
        assertEquals(10, handed.getIntExtra(OfficeConstants.KEY_VIEW_SCROLL_X, 0));
        assertEquals(20, handed.getIntExtra(OfficeConstants.KEY_VIEW_SCROLL_Y, 0));
        shot(shelf.getWindow().getDecorView(), "office-shelf");
    }

    /** The install dialog with this title shows; confirmed, it opens the plugin page with the plugin's download. */
    private static Intent assertPluginOffered(ActivityBookShelf shelf, String title, String pluginId) throws Exception {
        assertEquals(title, Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        confirm();
        Intent intent = Shadows.shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActivityPluginMain.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[] {FileDownloadConfig.getDownloadFullPath(pluginId)}, intent.getStringArrayExtra("downloads"));
        return intent;
    }
}
