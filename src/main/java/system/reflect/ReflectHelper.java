/*
 * Reaches optional platform classes, methods and fields by name through reflection, so callers
 * work whether or not they exist on the device. loadClass caches Class objects in a
 * ConcurrentHashMap; getStaticField backs the feature checks and the ViewFlags constant, and
 * invokeMethod backs the SystemBarColorHelper setters. Those setters act on the manager object
 * that newInstance builds, so newInstance comes first. The reflective exceptions each method
 * catches are logged at debug level and become a null result or a no-op.
 */
package system.reflect;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Window;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectHelper {

    /**
     * Keyed by fully qualified class name; only successful loads are stored, so a missing class is
     * looked up again on every call.
     */
    private static ConcurrentHashMap<String, Class<?>> classCache = new ConcurrentHashMap<String, Class<?>>();
    private static String logTag = "ReflectHelper/TT";

    public static boolean hasDarkModeFeature() {
        boolean res = false;
        // True only if the class loads and the static field holds a non-null value.
        if (null != getStaticField("hwdroid.R$color", "hw_color_primary")) {
            res = true;
        }
        return res;

    }

    public static boolean hasFullColorFeature() {
        boolean res = false;
        // Probes the same static field as hasDarkModeFeature, so the two checks always agree.
        if (null != getStaticField("hwdroid.R$color", "hw_color_primary")) {
            res = true;
        }
        return res;
    }


    //include com.aliyun.ams.systembar.SystemBarColorManager for dark mode display
    public static final class SystemBarColorHelper {

        /**
         * Every wrapper below resolves its method on this class name.
         */
        public static final String className = "com.aliyun.ams.systembar.SystemBarColorManager";

        public static Object newInstance(Activity activity) {
            return newInstance(activity.getWindow());
        }

        /**
         * Looks up a public constructor taking exactly one Window; a missing class or constructor
         * is logged and null is returned.
         */
        public static Object newInstance(Window window) {
            Object obj = null;
            try {
                Class[] paramTypes = {Window.class};
                Object[] params = {window};

                Class cls = loadClass(className);
                Constructor con = cls.getConstructor(paramTypes);
                obj = con.newInstance(params);

            } catch (ClassNotFoundException e) {
                Log.d(logTag, "e = " + e.toString());
            } catch (IllegalArgumentException e) {
                Log.d(logTag, "e = " + e.toString());
            } catch (IllegalAccessException e) {
                Log.d(logTag, "e = " + e.toString());
            } catch (InstantiationException e) {
                Log.d(logTag, "e = " + e.toString());
            } catch (InvocationTargetException e) {
                Log.d(logTag, "e = " + e.toString());
            } catch (NoSuchMethodException e) {
                Log.d(logTag, "e = " + e.toString());
            }
            return obj;
        }

        public static void setStatusBarColorResource(Object manager, int res) {
            // The int is boxed to Integer, which invokeMethod maps back to int.class so a method
            // taking a primitive int is found.
            invokeMethod(manager, className, "setStatusBarColorResource", res);
        }

        public static void setStatusBarColor(Object manager, int color) {
            invokeMethod(manager, className, "setStatusBarColor", color);
        }

        public static void setViewFitsSystemWindows(Object manager, Activity activity, Boolean showActionBar) {
            // The Boolean maps to boolean.class in invokeMethod, so the target must take a
            // primitive boolean.
            invokeMethod(manager, className, "setViewFitsSystemWindows", activity, showActionBar);
        }

        public static void setViewFitsSystemWindows(Object manager, Activity activity, int rootLayoutId, Boolean showActionBar) {
            invokeMethod(manager, className, "setViewFitsSystemWindows", activity, rootLayoutId, showActionBar);
        }

        public static void setStatusBarDarkMode(Object manager, Activity activity) {
            invokeMethod(manager, className, "setStatusBarDarkMode", activity);
        }

        public static void setStatusBarDarkMode(Object manager, Activity activity, int viewId) {
            invokeMethod(manager, className, "setStatusBarDarkMode", activity, viewId);
        }

        public static void setStatusBarDarkMode(Object manager, Activity activity, boolean darkmode) {
            invokeMethod(manager, className, "setStatusBarDarkMode", activity, darkmode);
        }

        public static void setStatusBarDarkMode(Object manager, Window window, boolean darkmode) {
            invokeMethod(manager, className, "setStatusBarDarkMode", window, darkmode);
        }

    }

    public static final class ViewFlags {
        public static final String className = "android.view.View";

        /**
         * Evaluated once when ViewFlags is first used; the field is read twice, and if it can't be
         * read the flag is 0.
         */
        public static int SYSTEM_UI_FLAG_TEXT_BLACK = getStaticField("android.view.View",
                "SYSTEM_UI_FLAG_TEXT_BLACK") == null ? 0 : (Integer) getStaticField(
                "android.view.View", "SYSTEM_UI_FLAG_TEXT_BLACK");
    }


    /**
     * 反射调用某个函数
     *
     * @param ownerObj   类实例对象
     * @param className  类名
     * @param methodName 函数名
     * @param params     调用参数
     * @return 函数返回值
     */
    private static Object invokeMethod(Object ownerObj, String className, String methodName, Object... params) {
        // getMethod needs exact parameter types, so the types are rebuilt from the arguments'
        // runtime classes and then adjusted; only public methods, inherited ones included, can be
        // found.
        Object resObj = null;
        try {
            Class<?> clz = loadClass(className);

            Class[] paramsType = new Class[params.length];

            //需要将intger类型或者uri类型的param的type进行修改
            for (int i = 0; i < params.length; i++) {

                // getClass gives no type for a null argument, so these name and position cases set
                // the type directly; putIBinder's second argument is always treated as IBinder.
                if (methodName.equals("putIBinder") && i == 1) {
                    paramsType[i] = IBinder.class;
                } else if (methodName.equals("yunosGetToken") && i == 2 && params[i] == null) {
                    paramsType[i] = Handler.class;
                } else if (methodName.equals("setDynColorArray") && i == 0 && params[i] == null) {
                    paramsType[i] = SparseIntArray.class;
                } else {
                    // Outside the special cases each argument must be non-null, since its type
                    // comes from getClass.
                    paramsType[i] = params[i].getClass();

                    Log.d(logTag, "methodName= " + methodName);
                    Log.d(logTag, "params[" + i + "]= " + params[i]);
                    Log.d(logTag, "paramsType[" + i + "]= " + paramsType[i]);


                    // Simple names containing Integer become int, so a target taking a boxed
                    // Integer can't be matched. Example: setStatusBarColor(manager, 5) boxes 5,
                    // maps it to int.class and looks up setStatusBarColor(int).
                    if (paramsType[i].getSimpleName().contains("Integer")) {
                        paramsType[i] = int.class;
                    }
                    if (paramsType[i].getSimpleName().contains("Uri")) {
                        paramsType[i] = Uri.class;
                    }
                    if (paramsType[i].getSimpleName().contains("PackageInstallObserver")) {
                    }
                    if (paramsType[i].getSimpleName().contains("IBinder")) {
                        paramsType[i] = IBinder.class;
                    }
                    // Any Activity subclass is widened to Activity, since a subclass type would
                    // not match the declared parameter.
                    if (params[i] instanceof Activity) {
                        paramsType[i] = Activity.class;
                    }

                    // Likewise a class whose simple name contains Window is treated as Window.
                    if (paramsType[i].getSimpleName().contains("Window")) {
                        paramsType[i] = Window.class;
                    }

                    if (paramsType[i].getSimpleName().contains("Boolean")) {
                        paramsType[i] = boolean.class;
                    }
                }
            }

            Method method = clz.getMethod(methodName, paramsType);

            // Returns the method's result, boxed for primitives; null for a void method or a
            // caught failure.
            resObj = method.invoke(ownerObj, params);

        } catch (ClassNotFoundException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (NoSuchMethodException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (IllegalArgumentException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (IllegalAccessException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (InvocationTargetException e) {
            Log.d(logTag, "e = " + e.toString());
        }
        return resObj;
    }

    /**
     * 反射获取某个变量值
     *
     * @param receiver  实例对象
     * @param clzName   类名
     * @param propName  变量名
     * @return 变量值
     */
    private static Object getField(Object receiver, String clzName, String propName) {
        // Reads a public field, inherited ones included, from the given instance.
        Object res = null;
        try {
            Class<?> ownerClass = loadClass(clzName);
            @SuppressWarnings("rawtypes")
            Field field = ownerClass.getField(propName);
            res = field.get(receiver);
        } catch (ClassNotFoundException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (NoSuchFieldException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (IllegalArgumentException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (IllegalAccessException e) {
            Log.d(logTag, "e = " + e.toString());
        }
        return res;
    }

    /**
     * 反射设置变量值
     *
     * @param receiver  实例对象
     * @param clzName   类
     * @param propName  变量
     * @param value     变量值
     */
    private static void setField(Object receiver, String clzName, String propName, Object value) {
        try {
            // Writes a public field on the given instance; a type mismatch is caught as
            // IllegalArgumentException and only logged.
            Class<?> ownerClass = loadClass(clzName);

            Field field = ownerClass.getField(propName);
            field.set(receiver, value);

        } catch (ClassNotFoundException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (NoSuchFieldException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (IllegalArgumentException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (IllegalAccessException e) {
            Log.d(logTag, "e = " + e.toString());
        }
    }

    /**
     * 反射获取某个常量值
     *
     * @param className     类名称
     * @param constName    常量名称
     * @return 常量值
     */
    private static Object getStaticField(String className, String constName) {
        Object res = null;
        try {
            Class<?> ownerClass = loadClass(className);
            @SuppressWarnings("rawtypes")
            Field field = ownerClass.getField(constName);
            // The Class is passed as receiver; Field.get ignores the receiver for a static field.
            res = field.get(ownerClass);
        } catch (ClassNotFoundException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (NoSuchFieldException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (IllegalArgumentException e) {
            Log.d(logTag, "e = " + e.toString());
        } catch (IllegalAccessException e) {
            Log.d(logTag, "e = " + e.toString());
        }
        return res;
    }

    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        // On a miss the class is loaded with Class.forName and stored for later calls; a failure
        // throws before anything is cached.
        Class<?> ownerClass = classCache.get(className);
        if (ownerClass == null) {
            ownerClass = Class.forName(className);
            classCache.put(className, ownerClass);
        }
        return ownerClass;
    }

}
