package voice.fee;

import com.torbedor.iReader.voice.entity.ClubFeeBean;

import action.ActionCallback;

/**
 * A fee request's callback that sees the server's answer first: processResult returns true
 * when it took care of the answer itself (e.g. a preview is played instead), and then no
 * cached order or order page follows.
 */
public abstract class FeeCallback extends ActionCallback<ChapterAsset> {

    public abstract boolean processResult(ClubFeeBean result);
}
