package com.torbedor.iReader.app;

import android.content.ContextWrapper;

import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.office.OfficeManager;

import java.lang.reflect.Field;

/**
 * The application's context as handed to the app's parts (IreaderApplication.getAppContext), and
 * the steps the application runs when it is attached and created.
 */
public class AppContextHelper extends ContextWrapper {

    public AppContextHelper(IreaderApplication application) {
        super(application);
    }

    /**
     * Records the base context's resources as both the original and the current resources, so
     * IreaderApplication's getters have them from the start.
     */
    public static void onApplicationAttachBaseContext(IreaderApplication application) {
        application.mOrgResources = application.getBaseContext().getResources();
        if (IreaderApplication.getNowResources() == null) {
            IreaderApplication.setNowResources(application.mOrgResources);
        }
    }

    /**
     * Installs the crash handler, which throwCustomCrash and the uncaught-exception path need, and
     * the default office engine that OfficeManager.openBook hands office files to.
     */
    public static void onApplicationCreated(IreaderApplication application) {
        CrashHandler.getInstance().init(application, false);
        OfficeManager.setOfficeEngine(null, application);
    }

    /**
     * Sets every field of that name in the object's class and all its superclasses; failures are
     * ignored.
     */
    public static void setFieldAllClass(Object obj, String fieldName, Object value) {
        if (obj == null) {
            return;
        }
        for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(obj, value);
            } catch (Throwable e) {
                // not in this class
            }
        }
    }
}
