// Part of the operator sign-in SDK's stand-in: the operator's sign-in page address (no such server here).
package cm.pass.sdk.utils;

public class UrlConfig {

    public static String BASE_URL = "http://auth.example/api?";

    public static void setTest(boolean test) {
        BASE_URL = test ? "http://test.auth.example/api?" : "http://auth.example/api?";
    }
}
