/*
 * Checks that the literal app-name ids in ResourceIds.StringIds and R2.Strings equal the generated
 * R id, and that this string is the app's label.
 */
package com.torbedor.widget.anim;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.res.R2;
import com.vellelor.xincao.midu.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The plain platform Application replaces the manifest's, so the app's own start-up code does not
 * run in this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    /** The literal ids in the code must name the app's label in the resources that the build makes. */
    @Test
    public void literalAppNameIdsResolveToTheAppLabel() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(R.string.app_name, ResourceIds.StringIds.app_name);
        assertEquals(R.string.app_name, R2.Strings.app_name);
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                app.getString(ResourceIds.StringIds.app_name));
    }
}
