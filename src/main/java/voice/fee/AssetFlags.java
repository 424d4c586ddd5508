package voice.fee;

/**
 * 有声 章节或者album 授权信息
 */

public interface AssetFlags {
    /**
     * FeeQueryTask sends status 3 to the order page.
     */
    int ASSET_YES = 1; //有授权
    int ASSET_NO = 3; //没授权
    int FREE_ALBUM = 2; //专辑免费
    int FREE_AUDIO = 4; //章节免费
}
