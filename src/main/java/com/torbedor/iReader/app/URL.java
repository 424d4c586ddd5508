/*
 * Builds the address of every backend endpoint from one base address and adds the common request
 * parameters to addresses before they are requested. The base is read once, when the class is
 * initialised: getServer takes it from the system property, falls back to the loopback default and
 * drops one trailing slash. Every constant below is that base plus a path that starts with "/".
 * appendURLParamNoSign and appendURLParam join the account's and the device's parameters onto an
 * address through join, and appendURLParam then adds an MD5 signature of the finished query.
 * getAppendURLParams returns the same tail for callers that build the address themselves, and
 * replaceUrlParam sets one query parameter.
 */
package com.torbedor.iReader.app;

import com.torbedor.iReader.account.Account;
import com.torbedor.net.UrlTransformer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * 服务器地址。The base address is a setting: the system property {@value #PROPERTY_SERVER}, by
 * default this machine's loopback, where the backend of stubs/ listens.
 */
public class URL {

    /**
     * Read only once, by getServer while the class is initialised, so setting the property later
     * changes none of the addresses below.
     */
    public static final String PROPERTY_SERVER = "ireader.server";
    /**
     * Has no trailing slash, so the paths below, which all start with "/", join it without a
     * doubled separator.
     */
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8780";

    public static final String URL_BASE_PHP = getServer();
    /**
     * These bases all hold the same value, so every endpoint in this class goes to the one
     * configured server.
     */
    public static final String URL_BASE_CPS = URL_BASE_PHP;
    public static final String URL_UC_BASE = URL_BASE_PHP;
    public static final String URL_UC_HTTPS_BASE = URL_BASE_PHP;

    /** 阅读页跳转到在线书城的地址，阅读页退出时使用 */
    public static String URL_NAVI_BOOKBROWSER_2_ONLINE = "";

    /**
     * The account endpoints already carry a query ("?Act=..."), so join adds the common parameters
     * after an "&".
     */
    public static final String URL_ACCOUNT_AUTHCODE_LOGIN = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=authCodeLogin";
    public static final String URL_ACCOUNT_AUTHOPEN_CODE = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=authOpenCode";
    public static final String URL_ACCOUNT_AUTHOPEN_TOKEN = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=authOpenToken";
    public static final String URL_ACCOUNT_AUTH_CODE = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=authCode";
    public static final String URL_ACCOUNT_BINDBYOAUTH = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=bindByOauth";
    public static final String URL_ACCOUNT_K12_BINDPHONE = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=bindPhone";
    public static final String URL_ACCOUNT_K12_CHANGE_PHONE_NEW = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=changePhoneNew";
    public static final String URL_ACCOUNT_K12_CHANGE_PHONE_ORIGIN = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=changePhoneOrigin";
    public static final String URL_ACCOUNT_K12_PCODE_GET = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=getPcode";
    public static final String URL_ACCOUNT_K12_PHONENUM_LOGIN = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=phoneLogin";
    public static final String URL_ACCOUNT_K12_PLATFORM_LOGIN = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=platformLogin";
    public static final String URL_ACCOUNT_K12_QR_LOGIN = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=qrLogin";
    public static final String URL_ACCOUNT_K12_REGIST = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=register";
    public static final String URL_ACCOUNT_K12_UNBIND_OAUTH = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=unbindOauth";
    public static final String URL_ACCOUNT_K12_USER_INFO = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=userInfo";
    public static final String URL_ACCOUNT_LOGINBYOAUTH = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=loginByOauth";
    public static final String URL_ACCOUNT_PASSWORD_REST = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=resetPassword";
    public static final String URL_ACCOUNT_PWD_CHANGE_PWD = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=changePassword";
    public static final String URL_ACCOUNT_PWD_CHANGE_SID = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=changeSid";
    public static final String URL_ACCOUNT_PWD_LOGIN = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=passwordLogin";
    public static final String URL_ACCOUNT_SMS_LOGIN = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=smsLogin";
    public static final String URL_ACCOUNT_TASK_REPORT = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=taskReport";
    public static final String URL_ACCOUNT_USER_INFO = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=accountInfo";
    public static final String URL_ACCOUNT_ZYEID = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=zyeid";
    public static final String URL_AUTO_REGISTER = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=autoRegister";
    /**
     * The app.php endpoints choose their action with "ca=". Those that end in "bid=", "id=" or a
     * similar key expect the caller to append the value before the common parameters are added.
     */
    public static final String URL_K12_ACCOUNT_AUTH = URL_BASE_PHP + "/zybook3/app/app.php?ca=Account.Auth";
    public static final String URL_USER_INFO = URL_BASE_PHP + "/zybook3/app/app.php?ca=User.Info";
    public static final String URL_USER_INFOR = URL_BASE_PHP + "/zybook3/app/app.php?ca=User.Infor";
    public static final String URL_USER_GIFT = URL_BASE_PHP + "/zybook3/app/app.php?ca=User_GiftCenter.Index";
    public static final String URL_AVATAR_FRAME = URL_BASE_PHP + "/zybook3/app/app.php?ca=User.AvatarFrame";
    public static final String URL_AVATAR_FRAME_INDEX = URL_BASE_PHP + "/zybook3/app/app.php?ca=User.AvatarFrameIndex";
    public static final String URL_UNBIND_PAGE = URL_BASE_PHP + "/zybook3/app/app.php?ca=User.Unbind";
    public static final String URL_UPLOAD_EXPERIENCE_READ = URL_BASE_PHP + "/zybook3/app/app.php?ca=Experience.ReadUpload";
    public static final String URL_EXP_UPLOAD = URL_BASE_PHP + "/zybook3/app/app.php?ca=Experience.Upload";
    public static final String URL_EXP_DOWN = URL_BASE_PHP + "/zybook3/app/app.php?ca=Experience.Down";
    public static final String URL_ONLINE_HOMEPAGE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=home";
    public static final String URL_ONLINE_CATEGORY = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=category";
    public static final String URL_ONLINE_RANK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=rank";
    public static final String URL_ONLINE_ACCOUNT = URL_BASE_PHP + "/zybook3/app/app.php?ca=User.Account";
    public static final String URL_ONLINE_SPECIAL_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=special";
    /**
     * Ends in "usr=". When it is passed unchanged to appendURLParam, join adds "&" after it, so
     * usr is sent with an empty value.
     */
    public static final String URL_ONLINE_SHOP_ENTRANCE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Shop.Entrance&usr=";
    public static final String URL_MARKET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Market.Index";
    public static final String URL_HELPER_CENTER = URL_BASE_PHP + "/zybook3/app/app.php?ca=Help.Index";
    public static final String URL_MY_FEEDBACK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Feedback.Index";
    public static final String URL_MY_FINDBOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Feedback.FindBook";
    public static final String URL_SATISFATION = URL_BASE_PHP + "/zybook3/app/app.php?ca=Feedback.Satisfaction";
    /**
     * The static pages have no query, so join starts one with "?".
     */
    public static final String URL_USE_PROTOCOL = URL_BASE_PHP + "/fe3/zybook/other/statement/agreement.html";
    public static final String URL_PRIVACY_AGREEMENT = URL_BASE_PHP + "/fe3/zybook/other/statement/privacyagreement.html";
    public static final String URL_SIGN_JUMP_DEFAULT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Sign.Index";
    public static final String URL_SIGN_DATA = URL_BASE_PHP + "/zybook3/app/app.php?ca=Sign.Data";
    /**
     * Ends in "&", so join appends the common parameters directly, without adding a separator.
     */
    public static final String URL_CALENDAR = URL_BASE_PHP + "/zybook3/app/app.php?ca=Sign.Calendar&";
    /**
     * Holds a %s for String.format. Formatting has to happen before appendURLParam, because the
     * signature is computed over the finished query and would not match a query changed
     * afterwards.
     */
    public static final String URL_TASK_REWARDED = URL_BASE_PHP + "/zybook3/app/app.php?ca=Task.Rewarded&taskId=%s";
    public static final String URL_CHANNEL_NAV = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Nav";
    public static final String URL_SAVE_USER_CHANNEL_NAV = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.SaveNav";
    public static final String URL_GET_SEARCH_KEYS = URL_BASE_PHP + "/zybook3/app/app.php?ca=Search.Keys";
    public static final String URL_SYS_INIT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Sys.Init";
    public static final String URL_CLIENT_PLUGIN = URL_BASE_PHP + "/zybook3/app/app.php?ca=Plugin.List";
    public static final String URL_FONT_LIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=Font.List";
    public static final String URL_UUID_YUNBA = URL_BASE_PHP + "/zybook3/app/app.php?ca=Push.Uuid";
    public static final String URL_NOTIFY_PUSH_CLICK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Push.Click";
    public static final String URL_NOCKET_TOKEN = URL_BASE_PHP + "/zybook3/app/app.php?ca=Push.Token";
    public static final String URL_INIT_MSG_TASK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Msg.Task";
    public static final String URL_GET_MSG_NUM_NEW = URL_BASE_PHP + "/zybook3/app/app.php?ca=Msg.Num";
    /**
     * Has no query, so appending the parameters yields ".../log/agent?" followed by the common
     * parameters.
     */
    public static final String URL_LOG_AGENT = URL_BASE_PHP + "/log/agent";
    public static final String URL_APKREPORT_DOWNLOAD_INFO = URL_BASE_PHP + "/zybook3/app/apkreport.php";
    public static final String URL_BOOK_REPORT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Report";
    public static final String URL_FIND_ERROR = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.FindError";
    public static final String URL_SHARE_BASE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Share.Index";
    public static final String URL_WEIXIN_SHARE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Share.Weixin";
    public static final String URL_SHARE_CLUB_DETAIL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Share.Club&id=";
    public static final String URL_SHARE_NOTE_CHECK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Share.NoteCheck";
    public static final String BARCODE_URL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Search.Barcode";
    public static final String URL_BOOK_DETAIL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Detail&bid=";
    /**
     * Has the same value as URL_BOOK_DETAIL; both lead to the same book detail request.
     */
    public static final String URL_BOOK_ONLINE_DETAIL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Detail&bid=";
    public static final String URL_BOOK_ONLINE_DETAIL0 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Detail&type=0&bid=";
    public static final String URL_BOOK_ONLINE_DETAIL1 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Detail&type=1&bid=";
    public static final String URL_BOOK_ONLINE_DETAIL2 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Detail&type=2&bid=";
    public static final String URL_BOOK_ONLINE_DETAIL3 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Detail&type=3&bid=";
    public static final String URL_BOOK_BBS = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Bbs&bid=";
    public static final String URL_BOOK_REWARD = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Reward&bid=";
    public static final String URL_BOOK_FREETIME = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.FreeTime";
    public static final String URL_MORE_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.More&bid=";
    public static final String URL_MORE_BOOK_FREE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.MoreFree&bid=";
    public static final String URL_RELATION = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Relation";
    public static final String URL_READ_SECRET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.ReadSecret";
    public static final String URL_READ_BOOK = URL_BASE_PHP + "/zybook3/app/readbook.php";
    public static final String URL_BUTTONINFO = URL_BASE_PHP + "/zybook3/app/buttoninfo.php";
    public static final String URL_VERSION = URL_BASE_PHP + "/zybook3/app/bookversion.php";
    /**
     * Ends in "&", like URL_CALENDAR, so the caller's parameters or the common ones follow without
     * another separator.
     */
    public static final String URL_GET_BOOK_INFO = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.Info&";
    public static final String URL_GET_DOWN_ONE_BOOK_INFO = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.DownInfo&bid=";
    public static final String URL_GET_BOOK_CLASSFY_V5400 = URL_BASE_PHP + "/zybook3/app/classify.php";
    public static final String URL_EXIST_ASSET_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.ExistAsset";
    public static final String URL_COVER_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/cover.php?bid=";
    public static final String URL_CPS_BOOK_RECOMEND = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.CpsRecommend";
    public static final String URL_MAGAZINE_BOOK_RECOMEND = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.MagazineRecommend";
    public static final String URL_GET_UPDATE_NOTIFY = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.UpdateNotify";
    public static final String URL_CHANGE_UPDATE_NOTIFY = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.ChangeUpdateNotify";
    public static final String URL_CHAP_FEE = URL_BASE_PHP + "/zybook3/app/fee.php?bid=";
    public static final String URL_PACKORDER = URL_BASE_PHP + "/zybook3/app/app.php?ca=Order.Pack";
    /**
     * Ends in "?", so join adds the parameters with no extra "?" or "&".
     */
    public static final String URL_CHAP_LIST_NEW = URL_BASE_PHP + "/zybook3/app/chaplist.php?";
    public static final String URL_CHAPTER_UPDATE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Chapter.Update";
    public static final String URL_HEADER_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/header.php?bid=";
    public static final String URL_EBK3_KEY_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/ebk3key.php?bid=";
    public static final String URL_EPUB_HEADER_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/epubheader.php?bid=";
    public static final String URL_EPUB_ZIP_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/epubzip.php?bid=";
    public static final String URL_EPUB_PUB_RES_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/epubres.php?";
    public static final String URL_DRM_TOKEN_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/drm.php?Act=token";
    public static final String URL_DRM_CHAP_TOKEN_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/drm.php?Act=chapToken";
    public static final String URL_DRM_PACK_TOKEN_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/drm.php?Act=packToken";
    public static final String URL_DRM_TOKEN_CARTOON_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/drm.php?Act=cartoonToken";
    public static final String URL_DRM_TIMESTAMP = URL_BASE_PHP + "/zybook3/app/drm.php?Act=timestamp";
    public static final String URL_CHAP_ADVERTISE = URL_BASE_PHP + "/zybook3/app/adv.php?";
    public static final String URL_CHAP_PAGE_ADVERTISE = URL_BASE_PHP + "/zybook3/app/pageadv.php";
    public static final String URL_CHAP_GIFT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Chapter.Gift";
    public static final String URL_CHAP_VOTE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Chapter.Vote";
    public static final String URL_GET_CHAP_VOTE_COUNT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Chapter.VoteCount";
    public static final String URL_BOOKSHELF_UPLOAD = URL_BASE_PHP + "/zybook3/app/app.php?ca=Shelf.Upload";
    public static final String URL_BOOKSHELF_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/app.php?ca=Shelf.Download";
    public static final String URL_BOOKSHELF_DOWNLOAD_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Shelf.DownloadBook&bid=";
    public static final String URL_BOOKSHELF_SEND_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Shelf.SendBook";
    public static final String URL_BOOKSHELF_DIGEST_LIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=Shelf.DigestList";
    public static final String URL_BOOKSHELF_DIGEST_READTIME = URL_BASE_PHP + "/zybook3/app/app.php?ca=Shelf.DigestReadTime";
    /**
     * The cloud endpoints are plain paths without a query, so join opens one with "?".
     */
    public static final String URL_BACKUP = URL_BASE_PHP + "/cloud/backup";
    public static final String URL_RESTORE = URL_BASE_PHP + "/cloud/restore";
    public static final String URL_CLOUDBOOKLIST = URL_BASE_PHP + "/cloud/booklist";
    public static final String URL_CLOUDBOOKLIST_ALL = URL_BASE_PHP + "/cloud/booklistall";
    public static final String URL_CLOUDBOOK_DETAIL = URL_BASE_PHP + "/cloud/bookdetail";
    public static final String URL_CLOUD_DEL = URL_BASE_PHP + "/cloud/del";
    public static final String URL_CLOUD_DELBOOK = URL_BASE_PHP + "/cloud/delbook";
    public static final String URL_CLOUD_DELRESERVE = URL_BASE_PHP + "/cloud/delreserve";
    public static final String URL_CLOUD_RESERVE = URL_BASE_PHP + "/cloud/reserve";
    public static final String URL_CLOUD_NOTEBOOK = URL_BASE_PHP + "/cloud/notebook";
    public static final String URL_CLOUD_MY_NOTEBOOK = URL_BASE_PHP + "/cloud/mynotebook";
    public static final String URL_CLOUD_NOTEBOOK_DEL = URL_BASE_PHP + "/cloud/notebookdel";
    public static final String URL_IDEA_LIST_PARAGRAPH_V720 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.ParagraphList";
    public static final String URL_IDEA_LIST_PERCENT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.PercentList";
    public static final String URL_IDEA_NUM_PARAGRAPH = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.ParagraphNum";
    public static final String URL_IDEA_NUM_PERCENT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.PercentNum";
    /**
     * The placeholders take bid, cid and unique, in that order, through String.format.
     */
    public static final String URL_IDEA_NOTE_LIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.NoteList&bid=%s&cid=%s&unique=%s";
    /**
     * The placeholders take id, cycleId, bid and unique, in that order.
     */
    public static final String URL_IDEA_OTHER_DETAIL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.OtherDetail&id=%s&cycleId=%s&bid=%s&unique=%s";
    public static final String URL_IDEA_OWNER_DETAIL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.OwnerDetail&bid=%s&unique=%s";
    public static final String URL_PRAISE_IDEA = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.Praise";
    public static final String URL_WONDERFUL_NOTES = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.Wonderful";
    public static final String URL_CIRCLE_RECENT_COUNT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Circle.RecentCount";
    public static final String URL_COMMENT_LIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.List";
    public static final String URL_COMMENT_DETAIL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.Detail";
    public static final String URL_COMMENT_DETAIL_REPLY = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.DetailReply";
    public static final String URL_COMMENT_DO_DETELE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.Delete";
    public static final String URL_COMMENT_DO_LIKE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.Like";
    public static final String URL_COMMENT_SUBMIT_REPLY = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.SubmitReply";
    public static final String URL_EDITOR_EMOT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Editor.Emot";
    public static final String URL_EDITOR_EMOT_ASSET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Editor.EmotAsset&ids=";
    public static final String URL_EDITOR_EMOT_ORDER = URL_BASE_PHP + "/zybook3/app/app.php?ca=Editor.EmotOrder&packId=";
    public static final String URL_EDITOR_IMG_UPLOAD = URL_BASE_PHP + "/zybook3/app/app.php?ca=Editor.ImgUpload&circleId=";
    public static final String URL_EDITOR_REPLY = URL_BASE_PHP + "/zybook3/app/app.php?ca=Editor.Reply";
    public static final String URL_BOOKLIST_CHANNEL = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.Channel";
    public static final String URL_BOOKLIST_CHANNEL_MORE = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.ChannelMore";
    public static final String URL_BOOKLIST_TAG_MORE = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.TagMore";
    public static final String URL_BOOKLIST_SEARCH_TAG = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.SearchTag";
    public static final String URL_BOOKLIST_MY_LIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.My";
    public static final String URL_BOOKLIST_COLLECT_LIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.CollectList";
    public static final String URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.Collect";
    public static final String URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.Uncollect";
    public static final String URL_BOOKLIST_DELETE_COLLECT = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.DeleteCollect";
    public static final String URL_BOOKLIST_DELETE_MY = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.DeleteMy";
    public static final String URL_BOOKLIST_DELETE_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.DeleteBook";
    public static final String URL_BOOKLIST_DETAIL_PHP = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.Detail";
    public static final String URL_BOOKLIST_DO_LIKE = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.Like";
    public static final String URL_BOOKLIST_UPDATE_INFO = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.UpdateInfo";
    public static final String URL_BOOKLIST_REPLENISH_MORE = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.ReplenishMore";
    public static final String URL_BOOKLIST_REPLENISH2_MORE = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.Replenish2More";
    public static final String URL_BOOKLIST_REPLENISH2_DOLIKE = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.Replenish2Like";
    public static final String URL_BOOKLIST_REPLENISH2_DETELE = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.Replenish2Delete";
    public static final String URL_BOOKLIST_ISBN_BOOK0 = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.IsbnBook&type=0&id=";
    public static final String URL_BOOKLIST_ISBN_BOOK1 = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.IsbnBook&type=1&id=";
    public static final String URL_BOOKLIST_ISBN_BOOK2 = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.IsbnBook&type=2&id=";
    public static final String URL_BOOKLIST_SHARE = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.Share&bid=";
    public static final String URL_BOOKLIST_MANY_BOOK_SHARE = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.ShareMany&bid=";
    public static final String URL_CREATE_SUPPOSITIONAL_BOOKLIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=BookList.CreateSuppositional";
    public static final String URL_CARTOON_ASSET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.Asset&";
    public static final String URL_CARTOON_BATCH = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.Batch";
    public static final String URL_CARTOON_CHAPLIST_UPDATE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.ChapListUpdate";
    public static final String URL_CARTOON_DANMU = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.Danmu";
    public static final String URL_CARTOON_DANMU_COUNT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.DanmuCount";
    public static final String URL_CARTOON_DANMU_PUBLISH = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.DanmuPublish";
    public static final String URL_CARTOON_ORDER_CREATEBATCH = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.OrderCreateBatch";
    public static final String URL_VOICE_ALBUM_INFO = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.AlbumInfo";
    public static final String URL_VOICE_ASSET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.Asset";
    public static final String URL_VOICE_ASSET_LIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.AssetList";
    public static final String URL_VOICE_BATCH_FEE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.BatchFee";
    public static final String URL_VOICE_CHAPTER_LIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.ChapterList";
    public static final String URL_VOICE_COVER = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.Cover&id=";
    public static final String URL_VOICE_READ_EBK3 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.ReadEbk3";

    /**
     * Returns the base address: the property when it is set and non-empty, otherwise
     * DEFAULT_SERVER. This runs once, from the initialiser of URL_BASE_PHP.
     */
    private static String getServer() {
        String server = System.getProperty(PROPERTY_SERVER);
        if (server == null || server.length() == 0) {
            server = DEFAULT_SERVER;
        }
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    /** 软件升级检查 */
    public static String getUpdateURl() {
        // Built on every call, but from URL_BASE_PHP, which was fixed at class initialisation.
        return URL_BASE_PHP + "/zybook3/app/app.php?ca=Version.Check";
    }

    /** The common request parameters: the account's, then the device's. */
    private static String getCommonParams() {
        // A null account parameter is skipped, and the result then holds only the device's
        // parameters.
        String account = Account.getInstance().getUrlParam();
        StringBuilder params = new StringBuilder();
        if (account != null) {
            params.append(account);
        }
        params.append('&').append(Device.getUrlParam());
        // Merges a doubled separator into one, for example when the account part ends in "&".
        // Example: "a=1&" followed by "&" and "d=2" gives "a=1&&d=2", which becomes "a=1&d=2".
        String result = params.toString().replace("&&", "&");
        // With a null or empty account part, the string starts with "&dev..." and this strips the
        // leading "&". The result therefore never starts with "&", which lets join place it
        // directly after "?" or "&".
        return result.startsWith("&") ? result.substring(1) : result;
    }

    /**
     * Appends params to url with the right separator. Example: "h/p" gives "h/p?x", "h/p?a=1&"
     * gives "h/p?a=1&x", and "h/p?a=1" gives "h/p?a=1&x". url must not be null.
     */
    private static String join(String url, String params) {
        if (url.indexOf('?') < 0) {
            return url + "?" + params;
        }
        if (url.endsWith("?") || url.endsWith("&")) {
            return url + params;
        }
        return url + "&" + params;
    }

    /**
     * Returns the MD5 of everything after the first "?" in url, encoded as UTF-8 and written as 32
     * lowercase hex digits. If url has no "?", the hash is taken over an empty query.
     */
    private static String sign(String url) {
        int index = url.indexOf('?');
        String query = index < 0 ? "" : url.substring(index + 1);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(query.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Masking turns the signed byte into 0 to 255, and "%02x" pads it, so each byte
                // always yields exactly two hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Appends the common parameters. */
    public static String appendURLParamNoSign(String url) {
        // Null addresses and addresses that do not start with "http" (for example a local file
        // path) come back unchanged. "https" addresses also match this prefix and get the
        // parameters.
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        // Each call reads the account and device parameters afresh, so a login or logout shows up
        // in the next address built.
        return join(url, getCommonParams());
    }

    /** Appends the common parameters and a signature of the whole query. */
    public static String appendURLParam(String url) {
        // Checked here too because the sign step below would otherwise run on a null or non-http
        // address.
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        String withParams = appendURLParamNoSign(url);
        // The signature covers the whole query, including the common parameters but not zysign
        // itself. Nothing may be appended after this point, or the server's hash over the query
        // would no longer match. The "&" is always correct here because withParams is certain to
        // contain a query.
        return withParams + "&zysign=" + sign(withParams);
    }

    /**
     * The parameters that {@link #appendURLParam} would add to url, starting with "&", for callers
     * that append them themselves.
     */
    public static String getAppendURLParams(String url, boolean withSign) {
        // Unlike appendURLParam, this does not check for null or for an "http" prefix; the result
        // always starts with "&".
        String params = "&" + getCommonParams();
        if (withSign) {
            // Signs the same string that appendURLParam would build, namely join of url and the
            // parameters. The signature matches only if the caller's final address carries exactly
            // that query. url must not be null when withSign is true, because join calls
            // url.indexOf.
            params += "&zysign=" + sign(join(url, params.substring(1)));
        }
        return params;
    }

    /** Sets key to value in url's query, adding the parameter when it is missing. */
    public static String replaceUrlParam(String url, String key, String value) {
        // With a null url or key, the address is returned unchanged.
        if (url == null || key == null) {
            return url;
        }
        String encoded;
        try {
            // A null value is sent as an empty value. The value is URL-encoded, so "x y" becomes
            // "x+y".
            encoded = URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present on the platform; if encoding fails anyway, the raw value is
            // used.
            encoded = value;
        }
        int index = url.indexOf('?');
        if (index >= 0) {
            // Rebuilds the query pair by pair. Empty pairs, such as those left by "&&", are
            // dropped from the rebuilt query.
            String[] pairs = url.substring(index + 1).split("&");
            StringBuilder sb = new StringBuilder(url.substring(0, index + 1));
            boolean found = false;
            for (String pair : pairs) {
                if (pair.length() == 0) {
                    continue;
                }
                // Puts an "&" before every pair except the one that comes straight after "?".
                if (sb.charAt(sb.length() - 1) != '?') {
                    sb.append('&');
                }
                // A pair matches when it is the bare key or starts with "key=", so "keyx=1" is
                // left alone. Every matching pair is replaced. Example: "p?a=1&b=2" with key b and
                // value "x y" gives "p?a=1&b=x+y".
                if (pair.equals(key) || pair.startsWith(key + "=")) {
                    sb.append(key).append('=').append(encoded);
                    found = true;
                } else {
                    sb.append(pair);
                }
            }
            // If no pair matched, the rebuilt query is discarded and the original url goes to the
            // append below, keeping any empty pairs it had.
            if (found) {
                return sb.toString();
            }
        }
        // When there is no query or the key is missing, the pair is added through join. Example:
        // "p" with key a and value 1 gives "p?a=1".
        return join(url, key + "=" + encoded);
    }

    /** The address as it is requested, e.g. switched to https for the hosts that need it. */
    public static String toConversion(String url) {
        // Every address passes through UrlTransformer.transformUrl before it is requested.
        return UrlTransformer.transformUrl(url);
    }
}
