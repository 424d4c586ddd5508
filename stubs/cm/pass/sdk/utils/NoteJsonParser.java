// Part of the operator sign-in SDK's stand-in: signing out succeeds, as no sign-in is ever saved.
package cm.pass.sdk.utils;

import android.content.Context;

public class NoteJsonParser {

    private static final NoteJsonParser INSTANCE = new NoteJsonParser();

    public static NoteJsonParser getInstance() {
        return INSTANCE;
    }

    public boolean logout(Context context) {
        return true;
    }
}
