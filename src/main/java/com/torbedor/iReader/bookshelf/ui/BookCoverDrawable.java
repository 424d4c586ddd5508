/*
 * Renders one bookshelf cover onto a canvas. It draws either a loaded cover bitmap with a radial
 * darkening highlight, or a default cover with a type label and the wrapped book title. Overlays
 * follow: a local-book tag, a download progress ring, top-left badges, a voice icon or animation,
 * and outer shadow strips for folder books. initBound must run before drawing, because it fixes
 * the bounds, the centre used by the ring and the voice icon rectangle. Text and progress paints
 * are built once on first use from the folder flag, so setmIsFolderBook should be called before
 * the first draw. getCoverBitmap replays most of the same steps into an offscreen bitmap.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.DownloadState;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

import ui.voice.WaveDrawable;

public class BookCoverDrawable extends BitmapDrawable {

    /**
     * These pixel sizes are computed once, when the class loads, from the application instance's
     * display metrics. That instance must exist before this class is first touched. Later changes
     * to the metrics do not update them.
     */
    public static final int BOOK_TYPE_LINE_HEIGHT = Util.dipToPixel(IreaderApplication.getInstance(), 0.7f);// 书籍类型下划线高度
    public static final int BOOK_TYPE_LINE_SPACING = Util.dipToPixel(IreaderApplication.getInstance(), 2);// 书籍类型下划线 文字的距离
    public static final int OFFSET_PADDING1 = Util.dipToPixel(IreaderApplication.getInstance(), 6);// 书籍类型 图标向上偏移的距离
    public static final int OFFSET_PADDING2 = Util.dipToPixel(IreaderApplication.getInstance(), 10);
    public static final int NAME_LEFT = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
    public static final int NAME_TOP = Util.dipToPixel2(IreaderApplication.getInstance(), 24);
    public static final int NAME_FONT_SIZE = Util.sp2px(IreaderApplication.getInstance(), 13);
    public static final int TYPE_FONT_SIZE = Util.sp2px(IreaderApplication.getInstance(), 11);// 书籍类型字体大小
    public static final int DOWN_LINE_FLODER_WIDTH = Util.dipToPixel2(IreaderApplication.getInstance(), 1);
    public static final int DOWN_LINE_WIDTH = Util.dipToPixel2(IreaderApplication.getInstance(), 2);
    public static final int RADIUS = Util.dipToPixel2(IreaderApplication.getInstance(), 17);
    public static final int PADDING_ALL = Util.dipToPixel2(IreaderApplication.getInstance(), 1);
    public static final int OFFSET_TOP = Util.dipToPixel2(IreaderApplication.getInstance(), 5);
    public static final int MAGAZINE_TEXT_SIZE = Util.dipToPixel2(IreaderApplication.getInstance(), 12);// 杂志名字字体大小
    public static final int MAGAZINE_TEXT_BOTTOM = Util.dipToPixel2(IreaderApplication.getInstance(), 10);// 杂志距离底部的距离
    public static final int MAGAZINE_TEXT_PADDING = Util.dipToPixel2(IreaderApplication.getInstance(), 6);

    private static final int ICON_TOP_OFFSET = Util.dipToPixel2(IreaderApplication.getInstance(), 5);// 图标顶头偏移量
    public static final int COVER_TOP = Util.dipToPixel2(IreaderApplication.getInstance(), 4);// 封面图标距离顶部的距离
    public static final int VOICE_ICON_WIDTH = Util.dipToPixel2(IreaderApplication.getInstance(), 20);
    public static final int VOICE_ICON_MARGIN = Util.dipToPixel2(IreaderApplication.getInstance(), 3);
    public static final int BOOK_TYPE_LINE_WIDTH = Util.dipToPixel2(IreaderApplication.getInstance(), 4);
    public int COVER_BITMAP_WIDTH = 90;
    public int COVER_BITMAP_HEIGHT = 120;
    private Rect progressRect = new Rect();
    private RectF progressRectF = new RectF();
    private int nameMaxWidth;
    private Bitmap defaultCover;
    private Bitmap serialBitmap;
    private Bitmap recommendBitmap; // 推荐图标
    private Bitmap limitFreeBitmap; // 限免图标
    private Bitmap priceRemindBitmap;// 降价提醒图标
    private Bitmap voiceBitmap;
    private TextPaint namePaint;
    private TextPaint typePaint;
    private ColorFilter colorFilter;
    private Paint progressPaint;// 进度条
    private Paint ringPaint;// 外层圆圈
    private Paint fillPaint;
    private Paint voicePaint;
    private Paint coverPaint;
    private Paint gradientPaint;
    private boolean isLimitFree;// 本书的限免
    private boolean isPriceRemind;// 降价提醒
    private boolean isOnline;
    private int bookType;
    private int bookEditType;
    private int nameLeft;
    private int nameTop;
    private int nameTextSize;
    private int pauseWidth;
    private int ringStrokeWidth;
    private int ringRadius;
    private int pauseOffset;
    public String mBookName;
    private String coverTypeText;
    private String bookCoverPath;
    private String bookPath;
    private GradientDrawable progressDrawable;
    /**
     * drawVoiceTriangle shows the local-book tag only when this status is something other than
     * Normal.
     */
    private BookImageView.ImageStatus imageStatus = BookImageView.ImageStatus.Normal;
    private RectF voiceIconRectF;
    private Rect voiceIconRect;
    private Rect coverRect;
    private Rect shaderRect = new Rect();
    private Path spareClipPath;
    private Paint sparePaint;
    private TextPaint spareTextPaint;
    private Rect spareRect1;
    private Rect spareRect2;
    private Rect spareRect3;
    private int spareInt;
    /**
     * Set to 0.6 for folder books and 1 otherwise by setmIsFolderBook. It scales the voice icon
     * rectangle in initBound and the WaveDrawable, so it must be set before initBound.
     */
    private float scale = 1;
    public int mResourceType;
    public int mResourceId;
    public String mResourceName;
    private int centerX;
    private int centerY;
    private boolean isLocalBook;
    private boolean isFolderBook;
    private boolean isShelfRecommend;
    private BitmapDrawable coverDrawable;
    /**
     * mStatus selects the progress shape (0 and 4 draw nothing). mPercent is the ring fraction.
     * drawDownloadProgress writes a clamped mPercent back into this shared object.
     */
    public DownloadState mbookStatus;

    private boolean isPlayingVoice;
    private int voiceStrokeWidth;
    private WaveDrawable voiceAnimDrawable;

    private Context context;
    public int mRectDstLeft = 0;
    public int mRectDstTop = 0;
    // 是否按下状态
    private boolean isPress;

    // 内边距阴影
    private Bitmap shaderLeftBitmap;
    private Bitmap shaderRightBitmap;
    private Bitmap shaderTopBitmap;
    private Bitmap shaderBottomBitmap;

    public static final int BOOK_SHADER_LR = Util.dipToPixel2(APP.getAppContext(), 2);// 书籍内阴影宽度

    public static final int BOOK_SHADER_TB = Util.dipToPixel2(APP.getAppContext(), 4);// 书籍内阴影高度

    public static final int BOOK_DOWNLOAD_PAUSE_OFFSET = Util.dipToPixel2(IreaderApplication.getInstance(), 3);
    public static final int BOOK_DOWNLOAD_PAUSE_WIDTH = Util.dipToPixel2(IreaderApplication.getInstance(), 11);
    private LocalBookTagDrawable triangleDrawable;
    private float gradientCenterY;
    private float gradientCenterX;
    private float gradientRadius;
    private int gradientStartColor;
    private int gradientEndColor;

    private RadialGradient radialGradient;

    /**
     * 设置是否按下状态
     * @param isPress
     */
    public void setIsPress(boolean isPress) {
        this.isPress = isPress;
    }

    /**
     * Leaves every book field at its default. With no defaultCover, the intrinsic and minimum
     * sizes report 0 and no background bitmap is drawn.
     */
    public BookCoverDrawable(Context context) {
        this.context = context;
        initPaints(context);
    }

    /**
     * 初始化 封面
     * @param context
     * @param bookname  书籍名字
     * @param bookPath
     * @param defaultCover 默认的封面
     * @param status
     * @param createCoverByGdi
     * @param isOnline
     * @param bookEditType
     * @param bookType
     */
    public BookCoverDrawable(Context context, String bookname, String bookPath, Bitmap defaultCover, DownloadState status, boolean createCoverByGdi,
                             boolean isOnline, byte bookEditType, int bookType, int resourceType, int resourceId, String resourceName, boolean isLocalBook) {
        this.context = context;
        this.mbookStatus = status;
        this.isOnline = isOnline;
        this.mBookName = bookname;
        this.bookPath = bookPath;
        this.bookEditType = bookEditType;
        this.bookType = bookType;
        this.defaultCover = defaultCover;
        this.mResourceType = resourceType;
        this.mResourceId = resourceId;
        this.mResourceName = resourceName;
        this.isLocalBook = isLocalBook;
        // Only the cover paint and gradient colours are set up here. The name, type, progress,
        // ring and fill paints are created lazily on first draw, using whatever isFolderBook is at
        // that moment.
        initPaints(context);

    }

    /**
     * 设置 是否是推荐 书籍
     * @param isRecommend
     */
    public void setmIsShelfRecommend(boolean isRecommend) {
        this.isShelfRecommend = isRecommend;
    }

    /**
     * Delegates with resourceType and resourceId 0 and an empty resourceName. The third argument
     * lands in bookPath, which drawTypeLabel passes on when building the type text.
     */
    public BookCoverDrawable(Context context, String bookname, String serialnumber, Bitmap defaultCover, DownloadState status,
                             boolean createCoverByGdi, boolean isOnline, byte bookEditType, int bookType, boolean isLocalBook) {
        this(context, bookname, serialnumber, defaultCover, status, createCoverByGdi, isOnline, bookEditType, bookType, 0, 0, "", isLocalBook);
    }

    /**
     * 设置图片状态
     * @param imageStatus
     */
    public void setmImageStatus(BookImageView.ImageStatus imageStatus) {
        this.imageStatus = imageStatus;
    }

    // 设置封面路径
    public void setBookCoverPath(String coverPath) {
        this.bookCoverPath = coverPath;
    }

    /**
     * A recycled or rejected bitmap leaves coverDrawable null. draw then falls back to the default
     * cover, the type label and the title text, because drawName only runs while coverDrawable is
     * null.
     */
    public void setCover(Bitmap bmp) {
        this.coverDrawable = null;
        if (!BitmapUtil.isRecycle(bmp))
            this.coverDrawable = new BitmapDrawable(bmp);
    }

    /**
     * init paint
     * @param ctx
     */
    private void initPaints(Context ctx) {

        // Dithering and bitmap filtering smooth the default cover when it is scaled to the bounds.
        // setColorFilter later attaches the filter to this paint.
        this.coverPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        gradientPaint = new Paint();
        gradientStartColor = 0x00000000;
        gradientEndColor = 0x1e000000;
        // Starting at 1 means a cover set without any fade animation draws fully opaque, and the
        // default cover is skipped underneath it.
        interpolatedTime = 1;
    }

    /**
     * Must precede drawing. centerX and centerY place the progress ring, and for book types 26 and
     * 27 voiceIconRect places the voice icon and the WaveDrawable.
     */
    public void initBound(int pleft, int ptop, int pright, int pbottom) {
        this.setBounds(pleft, ptop, pright, pbottom);

        this.centerX = this.getBounds().centerX();
        this.centerY = this.getBounds().centerY();
        this.coverRect = new Rect(pleft, ptop, pright, pbottom);
        if (this.bookType == 26 || this.bookType == 27) {
            // The voice icon is a square of VOICE_ICON_WIDTH*scale px in the bottom-left corner,
            // nudged right and up by the scaled margin. With scale 0.6 both the side and the
            // margin shrink to 60%.
            this.voiceIconRect = new Rect(pleft, (int) (pbottom - VOICE_ICON_WIDTH * scale), (int) (pleft + VOICE_ICON_WIDTH * scale), pbottom);
            voiceIconRect.offset((int) (VOICE_ICON_MARGIN * scale), (int) (-VOICE_ICON_MARGIN * scale));
            this.voiceIconRectF = new RectF(this.voiceIconRect);
            this.voiceStrokeWidth = (int) (Util.dipToPixel2(IreaderApplication.getInstance(), 2) * scale);
            voicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            voicePaint.setColor(Color.BLACK);
            voicePaint.setDither(true);
        }
    }

    /**
     * 书籍添加名字
     */
    private void initNameText() {
        // Runs its body only once, because namePaint is cached. The size, position and wrap width
        // chosen here ignore later changes to isFolderBook or to the bounds.
        if (namePaint == null) {
            if (isFolderBook) {
                nameTextSize = NAME_FONT_SIZE >> 1;
                nameLeft = NAME_LEFT >> 1;
                nameTop= NAME_TOP >> 1;
                // Wrap width comes from the right edge, not the width. For example, right 90 and
                // nameLeft 15 give 90 - 15*5/3 = 90 - 25 = 65 px per line.
                nameMaxWidth = this.getBounds().right - nameLeft * 5 / 3;
            } else {
                nameTextSize = NAME_FONT_SIZE;
                nameLeft = NAME_LEFT;
                nameTop= NAME_TOP;
                nameMaxWidth = this.getBounds().right - nameLeft * 5 / 3;
            }
            namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            namePaint.setTextSize(nameTextSize);
            namePaint.setColor(context.getResources().getColor(R.color.color_book_name_color));
        }
    }

    /**
     * 书籍类型
     */
    private void initTypeText() {
        // Folder books halve both the font size and the underline stroke width. The stroke width
        // matters because drawTypeLabel draws its side lines with this same paint.
        if (typePaint == null) {
            typePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            if (this.isFolderBook) {
                typePaint.setTextSize(TYPE_FONT_SIZE >> 1);
                typePaint.setStrokeWidth(BOOK_TYPE_LINE_HEIGHT >> 1);
            } else {
                typePaint.setTextSize(TYPE_FONT_SIZE);
                typePaint.setStrokeWidth(BOOK_TYPE_LINE_HEIGHT);
            }
            // Centre alignment makes the x passed to drawText the middle of the label rather than
            // its left edge.
            typePaint.setTextAlign(Paint.Align.CENTER);
            typePaint.setColor(context.getResources().getColor(R.color.color_book_type_color));
        }
    }

    // 进度条
    private void initProgressPaints() {
        // Computes the ring radius, stroke and pause-glyph sizes once. Folder books get roughly
        // 40–45% of the normal sizes, and the ring stroke uses the thinner folder width.
        if (progressPaint == null) {
            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            if (isFolderBook) {
                ringStrokeWidth = DOWN_LINE_FLODER_WIDTH;
                pauseOffset = (int) (BOOK_DOWNLOAD_PAUSE_OFFSET * 0.45f);
                pauseWidth = (int) (BOOK_DOWNLOAD_PAUSE_WIDTH * 0.4f);
                ringRadius = (int) (RADIUS * 0.4f);
            } else {
                ringStrokeWidth = DOWN_LINE_WIDTH;
                pauseOffset = BOOK_DOWNLOAD_PAUSE_OFFSET;
                pauseWidth = BOOK_DOWNLOAD_PAUSE_WIDTH;
                ringRadius = RADIUS;
            }
        }
    }

    // 进度条外层圆圈
    private void initRingPaint() {
        if (ringPaint == null) {
            ringPaint = new Paint();
            ringPaint.setAntiAlias(true);
            // Reads ringStrokeWidth, so initProgressPaints must run first. drawDownloadProgress
            // keeps that order and also resets the stroke before each use.
            ringPaint.setStrokeWidth(ringStrokeWidth);
            ringPaint.setStyle(Paint.Style.STROKE);
        }
    }

    // 填充画笔
    private void initFillPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * 画  封面
     */
    @Override
    public void draw(Canvas canvas) {
        // Order sets stacking: the cover and title sit at the bottom, the badges and voice icon
        // above them, and the folder shadow strips last.
        drawCover(canvas);
        drawName(canvas);
        drawVoiceTriangle(canvas);
        drawDownloadProgress(canvas);
        drawSerialIcon(canvas);
        drawVoiceIcon(canvas);
        drawRecommendIcon(canvas);
        drawLimitFreeIcon(canvas);
        drawPriceRemindIcon(canvas);
        drawInnerShader(canvas);
    }

    /**
     * 画  本地 三角形 标志
     * @param canvas
     */
    private void drawVoiceTriangle(Canvas canvas) {
        // Type 29 never gets the tag even when it is local. The tag is also hidden whenever
        // imageStatus is Normal.
        if (isLocalBook && imageStatus != BookImageView.ImageStatus.Normal && bookType != 29) {
            if (triangleDrawable == null) {
                triangleDrawable = new LocalBookTagDrawable();
            }
            canvas.save();
            if (isFolderBook) {
                triangleDrawable.setPara(isFolderBook, LocalBookTagDrawable.TRIANGLE_H * 3 / 4, LocalBookTagDrawable.MARGIN_B * 3 / 4);
                // Low-density screens (density ≤ 1.5) give the tag a wider share of the cover. The
                // canvas is then shifted so the tag ends at the right edge. For example, a
                // non-folder width of 90 gives a 54 px tag translated 36 px right.
                if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                    triangleDrawable.setBounds(0, 0, this.getBounds().width() * 8 / 9, LocalBookTagDrawable.HEIGHT * 3 / 4);
                    canvas.translate(this.getBounds().width() / 9, this.getBounds().height() - LocalBookTagDrawable.HEIGHT * 3 / 4);
                } else {
                    triangleDrawable.setBounds(0, 0, this.getBounds().width() * 2 / 3, LocalBookTagDrawable.HEIGHT * 3 / 4);
                    canvas.translate(this.getBounds().width() / 3, this.getBounds().height() - LocalBookTagDrawable.HEIGHT * 3 / 4);
                }
            } else {
                triangleDrawable.setPara(isFolderBook, LocalBookTagDrawable.TRIANGLE_H, LocalBookTagDrawable.MARGIN_B);
                if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                    triangleDrawable.setBounds(0, 0, this.getBounds().width() * 3 / 5, LocalBookTagDrawable.HEIGHT);
                    canvas.translate(this.getBounds().width() * 2 / 5, this.getBounds().height() - LocalBookTagDrawable.HEIGHT);
                } else {
                    triangleDrawable.setBounds(0, 0, this.getBounds().width() / 2, LocalBookTagDrawable.HEIGHT);
                    canvas.translate(this.getBounds().width() / 2, this.getBounds().height() - LocalBookTagDrawable.HEIGHT);
                }
            }
            triangleDrawable.draw(canvas);
            // save/restore undoes the translate, so later overlays draw in untranslated
            // coordinates.
            canvas.restore();
        }
    }

    /**
     * 书籍阴影
     * @param canvas
     */
    private void drawInnerShader(Canvas canvas) {
        // Only folder books get the four shadow strips. They are drawn just outside the bounds,
        // not inside them.
        if (isFolderBook) {
            loadShaderBitmaps();
            // The left and right strips are BOOK_SHADER_LR wide and reach BOOK_SHADER_TB above and
            // below the cover. The top and bottom strips span only the cover width and are
            // BOOK_SHADER_LR tall.
            shaderRect.set(this.getBounds().left - BOOK_SHADER_LR, this.getBounds().top - BOOK_SHADER_TB, this.getBounds().left, this.getBounds().bottom + BOOK_SHADER_TB);
            canvas.drawBitmap(shaderLeftBitmap, null, shaderRect, null);
            shaderRect.set(this.getBounds().right, this.getBounds().top - BOOK_SHADER_TB, this.getBounds().right + BOOK_SHADER_LR, this.getBounds().bottom + BOOK_SHADER_TB);
            canvas.drawBitmap(shaderRightBitmap, null, shaderRect, null);
            shaderRect.set(this.getBounds().left, this.getBounds().top - BOOK_SHADER_LR, this.getBounds().right, this.getBounds().top);
            canvas.drawBitmap(shaderTopBitmap, null, shaderRect, null);
            shaderRect.set(this.getBounds().left, this.getBounds().bottom, this.getBounds().right, this.getBounds().bottom + BOOK_SHADER_LR);
            canvas.drawBitmap(shaderBottomBitmap, null, shaderRect, null);
        }
    }

    /**
     * Each strip bitmap is fetched once through VolleyLoader and kept in its field. A null result
     * is retried on the next call.
     */
    private void loadShaderBitmaps() {
        if (shaderLeftBitmap == null) {
            shaderLeftBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_left);
        }
        if (shaderRightBitmap == null) {
            shaderRightBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_right);
        }
        if (shaderTopBitmap == null) {
            shaderTopBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_top);
        }
        if (shaderBottomBitmap == null) {
            shaderBottomBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_bottom);
        }
    }

    // 有声读物右下角图标
    private void drawVoiceIcon(Canvas canvas) {
        if (this.bookType == 26 || bookType == 27) {
            // While a voice is playing and its WaveDrawable exists, the animation replaces the
            // static icon. The canvas is translated to the icon's top-left corner for the
            // drawable's draw.
            if (isPlayingVoice && voiceAnimDrawable != null) {
                canvas.save();
                canvas.translate(voiceIconRect.left, voiceIconRect.top);
                voiceAnimDrawable.draw(canvas);
                canvas.restore();
            } else {
                if (voiceBitmap == null) {
                    voiceBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_voice);
                }
                if (voiceBitmap != null) {
                    canvas.drawBitmap(voiceBitmap, null, voiceIconRect, null);
                }
            }
        }

    }

    // 画书籍封面
    private void drawCover(Canvas canvas) {

        Bitmap coverBitmap = coverDrawable == null ? null : coverDrawable.getBitmap();

        // The default cover and type label are painted when no usable cover bitmap exists. They
        // are also painted while the fade is incomplete, so a half-transparent cover blends over
        // them.
        if (BitmapUtil.isRecycle(coverBitmap) || interpolatedTime < 1) {

            // 画背景
            if (defaultCover != null && coverPaint != null) {
                canvas.drawBitmap(defaultCover, null,  this.getBounds(), coverPaint);
            }

            // 画类型
            drawTypeLabel(canvas);

        }


        // 画封面
        if (!BitmapUtil.isRecycle(coverBitmap) && coverDrawable != null) {
            coverDrawable.setColorFilter(colorFilter);
            coverDrawable.setBounds(this.getBounds());
            // Clamping writes back into the field, so an overshooting animation value stays at 1
            // for later draws too.
            if (interpolatedTime > 1) {
                interpolatedTime = 1;
            }
            // The fade progress becomes the cover alpha. For example, 0.5 gives (int)127.5 = 127,
            // and 1 gives 255.
            coverDrawable.setAlpha((int) (interpolatedTime * 255));
            // Any Throwable from drawing the cover or the highlight is caught here, so the
            // remaining overlays in draw still run.
            try {
                coverDrawable.draw(canvas);
                drawGradientHighlight(canvas);// +渐变
            } catch (Throwable e) {
            }
        }
    }
    /**
     * Fade progress from 0 to 1, written by outside code. Values below 1 keep the default cover
     * visible, and values above 1 are clamped during drawCover.
     */
    public float interpolatedTime;

    /**
     * 画本书名字
     * @param canvas
     */
    private void drawName(Canvas canvas) {
        // The title is only painted over the default cover. It is skipped when a cover drawable
        // exists or when the name is null or empty.
        if (coverDrawable != null || TextUtils.isEmpty(mBookName)) {
            return;
        }

        initNameText();

        // A copy is used so the ellipsis dots written on the last line never alter mBookName.
        StringBuilder name = new StringBuilder(mBookName);
        int len = name.length();
        int start = 0, end = start, lastSpace = -1;
        float w = 0.0f;
        float[] widths = new float[len];

        // Per-character widths let the loop add up the line length one character at a time,
        // without measuring substrings.
        this.namePaint.getTextWidths(mBookName, widths);

        Paint.FontMetricsInt m = this.namePaint.getFontMetricsInt();
        int h = m.bottom - m.top;
        int x = this.nameLeft; // 文字左边距
        // y is a baseline. Each wrapped line moves it down by h, the full font height from top to
        // bottom.
        int y = this.nameTop + this.getBounds().top;
        // Despite its name, this is the lowest baseline allowed. For example, with top 0, bottom
        // 160, nameTop 24 and h 18, it is 160 - 24 - 18 = 118, so lines start at 24, 42, 60, 78,
        // 96 and 114.
        int maxX = this.getBounds().bottom - this.nameTop - h;

        while (end < widths.length && y < maxX) {
            char c = name.charAt(end);
            w += widths[end];
            // The current character pushed the line past nameMaxWidth, so the line ends here. The
            // character at end is not yet drawn.
            if (w > nameMaxWidth) {
                //画行最后出文字一个..
                if(y+h>maxX){
                    if(len< end -2){
                        name.append("..");
                    }else{
                        if(end>=1){
                            // On the last permitted line, the overflowing character and the one
                            // before it become dots, and end grows by one so both are drawn. For
                            // example, "ABCDEF" overflowing at index 5 draws "ABCD..".
                            name.setCharAt(end,'.');
                            name.setCharAt(end-1,'.');
                            end=end+1;
                        }
                    }
                    canvas.drawText(name, start, end, x, y, this.namePaint);
                }else{
                    //非最后一行 文字超过标准一行
                    if (c == ' ' || lastSpace < 0) {
                        canvas.drawText(name, start, end, x, y, this.namePaint);
                    } else if (lastSpace > start) {
                        // Otherwise the line wraps at the last space. lastSpace is the index just
                        // after that space, so the space stays at the end of the drawn line and
                        // the next line starts with the following word.
                        end = lastSpace;
                        canvas.drawText(name, start, end, x, y, this.namePaint);
                    } else {
                        end = start;
                        c = name.charAt(end);
                    }
                }
                y += h;
                start = end;
                // start takes the break point, and end steps back one. Together with the end++
                // below, the next iteration re-adds the width of the character at start to the
                // fresh line.
                end--;
                w = 0.0f;
                lastSpace = -1;
            }
            // A space records a break point just after itself. Any character above 255 clears it,
            // so text containing such characters wraps at the character rather than at an earlier
            // space.
            if (c == ' ') {
                lastSpace = end + 1;
            } else if (c > 255) {
                lastSpace = -1;
            }
            end++;
        }
        // Draws whatever remains after the loop, unless the baseline already passed maxX. After an
        // ellipsis, y is beyond maxX, so nothing is drawn twice.
        if (start < end && y < maxX)
            canvas.drawText(name, start, end, x, y, this.namePaint);
    }

    // 画下载进度：遮罩、圆环和状态图形
    private void drawDownloadProgress(Canvas canvas) {
        // No overlay is drawn for a null status or for status 0 or 4.
        if (mbookStatus == null || mbookStatus.mStatus == 0 || mbookStatus.mStatus == 4)
            return;

        initProgressPaints();
        initFillPaint();
        initRingPaint();

        // The translucent white veil is width × height, anchored at the canvas origin rather than
        // at bounds.left and bounds.top.
        progressRect.set(0, 0, this.getBounds().width(), this.getBounds().height());


        // 填充
        fillPaint.setColor(0xb2ffffff);
        canvas.drawRect(progressRect, fillPaint);

        progressPaint.reset();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeJoin(Paint.Join.ROUND);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        // The clamp writes back into the shared DownloadState, so the arc never exceeds 360 degrees.
        // Example: 0.25 sweeps 90 degrees clockwise from 12 o'clock, since -90 is the top.
        if (mbookStatus.mPercent > 1)
            mbookStatus.mPercent = 1;

        if (progressDrawable == null) {
            progressDrawable = (GradientDrawable) APP.getResources().getDrawable(R.drawable.progress_bookshelf_cicle);
        }

        // 画圆圈背景
        progressRect.set(this.centerX - ringRadius, this.centerY - ringRadius, this.centerX + ringRadius, this.centerY + ringRadius);
        // The circular backdrop drawable fills the ring's square, centred on the centre cached by
        // initBound.
        progressDrawable.setBounds(progressRect);
        progressDrawable.draw(canvas);

        // 画底色圆环
        ringPaint.setStrokeWidth(ringStrokeWidth);
        ringPaint.setColor(context.getResources().getColor(R.color.search_harf_transparent_bg));
        // The arc rectangle is grown by half the stroke on every side, so the stroke's inner edge
        // falls on ringRadius and the ring sits just outside the backdrop.
        progressRectF.set(this.centerX - ringRadius - ringStrokeWidth / 2, this.centerY - ringRadius - ringStrokeWidth / 2, this.centerX
                + ringRadius + ringStrokeWidth / 2, this.centerY + ringRadius + ringStrokeWidth / 2);
        // The full 360° track goes under the coloured progress arc that statuses 1 and 2 add on
        // top.
        canvas.drawArc(progressRectF, -90, 360, false, ringPaint);


        // progressPaint was reset above, so these only restate that the glyph strokes carry no
        // shader or mask.
        progressPaint.setShader(null);
        progressPaint.setMaskFilter(null);

        progressPaint.setStrokeWidth(ringStrokeWidth);
        progressPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
        switch (mbookStatus.mStatus) {
            case 1:
                // 画进度和两条竖线
                ringPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
                // Status 1 adds a progress arc and two vertical bars. For example, with ringRadius
                // 40 the bars sit at x ±10 (r/4) and run from y -16 to +16 (2r/5), using integer
                // division.
                canvas.drawArc(progressRectF, -90, 360 * mbookStatus.mPercent, false, ringPaint);
                canvas.drawLine(this.centerX - ringRadius / 4, this.centerY + ringRadius * 2 / 5, this.centerX - ringRadius / 4, this.centerY - ringRadius * 2 / 5, progressPaint);
                canvas.drawLine(this.centerX + ringRadius / 4, this.centerY + ringRadius * 2 / 5, this.centerX + ringRadius / 4, this.centerY - ringRadius * 2 / 5, progressPaint);
                break;
            case 2:
                // 画进度和三角形
                ringPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
                canvas.drawArc(progressRectF, -90, 360 * mbookStatus.mPercent, false, ringPaint);
                // Status 2 adds a progress arc and a right-pointing triangle outline. Its vertical
                // side is pauseOffset left of centre, its tip is pauseWidth further right, and it
                // is 4r/5 tall.
                canvas.drawLine(this.centerX - pauseOffset, this.centerY - ringRadius * 2 / 5, this.centerX - pauseOffset + pauseWidth, this.centerY, progressPaint);

                canvas.drawLine(this.centerX - pauseOffset + pauseWidth, this.centerY, this.centerX - pauseOffset, this.centerY + ringRadius * 2 / 5, progressPaint);
                canvas.drawLine(this.centerX - pauseOffset, this.centerY + ringRadius * 2 / 5, this.centerX - pauseOffset, this.centerY - ringRadius * 2 / 5, progressPaint);
                break;
            case 3:
                // 画两根指针
                canvas.drawLine(this.centerX, this.centerY, this.centerX, this.centerY - ringRadius * 2 / 3, progressPaint);
                canvas.drawLine(this.centerX, this.centerY, this.centerX + ringRadius / 2, this.centerY + ringRadius / 3, progressPaint);
                break;
            default:
                break;
        }
    }

    // 画系列图标
    private void drawSerialIcon(Canvas canvas) {
        // Shown for online books whose resource type is not 1. Folder books use half the bitmap
        // size and 60% of the top offset.
        if (this.mResourceType != 1 && isOnline) {
            if (serialBitmap == null) {
                serialBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_serial);
            }
            if (serialBitmap != null) {
                Rect itemRect = null;
                if (isFolderBook) {
                    itemRect = new Rect(this.getBounds().left, this.getBounds().top + (int) (ICON_TOP_OFFSET * 0.6f), this.getBounds().left
                            + (int) (serialBitmap.getWidth() * 0.5f), this.getBounds().top + (int) (ICON_TOP_OFFSET * 0.6f) + (int) (serialBitmap.getHeight() * 0.5f));
                } else {
                    itemRect = new Rect(this.getBounds().left, this.getBounds().top + ICON_TOP_OFFSET, this.getBounds().left + serialBitmap.getWidth(), this.getBounds().top + ICON_TOP_OFFSET + serialBitmap.getHeight());
                }
                canvas.drawBitmap(serialBitmap, null, itemRect, null);
            }
        }
    }

    /**
     * 画书籍类型，并在 文字的左右 两边 画 一条横线
     * @param canvas
     */
    private void drawTypeLabel(Canvas canvas) {
        if (coverTypeText == null) {
            // Loaded lazily and cached once non-null. An empty result is cached too, and it
            // suppresses the label without reloading.
            coverTypeText = BitmapUtil.loadCoverTypeStr(bookType, bookPath);
        }
        if (!TextUtils.isEmpty(coverTypeText)) {
            initTypeText();
            int mTypeLeft = this.getBounds().width() / 2;
            // Baseline is bottom minus descent minus padding, so the descenders sit exactly
            // OFFSET_PADDING1 (folder) or OFFSET_PADDING2 above the bottom edge.
            int mTypeTop = this.getBounds().bottom - (int) typePaint.descent() -  (isFolderBook ? OFFSET_PADDING1 : OFFSET_PADDING2);

            canvas.drawText(coverTypeText, mTypeLeft, mTypeTop, typePaint);

            Rect mRect = new Rect();
            this.typePaint.getTextBounds(coverTypeText, 0, coverTypeText.length(), mRect);
            int mTextWidth = mRect.width();
            int mTextHeight = (int) (Math.abs(typePaint.ascent()) + typePaint.descent());

            int mHalfLineWidth = this.isFolderBook ? (BOOK_TYPE_LINE_WIDTH >> 1) : BOOK_TYPE_LINE_WIDTH;
            // This is the text's left edge, measured from the label's tight bounds. For example,
            // width 90 and text 30 give 30, so with spacing s and line length L the left line runs
            // from 30-s-L to 30-s, and the right line mirrors it after 60.
            int mHalfWidth = (this.getBounds().width() - mTextWidth) / 2;
            int mHalfSpacing = this.isFolderBook ? (BOOK_TYPE_LINE_SPACING >> 1) : BOOK_TYPE_LINE_SPACING;
            // ascent is negative, so this is the vertical middle of the text box: the baseline
            // plus ascent gives the top, and half the height is added to it.
            float mHeightPos = mTypeTop + typePaint.ascent() + mTextHeight / 2;

            canvas.drawLine(mHalfWidth - mHalfSpacing - mHalfLineWidth, mHeightPos, mHalfWidth - mHalfSpacing, mHeightPos, typePaint);
            canvas.drawLine(mHalfWidth + mTextWidth + mHalfSpacing, mHeightPos, mHalfWidth + mTextWidth + mHalfSpacing + mHalfLineWidth, mHeightPos, typePaint);

        }
    }

    // 图标降价提醒
    private void drawPriceRemindIcon(Canvas canvas) {
        // All three badges share the top-left slot. The price-remind badge appears only when the
        // book is not recommended, not online and not limit-free, so it never stacks with those
        // two.
        if (isShelfRecommend || isOnline || isLimitFree) {
            return;
        }

        if (isPriceRemind) {
            if (priceRemindBitmap == null)
                priceRemindBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_price_remind);
            if (priceRemindBitmap != null) {

                Rect itemRect1 = null;
                if (isFolderBook) {
                    itemRect1 = new Rect(this.getBounds().left, this.getBounds().top + (int) (ICON_TOP_OFFSET * 0.4f), this.getBounds().left
                            + (int) (priceRemindBitmap.getWidth() * 0.4f), this.getBounds().top + (int) (ICON_TOP_OFFSET * 0.4f)
                            + (int) (priceRemindBitmap.getHeight() * 0.4f));
                } else {
                    itemRect1 = new Rect(this.getBounds().left, this.getBounds().top + ICON_TOP_OFFSET, this.getBounds().left + priceRemindBitmap.getWidth(),
                            this.getBounds().top + ICON_TOP_OFFSET + priceRemindBitmap.getHeight());
                }
                canvas.drawBitmap(priceRemindBitmap, null, itemRect1, null);
            }
        }
    }

    // 推荐图标
    private void drawRecommendIcon(Canvas canvas) {
        // The recommend badge takes priority. The limit-free and price-remind badges both bail out
        // when isShelfRecommend is set.
        if (isShelfRecommend) {
            if (recommendBitmap == null)
                recommendBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_recommend);
            if (recommendBitmap != null) {

                Rect itemRect = null;
                if (isFolderBook) {
                    itemRect = new Rect(this.getBounds().left, this.getBounds().top + (int) (ICON_TOP_OFFSET * 0.4f), this.getBounds().left
                            + (int) (recommendBitmap.getWidth() * 0.4f), this.getBounds().top + (int) (ICON_TOP_OFFSET * 0.4f)
                            + (int) (recommendBitmap.getHeight() * 0.4f));
                } else {
                    itemRect = new Rect(this.getBounds().left, this.getBounds().top + ICON_TOP_OFFSET, this.getBounds().left + recommendBitmap.getWidth(),
                            this.getBounds().top + ICON_TOP_OFFSET + recommendBitmap.getHeight());
                }
                canvas.drawBitmap(recommendBitmap, null, itemRect, null);
            }
        }
    }

    // 限免图标
    private void drawLimitFreeIcon(Canvas canvas) {
        // The limit-free badge appears only for books that are not recommended and not online.
        // Because this check and the price-remind check exclude each other, at most one of the two
        // is drawn.
        if (isShelfRecommend || isOnline || !isLimitFree) {
            return;
        }
        if (limitFreeBitmap == null)
            limitFreeBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_limit_free);

        if (limitFreeBitmap != null) {
            Rect itemRect = null;
            if (isFolderBook) {
                itemRect = new Rect(this.getBounds().left, this.getBounds().top + (int) (ICON_TOP_OFFSET * 0.4f), this.getBounds().left
                        + (int) (limitFreeBitmap.getWidth() * 0.4f), this.getBounds().top + (int) (ICON_TOP_OFFSET * 0.4f)
                        + (int) (limitFreeBitmap.getHeight() * 0.4f));
            } else {
                itemRect = new Rect(this.getBounds().left, this.getBounds().top + ICON_TOP_OFFSET, this.getBounds().left + limitFreeBitmap.getWidth(),
                        this.getBounds().top + ICON_TOP_OFFSET + limitFreeBitmap.getHeight());
            }
            canvas.drawBitmap(limitFreeBitmap, null, itemRect, null);
        }
    }

    public void setBookEditType(byte type) {
        this.bookEditType = type;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public void setLimitFree(boolean isLimitFree) {
        this.isLimitFree = isLimitFree;
    }

    public void setIsPriceRemind(boolean isPriceRemind) {
        this.isPriceRemind = isPriceRemind;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter reaches the default cover through coverPaint immediately. The loaded cover
        // receives it at its next drawCover.
        colorFilter = cf;
        this.coverPaint.setColorFilter(this.colorFilter);
    }

    @Override
    public int getIntrinsicWidth() {

        // Intrinsic and minimum sizes all follow the default cover bitmap, and they are 0 when
        // there is none.
        return defaultCover == null ? 0 : defaultCover.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {

        return defaultCover == null ? 0 : defaultCover.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return defaultCover == null ? 0 : defaultCover.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return defaultCover == null ? 0 : defaultCover.getHeight();
    }

    public boolean ismIsFolderBook() {
        return isFolderBook;
    }

    public void setmIsFolderBook(boolean mIsFolderBook) {
        // Also sets scale. Paints already created keep their earlier sizes, and voiceIconRect
        // keeps its old size until initBound runs again.
        this.isFolderBook = mIsFolderBook;
        this.scale = mIsFolderBook ? 0.6f : 1.0f;
    }

    /**
     * Renders an opaque snapshot with no colour filter and the fade forced complete, sized to
     * BookImageView's single-book dimensions. The local-book tag and the folder shadow strips are
     * not drawn. The caller receives the new ARGB_8888 bitmap.
     */
    public Bitmap getCoverBitmap() {
        this.setColorFilter(null);
        this.interpolatedTime = 1;
        int bitmapWidth = BookImageView.mSingleBookWidth;
        int bitmapHeight = BookImageView.mSingleBookHeight;
        Bitmap newbmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newbmp);
        // This rebinds this drawable to (0,0,w,h), so its bounds, centre and voice rectangle stay
        // changed after the call returns.
        this.initBound(0, 0, bitmapWidth, bitmapHeight);
        drawCover(canvas);
        drawName(canvas);
        drawDownloadProgress(canvas);
        drawSerialIcon(canvas);
        drawVoiceIcon(canvas);
        drawRecommendIcon(canvas);
        drawLimitFreeIcon(canvas);
        drawPriceRemindIcon(canvas);
        return newbmp;
    }

    public int getCoverWidth() {
        int bitmapWidth = this.getBounds().width();
        return bitmapWidth;
    }

    public int getCoverHeight() {
        int bitmapHeight = this.getBounds().height();
        return bitmapHeight;
    }

    /**
     * Each true call builds a new WaveDrawable bound to voiceIconRect and starts it. It relies on
     * initBound having created that rectangle for the voice book types.
     */
    public void createDrawableIfPlaying(boolean isPlayingVoice, View parent) {
        this.isPlayingVoice = isPlayingVoice;
        if (this.isPlayingVoice) {
            voiceAnimDrawable = new WaveDrawable(parent, scale);
            voiceAnimDrawable.setBounds(voiceIconRect);
            voiceAnimDrawable.startAnim();
        }
    }

    /**
     * Stops and discards the animation, so drawVoiceIcon falls back to the static bitmap. When no
     * animation exists, isPlayingVoice is left unchanged.
     */
    public void reset() {
        if (voiceAnimDrawable != null) {
            isPlayingVoice = false;
            voiceAnimDrawable.endAnim();
            voiceAnimDrawable = null;
        }
    }

    /**
     * Stops the wave but keeps the drawable, so resumeAnimation can restart the same instance.
     */
    public void pauseAnimation() {
        if (voiceAnimDrawable != null) {
            voiceAnimDrawable.endAnim();
        }
    }

    public void resumeAnimation() {
        if (voiceAnimDrawable != null) {
            voiceAnimDrawable.startAnim();
        }

    }

    /**
     * Adds a darkening radial wash over the loaded cover, shading from transparent at the centre
     * to a faint black at the far corner.
     */
    private void drawGradientHighlight(Canvas canvas) {
        int mWidth = getBounds().width();
        int mHeight = getBounds().height();
        gradientCenterX = mWidth * 0.3f;
        // Both centre coordinates come from the width, measured from the canvas origin.
        gradientCenterY = mWidth * 0.275f;
        // The radius reaches the bottom-right corner (w, h). For example, w 90 and h 120 give a
        // centre of (27, 24.75) and a radius of √(63² + 95.25²) ≈ 114.2.
        gradientRadius = (float) Math.sqrt((mWidth - gradientCenterX)
                * (mWidth - gradientCenterX) + (mHeight - gradientCenterY)
                * (mHeight - gradientCenterY));
        // RadialGradient rejects a non-positive radius. This only happens with zero-sized bounds,
        // and then the highlight is skipped.
        if (gradientRadius <= 0) {
            return;
        }
        // The shader is built once from the first bounds seen. Later size changes reuse that
        // geometry.
        if (radialGradient == null) {
            radialGradient = new RadialGradient(gradientCenterX,
                    gradientCenterY, gradientRadius, gradientStartColor,
                    gradientEndColor, Shader.TileMode.CLAMP);
            gradientPaint.setShader(radialGradient);
        }
        canvas.drawRect(getBounds(), gradientPaint);

    }
}
