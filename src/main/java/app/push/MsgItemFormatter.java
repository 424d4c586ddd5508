package app.push;

import android.text.Html;
import android.text.TextUtils;

import com.torbedor.iReader.message.data.MsgItemData;

import java.util.List;

/**
 * Prepares the shown text of messages: titles and contents may carry HTML markup and entities,
 * which are turned into plain text once, before the rows are bound.
 */
public class MsgItemFormatter {

    public static void initContentFormat(List<MsgItemData> msgs) {
        if (msgs == null) {
            return;
        }
        for (MsgItemData msg : msgs) {
            if (msg == null) {
                continue;
            }
            msg.setTitleFormat(toPlain(msg.getTitle()));
            msg.setContentFormat(toPlain(msg.getContent()));
        }
    }

    private static String toPlain(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return Html.fromHtml(text).toString().trim();
    }
}
