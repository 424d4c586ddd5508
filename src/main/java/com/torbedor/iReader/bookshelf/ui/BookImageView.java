/*
 * Draws one bookshelf item, either a single book cover or a folder that shows up to four small
 * covers in a two-by-two grid, with edge shadows, a folder background, selection icons and count
 * badges. onMeasure computes the layout from the view width once and stores it in static fields
 * that every instance shares; the draw methods only read those sizes and the animated offsets.
 * Covers flow from childHolders through setCover, initCoverDrawable and loadCover, then from the
 * cache or a network request into setCoverBitmap, which starts the shared CoverAnimation. For move
 * and background animations, callers first set the start and end values (setBookInFoldAnimArgs,
 * setSingleBookAnimArgs, setEnlargeBgAnimArgs or setReduceBgAnimArgs) and then call a start
 * method. Each frame, applyTransformation interpolates fields that onDraw reads.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.DownloadState;
import com.torbedor.iReader.bookshelf.manager.FreeLimitManager;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.AnimationListener;
import app.bookshelf.AnimationStatusCallback;
import app.bookshelf.SelectAllListener;
import app.bookshelf.ViewVisibleListener;

import java.util.ArrayList;

/**
 * Desp: 书架书封面View
 */
public class BookImageView extends ImageView {
	/**
	 * Normal draws no select icon. Edit and Selected each draw a select icon over the cover's
	 * top-right corner. Only the two non-Normal states let the folder hotspot in onTouchEvent
	 * trigger select-all.
	 */
	public static enum ImageStatus {
		Normal, Edit, Selected
	}

	/**
	 * Caps childHolders in addChildHolder and insertChildHolder, which matches the four grid slots
	 * of a folder.
	 */
	public static int MAX_SHOW_CHILD = 4;//文件夹最多可显示的书数量
	/**
	 * Created by initCoverDrawable for mBookCenterPosition and drawn by drawCover, or by
	 * drawSingleCover while isSingleBookMerge is set.
	 */
	public BookCoverDrawable mBookCoverDrawable;//单本书封面drawable
	public BookCoverDrawable mBookCoverTopLeftDrawable;//文件夹内书籍drawable 左上
	public BookCoverDrawable mBookCoverTopRightDrawable;//文件夹内书籍drawable 右上
	public BookCoverDrawable mBookCoverBottomLeftDrawable;//文件夹内书籍drawable 左下
	public BookCoverDrawable mBookCoverBottomRightDrawable;//文件夹内书籍drawable 右下
	public FolderNameDrawable mClassfyNameDrawable;//文件夹名称drawable
	public SelectIconDrawable mSelectDrawable;//选择状态drawable
	/**
	 * When true on a non-folder, onDraw draws the cover at coverTransX/coverTransY scaled by
	 * coverScale (driven by SingleTransAnimation) instead of at the fixed padded position.
	 */
	public boolean isSingleBookMerge;//单本书是否合并
	/**
	 * When true, onDraw paints the animated rectangle bgLeft..bgBottom in bgColor; for folders it
	 * replaces the folder bitmap.
	 */
	public boolean mIsShowEnlargeBg;

	/**
	 * Slot values 0 to 3 double as indexes into childHolders. The value 10 marks the single cover,
	 * which always uses holder 0. All five are the switch keys of initCoverDrawable,
	 * setCoverBitmap and getPostionDrawable.
	 */
	public static final int mBookTopLeftPosition = 0;//文件夹内书籍位置
	public static final int mBookTopRightPosition = 1;
	public static final int mBookBottomLeftPosition = 2;
	public static final int mBookBottomRightPosition = 3;
	public static final int mBookCenterPosition = 10;//普通书籍
	public static final int mAdjustPaddingFirstLine = 0;
	/**
	 * Added only to the bottom row in drawTopCovers, which pushes that row 2dp further down than
	 * the top row.
	 */
	public static final int mAdjustPaddingSecondLine = Util.dipToPixel2(APP.getAppContext(), 2);
	/**
	 * Copied into BKSH_PADDING_TOP on the first measure; onDraw then shifts the whole canvas down
	 * by it.
	 */
	public static int mPaddingTop = Util.dipToPixel2(APP.getAppContext(), 20);
	public static final int mBookShaderBgLR = Util.dipToPixel2(APP.getAppContext(), 5);//封面阴影左右端点相对BookView的左右端点的外扩量
	public static final int mBookShaderBgT = Util.dipToPixel2(APP.getAppContext(), 5);//封面阴影顶部端点相对BookView的顶部端点的外扩量
	public static final int mBookShaderBgB = Util.dipToPixel2(APP.getAppContext(), 10);//封面阴影底部端点相对BookView的底部端点的外扩量
	public static final int mBookPaddingBGLeft = Util.dipToPixel2(APP.getAppContext(), 10);//BookView本身左偏移量
	public static final int mBookPaddingBGRight = mBookPaddingBGLeft;//BookView本身右偏移量
	public static final int mBookPaddingBGTop = Util.dipToPixel2(APP.getAppContext(), 10);//BookView本身顶部偏移量
	public static final int mBookPaddingBGBottom = mBookPaddingBGTop;//BookView本身底部偏移量
	public static final int mBookEnlargeValue = Util.dipToPixel2(APP.getAppContext(), 5);//背景放大时的外扩量
	public static final int mInnerBookPaddingLeft = Util.dipToPixel2(APP.getAppContext(), 6);//文件夹内书籍覆盖在BookView的左偏移量
	public static final int mInnerBookPaddingRight = mInnerBookPaddingLeft;//文件夹内书籍覆盖在BookView的右偏移量
	/**
	 * Starts equal to the left inner padding, but onMeasure overwrites it so that the two rows sit
	 * vertically centred in the cover.
	 */
	public static int mInnerBookPaddingTop = mInnerBookPaddingLeft;//顶部偏移量，竖直居中
	public static int mInnerBookPaddingBottom = mInnerBookPaddingLeft;//底部偏移量,竖直居中
	public static final int mInnerBookHorPadding = Util.dipToPixel2(APP.getAppContext(), 5);//文件夹内书籍间的水平间距
	public static final int mInnerBookVelPadding = mInnerBookHorPadding;//文件夹内书籍间的竖直间距
	/**
	 * -1 means not measured yet; onMeasure fills these in. loadCover and requestCover pass 0
	 * instead of -1 to the loader.
	 */
	public static int mInnerBookWidth = -1;//文件夹内书籍的宽
	public static int mInnerBookHeight = -1;//文件夹内书籍的高
	public static int mSingleBookWidth = -1;//单本书封面的宽
	public static int mSingleBookHeight = -1;//单本书封面的高
	/**
	 * Set on the first measure. The width is never recomputed after that, and the height is
	 * recomputed on every measure from the static sizes.
	 */
	public static int mImageViewWidth = -1;
	public static int mImageViewHeight = -1;
	public static int mCenterImageviewWidth = -1;
	public static int mCenterSmallImageviewWidth = -1;
	/**
	 * onMeasure replaces this with mInnerBookWidth / mSingleBookWidth, and setSingleBookAnimArgs
	 * uses it as the end scale so the single cover shrinks to exactly one inner slot.
	 */
	public static float mScaleSmallInner = 0.4022f;//文件夹内书籍的缩放比例
	/**
	 * Also serves as the "already measured" flag: while it is -1, onMeasure runs the full layout
	 * computation.
	 */
	public static int BKSH_IMAGE_VIEW_HEIGHT = -1;
	public static int BKSH_CENTER_IMAGE_VIEW_HEIGHT_TOP = -1;
	public static int BKSH_CENTER_IMAGE_VIEW_HEIGHT_BOTTOM = -1;
	public static int BKSH_CENTER_SMALL_IMAGE_VIEW_HEIGHT = -1;
	public static int BKSH_PADDING_TOP = -1;
	
	/**
	 * Per-instance copies that onMeasure recomputes on every pass from the static sizes.
	 */
	public int mCenterImageviewHeightTop = -1;
	public int mCenterImageviewHeightBottom = -1;
	public int mCenterSmallImageviewHeight = -1;
	public boolean isFolder = false;
	/**
	 * Chooses how folder covers are drawn: true uses drawInnerCovers with the animated offsets,
	 * false uses drawTopCovers at fixed grid positions.
	 */
	public boolean isActionUp;
	/**
	 * Latest progress of CoverAnimation. setDrawableInterpolatedTime adds each cover's offset to
	 * it, and startAnimation folds it into the offsets of covers that are still running.
	 */
	public float interpolatedTime;
	public ImageStatus mImageStatus = ImageStatus.Normal;//选择状态
	/**
	 * drawInnerCovers draws this many slots when the value is 1 to 4; any other value draws no
	 * inner covers.
	 */
	protected int bookCounts;//可画出的书数量
	protected RectF bgRectF;//所需的背景矩形
	protected Paint paint;//画矩形Paint
	private int lightBgColor; //放大背景颜色
	private int darkBgColor;
	/**
	 * Top-right hotspot in view coordinates, recomputed on every draw. Touches inside it select
	 * the whole folder.
	 */
	private Rect folderRect;
	private boolean folderPressed = false;
	/**
	 * One instance shared by all five covers; animOffsets keeps each cover's progress apart.
	 */
	private CoverAnimation coverAnimation = new CoverAnimation(); //封面动画，结束时恢复所有封面的动画
	private SelectAllListener folderSelectAllListener;
	private Rect tempRect;
	protected String folderName;
	/**
	 * Current draw offsets, written by the transition animations and read by drawSingleCover and
	 * the drawTopLeftCover..drawBottomRightCover chain.
	 */
	protected float coverTransX = 0, folderTransX1 = 0, folderTransX2 = 0, folderTransX3 = 0, folderTransX4 = 0;//图片绘制偏移量
	protected float coverTransY = 0, folderTransY1 = 0, folderTransY2 = 0, folderTransY3 = 0, folderTransY4 = 0;
	/**
	 * Number shown on the push badge. It is non-zero only while pushCountDrawable is set, and
	 * drawPushCount relies on that pairing.
	 */
	protected int pushCount = 0;//新书数目
	protected BadgeDrawable pushCountDrawable = null;//新书数目BadgeDrawable
	protected final int countDrawableSize = Util.dipToPixel2(getContext(), 32);//数字背景宽
	protected final int countDrawableHeight = Util.dipToPixel2(getContext(), 32);//数字背景高
	/**
	 * The cover area inside the view (between the paddings), rebuilt on each measure and returned
	 * by getFolderRect. It is null until the first measure.
	 */
	protected Rect clipRect = null;
	protected float coverScale = 1.0f;
	protected ColorMatrixColorFilter grayFilter;
	private Bitmap shaderLeft;//左阴影Bitmap
	private Bitmap shaderRight;
	private Bitmap shaderTop;
	private Bitmap shaderBottom;
	private Bitmap folderBgBitmap;
	protected float singleStartLeft = 0, folderStartX1 = 0, folderStartX2 = 0, folderStartX3 = 0, folderStartX4 = 0;//图片移动起始/终止偏移量
	protected float singleStartTop = 0, folderStartY1 = 0, folderStartY2 = 0, folderStartY3 = 0, folderStartY4 = 0;
	protected float singleEndLeft = 0, folderEndX1 = 0, folderEndX2 = 0, folderEndX3 = 0, folderEndX4 = 0;
	protected float singleEndTop = 0, folderEndY1 = 0, folderEndY2 = 0, folderEndY3 = 0, folderEndY4 = 0;
	protected float singleStartScale = 1f, singleEndScale = 1f;//图片缩放
	/**
	 * These start and end values are computed from the static sizes at construction time. The
	 * set*AnimArgs methods overwrite them before an animation is started.
	 */
	public float mStartBGAnimationLeft = mBookPaddingBGLeft;//背景缩放的起始位置
	public float mStartBGAnimationRight = mBookPaddingBGLeft + mSingleBookWidth;
	public float mStartBGAnimationTop = mBookPaddingBGTop;
	public float mStartBGAnimationBottom = mBookPaddingBGTop + mSingleBookHeight;
	public float mEndBGAnimationLeft = 0f;//背景缩放的终点位置
	public float mEndBGAnimationRight = mBookPaddingBGLeft + mSingleBookWidth + mBookPaddingBGRight;
	public float mEndBGAnimationTop = 0f;
	public float mEndBGAnimationBottom = mBookPaddingBGTop + mSingleBookHeight + mBookPaddingBGBottom;
	protected float bgLeft = 0, bgRight = 0, bgTop = 0, bgBottom = 0;//背景矩形
	protected int bgStartColor = lightBgColor;
	protected int bgEndColor = darkBgColor;
	protected int bgColor = lightBgColor;
	protected Transformation transformation = new Transformation();
	protected FolderTransAnimation folderTransAnim = new FolderTransAnimation();
	protected SingleTransAnimation singleTransAnim = new SingleTransAnimation();
	protected BgChangeAnimation bgChangeAnim = new BgChangeAnimation();
	protected ViewVisibleListener startViewVisibleListener;
	protected AnimationStatusCallback transAnimationListener;
	protected AnimationListener bgAnimationListener;
	protected Drawable folderBackground = null;
	/**
	 * When above zero, drawFolderCountBadge shows this number in place of the select icon.
	 */
	protected int folderSelectedCount = 0;//文件夹内被选中书籍数目
	protected int folderBgAlpha = 64;
	/**
	 * Shared by drawSelectIcon and drawPushCount. Neither scaleView nor the draw code attaches it
	 * to the view; both draw paths step it by hand against the current animation time.
	 */
	protected ScaleAnimation scaleAnimation = null;
	/**
	 * Ordered list of the holders shown. The index of each entry is its grid slot, and index 0
	 * also backs the single cover.
	 */
	protected ArrayList<BookHolder> childHolders = new ArrayList<BookHolder>();
	/**
	 * 40dp in pixels. It widens and deepens folderRect so the hotspot is larger than the corner
	 * icon.
	 */
	private int enlargeOffset;

	/**
	 * Each constructor calls initResources after the superclass is built, so the paint, colours
	 * and bitmaps exist before the first draw.
	 */
	public BookImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}

	public BookImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	public BookImageView(Context context) {
		super(context);
		initResources(context);
	}

	public void setFolderBackground(int id) {
		folderBackground = IreaderApplication.getInstance().getResources().getDrawable(id);
	}

	/**
	 * Reads the two background colours, prepares the fill paint and fetches the shadow and folder
	 * bitmaps through VolleyLoader. loadShaderBitmaps retries any shadow bitmap that is still null
	 * before each background draw.
	 */
	protected void initResources(Context context) {
		lightBgColor = this.getResources().getColor(R.color.color_fffcfcfc);
		darkBgColor = this.getResources().getColor(R.color.color_fff0f0f0);
		bgRectF = new RectF();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(lightBgColor);
		shaderLeft = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_left);
		shaderRight = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_right);
		shaderTop = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_top);
		shaderBottom = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_bottom);
		folderBgBitmap = VolleyLoader.getInstance().get(context, R.drawable.book_folder_bg);
		tempRect = new Rect();
		folderRect = new Rect();
		enlargeOffset = Util.dipToPixel(getResources(), 40);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (folderRect != null) {
			// Computed before the canvas translate so the rectangle is in the same coordinates as
			// touch events. Example: width 300, right padding 30, offset 120 gives x from 150 to
			// 300; paddingTop 60 and bgTop 30 give y from 0 to 210.
			folderRect.set(getMeasuredWidth() - mBookPaddingBGRight - enlargeOffset, 0, getMeasuredWidth(), mPaddingTop + mBookPaddingBGTop + enlargeOffset);
		}
		// This translate is not undone, so every later draw call in this pass is shifted down by
		// getTopOffset().
		canvas.translate(0, getTopOffset());
		drawBackground(canvas);
		if (!isFolder) {
			if (mIsShowEnlargeBg) {
				drawEnlargeBg(canvas);
			}
			if (isSingleBookMerge) {
				drawSingleCover(canvas);
			} else {
				drawCover(canvas);
			}
		} else {
			if (mIsShowEnlargeBg) {
				drawEnlargeBg(canvas);
			} else {
				drawFolderBg(canvas);
			}
			// While isActionUp is set, folder covers follow the FolderTransAnimation offsets;
			// otherwise they sit at fixed grid cells.
			if (isActionUp) {
				drawInnerCovers(canvas);
			} else {
				drawTopCovers(canvas);
			}
			drawClassifyName(canvas);
			drawFolderCountBadge(canvas);
			drawPushCount(canvas);
		}
		// The listener gets 1 after every completed draw, not only the first one.
		if (startViewVisibleListener != null) {
			startViewVisibleListener.onStartViewVisibleChange(1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			folderPressed = isFolderSelectedEvent((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_UP:
			if (isFolderSelectedEvent((int) event.getX(), (int) event.getY())) {
				// Select-all needs a registered listener and a non-empty folder name; without
				// either, the UP is consumed and nothing happens.
				if (folderSelectAllListener != null && !TextUtils.isEmpty(folderName)) {
					folderSelectAllListener.selectAll(folderName);
				}
			}
			break;
		default:
			break;
		}
		return folderPressed;
	}

	/**
	 * True only for a folder, after folderRect exists, outside Normal status, and with the point
	 * inside the hotspot. All four must hold.
	 */
	public boolean isFolderSelectedEvent(int x, int y) {
		if (isFolder && folderRect != null && mImageStatus != ImageStatus.Normal && folderRect.contains(x, y)) {
			return true;
		}
		return false;
	}

	public void setOnFolderSelectAllListener(SelectAllListener listener) {
		folderSelectAllListener = listener;
	}

	/**
	 * Builds a 200ms scale animation about the origin, without attaching it to the view. The next
	 * draw sets its start time and steps it in drawSelectIcon or drawPushCount. The alpha
	 * arguments are not read here.
	 */
	public void scaleView(float startX, float toX, float startY, float toY, float startAlpha, float endAlpha, final Runnable runnable) {
		scaleAnimation = new ScaleAnimation(startX, toX, startY, toY);
		scaleAnimation.setDuration(200);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				LOG.E("BookShelf", "animation onAnimationStart");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				LOG.E("BookShelf", "animation Repeat");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				LOG.E("BookShelf", "animation onAnimationEnd");
				// onAnimationEnd is raised from getTransformation inside a draw. Posting the
				// callback makes the next step run after the current draw pass instead of in the
				// middle of it.
				post(new Runnable() {
					@Override
					public void run() {
						if (runnable != null) {
							runnable.run();
						}
					}
				});
			}
		});
		// Triggers the draw that starts the animation clock.
		invalidate();
	}

	/**
	 * Draws four stretched shadow strips around the cover rectangle, in coordinates relative to
	 * the cover's top-left corner. The left strip covers x from -5dp to 0 at full height, the
	 * right strip mirrors it past the width, and the top strip spans both sides above y 0.
	 */
	protected void drawBackground(Canvas canvas) {
		loadShaderBitmaps();
		canvas.save();
		canvas.translate(mBookPaddingBGLeft, mBookPaddingBGTop);
		tempRect.set(-mBookShaderBgLR, 0, 0, mSingleBookHeight);
		canvas.drawBitmap(shaderLeft, null, tempRect, null);
		tempRect.set((mSingleBookWidth), 0, (mSingleBookWidth + mBookShaderBgLR), mSingleBookHeight);
		canvas.drawBitmap(shaderRight, null, tempRect, null);
		tempRect.set(-mBookShaderBgLR, -mBookShaderBgT, mSingleBookWidth + mBookShaderBgLR, 0);
		canvas.drawBitmap(shaderTop, null, tempRect, null);
		// The bottom shadow appears when isWoodTheme() is true, or when a non-default theme does
		// not set is_wood. With the default theme and this class's isWoodTheme(), the bottom strip
		// is not drawn.
		if (isWoodTheme() || (!ThemeManager.getInstance().isDefaultTheme() && !ThemeManager.getInstance().getBoolean(R.bool.is_wood))) {
			tempRect.set(-mBookShaderBgLR, (mSingleBookHeight), (mSingleBookWidth + mBookShaderBgLR), (mSingleBookHeight + mBookShaderBgB));
			canvas.drawBitmap(shaderBottom, null, tempRect, null);
		}
		canvas.restore();
	}

	/**
	 * Re-fetches, with the application context, any shadow bitmap that initResources did not get.
	 */
	private void loadShaderBitmaps() {
		if (shaderLeft == null) {
			shaderLeft = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_left);
		}
		if (shaderRight == null) {
			shaderRight = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_right);
		}
		if (shaderTop == null) {
			shaderTop = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_top);
		}
		if (shaderBottom == null) {
			shaderBottom = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_bottom);
		}
	}

	/**
	 * Passes the current status to the cover before drawing so the cover can draw its own state.
	 * Then it adds the corner icon, with Edit and Selected each using a different icon resource.
	 */
	protected void drawCover(Canvas canvas) {
		if (mBookCoverDrawable != null) {
			canvas.save();
			canvas.translate(mBookPaddingBGLeft, mBookPaddingBGTop);
			mBookCoverDrawable.setmImageStatus(mImageStatus);
			mBookCoverDrawable.draw(canvas);
			canvas.restore();
		}
		if (mImageStatus == ImageStatus.Edit) {
			drawSelectIcon(canvas, R.drawable.bookshelf_edit_selected);
		} else if (mImageStatus == ImageStatus.Selected) {
			drawSelectIcon(canvas, R.drawable.bookshelf_edit_unselected);
		}
	}

	/**
	 * Places the icon so that 1/5 of it hangs outside the cover's top-right corner. Example: icon
	 * 50, book width 240, left padding 30 gives x = 240 - 40 + 30 = 230; top padding 30 gives y =
	 * 30 - 10 = 20.
	 */
	protected void drawSelectIcon(Canvas canvas, int selectId) {
		if (mSelectDrawable == null) {
			mSelectDrawable = new SelectIconDrawable();
		}
		mSelectDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.bookshelf_download_cicle), PorterDuff.Mode.SRC_ATOP);
		canvas.save();
		canvas.translate(mSingleBookWidth - SelectIconDrawable.WIDTH * 4 / 5 + mBookPaddingBGLeft, mBookPaddingBGTop - SelectIconDrawable.HEIGHT / 5);
		// Only the centre of the current bounds is reused. The size is rebuilt from the
		// WIDTH/HEIGHT constants on every frame, so the scale does not compound across frames.
		Rect rect = new Rect(mSelectDrawable.getBounds());
		long animationTime = AnimationUtils.currentAnimationTimeMillis();
		// The animation counts as active until it has ended, or for as long as fillAfter holds its
		// final state.
		if (scaleAnimation != null && (!scaleAnimation.hasEnded() || scaleAnimation.getFillAfter())) {
			// The start time is set on the first draw after scaleView, because nothing else starts
			// this animation.
			if (!scaleAnimation.hasStarted()) {
				scaleAnimation.setStartTime(animationTime);
			}
			// Mapping the point (1,1) through the scale matrix, which scales about the origin,
			// gives the current x and y factors. Example: a factor of 1.3 turns a 50px icon into
			// 65px, centred on the old centre.
			float[] mapPoint = { 1f, 1f };
			scaleAnimation.getTransformation(animationTime, transformation);
			transformation.getMatrix().mapPoints(mapPoint);
			int newWith = Math.round(SelectIconDrawable.WIDTH * mapPoint[0]);
			int newHeight = Math.round(SelectIconDrawable.HEIGHT * mapPoint[1]);
			LOG.E("BookImageView", "new With : " + newWith + "newHeight :\u3000" + newHeight);
			int centerX = rect.centerX();
			int centerY = rect.centerY();
			rect.set(centerX - newWith / 2, centerY - newHeight / 2, centerX + newWith / 2, centerY + newHeight / 2);
			// Requests another frame so the animation keeps advancing while it runs.
			invalidate();
		}
		mSelectDrawable.setBounds(rect);
		mSelectDrawable.draw(canvas, selectId);
		canvas.restore();
	}

	/**
	 * Shows a badge with the count, written as "+n" below 100 and "99+" otherwise (5 gives "+5",
	 * 120 gives "99+"). The badge grows from 0 to 1.3 in 200ms, shrinks back to 1 in another
	 * 200ms, and 300ms later is cleared, after which runnable runs.
	 */
	public void setPushFolderBookCount(int pushCount, final Runnable runnable) {
		this.pushCount = pushCount;
		// Half the size, because the bounds are centred on the origin: a 32dp badge spans -16dp to
		// +16dp.
		int width = countDrawableSize >> 1;
		pushCountDrawable = new BadgeDrawable(getContext(), false, R.drawable.bookshelf__folder_grid_view__num_background, Util.sp2px(getContext(), 15));
		pushCountDrawable.setBounds(-width, -width, width, width);
		String countText = pushCount < 100 ? "+" + pushCount : "99+";
		pushCountDrawable.setDrawText(countText);
		scaleView(0, 1.3f, 0, 1.3f, 255, 255, new Runnable() {
			@Override
			public void run() {
				scaleView(1.3f, 1, 1.3f, 1, 255, 255, new Runnable() {
					@Override
					public void run() {
						postDelayed(new Runnable() {
							@Override
							public void run() {
								// pushCount is reset before the drawable is dropped, and the two
								// change together, so drawPushCount never sees a positive count
								// with a null drawable.
								BookImageView.this.pushCount = 0;
								pushCountDrawable = null;
								invalidate();
								if (runnable != null) {
									runnable.run();
								}
							}
						}, 200 + 100);
					}
				});//圆点变大，再变回正常大小
			}
		});
	}

	/**
	 * Centres the badge on the cover by translating to half the book width and height plus the
	 * paddings. Example: 240x320 with padding 30 gives (150, 190). The scaling follows the same
	 * steps as drawSelectIcon, using the badge size.
	 */
	protected void drawPushCount(Canvas canvas) {
		if (isFolder && pushCount > 0) {
			canvas.save();
			Rect rect = new Rect(pushCountDrawable.getBounds());
			int centerX = (mSingleBookWidth >> 1) + mBookPaddingBGLeft;
			int centerY = (mSingleBookHeight >> 1) + mBookPaddingBGTop;
			canvas.translate(centerX, centerY);
			long animationTime = AnimationUtils.currentAnimationTimeMillis();
			if (scaleAnimation != null && (!scaleAnimation.hasEnded() || scaleAnimation.getFillAfter())) {
				if (!scaleAnimation.hasStarted()) {
					scaleAnimation.setStartTime(animationTime);
				}
				float[] mapPoint = { 1f, 1f };
				scaleAnimation.getTransformation(animationTime, transformation);
				transformation.getMatrix().mapPoints(mapPoint);
				int newWith = Math.round(countDrawableSize * mapPoint[0]);
				int newHeight = Math.round(countDrawableHeight * mapPoint[1]);
				LOG.E("BookImageView", "new With : " + newWith + "newHeight :\u3000" + newHeight);
				int centerX1 = rect.centerX();
				int centerY1 = rect.centerY();
				rect.set(centerX1 - newWith / 2, centerX1 - newHeight / 2, centerX1 + newWith / 2, centerX1 + newHeight / 2);
				invalidate();
			}
			pushCountDrawable.setBounds(rect);
			pushCountDrawable.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Each slot is drawn at its fixed cell whenever its drawable exists, regardless of bookCounts.
	 * Example: bgLeft 30, innerLeft 18, innerWidth 94 and gap 15 put the left column at x 48 and
	 * the right at x 157; the bottom row adds innerHeight, the gap and mAdjustPaddingSecondLine.
	 */
	protected void drawTopCovers(Canvas canvas) {
		canvas.save();
		int deltaY = 0;
		if (mBookCoverTopLeftDrawable != null) {
			canvas.save();
			canvas.translate(mInnerBookPaddingLeft + mBookPaddingBGLeft, mBookPaddingBGTop + mInnerBookPaddingTop + deltaY);
			mBookCoverTopLeftDrawable.setmImageStatus(mImageStatus);
			mBookCoverTopLeftDrawable.draw(canvas);
			canvas.restore();
		}
		if (mBookCoverTopRightDrawable != null) {
			canvas.save();
			canvas.translate(mInnerBookPaddingLeft + mBookPaddingBGLeft + mInnerBookWidth + mInnerBookHorPadding, mBookPaddingBGTop + mInnerBookPaddingTop + deltaY);
			mBookCoverTopRightDrawable.setmImageStatus(mImageStatus);
			mBookCoverTopRightDrawable.draw(canvas);
			canvas.restore();
		}
		if (mBookCoverBottomLeftDrawable != null) {
			canvas.save();
			canvas.translate(mInnerBookPaddingLeft + mBookPaddingBGLeft, mBookPaddingBGTop + mInnerBookPaddingTop + mInnerBookHeight + mInnerBookVelPadding + deltaY + mAdjustPaddingSecondLine);
			mBookCoverBottomLeftDrawable.setmImageStatus(mImageStatus);
			mBookCoverBottomLeftDrawable.draw(canvas);
			canvas.restore();
		}
		if (mBookCoverBottomRightDrawable != null) {
			canvas.save();
			canvas.translate(mInnerBookPaddingLeft + mBookPaddingBGLeft + mInnerBookWidth + mInnerBookHorPadding, mBookPaddingBGTop + mInnerBookPaddingTop + mInnerBookHeight + mInnerBookVelPadding + deltaY + mAdjustPaddingSecondLine);
			mBookCoverBottomRightDrawable.setmImageStatus(mImageStatus);
			mBookCoverBottomRightDrawable.draw(canvas);
			canvas.restore();
		}
		canvas.restore();
	}

	/**
	 * Stretches the folder bitmap over the full single-cover rectangle.
	 */
	protected void drawFolderBg(Canvas canvas) {
		canvas.save();
		canvas.translate(mBookPaddingBGLeft, mBookPaddingBGTop);
		bgRectF.set(0, 0, mSingleBookWidth, mSingleBookHeight);
		canvas.drawBitmap(folderBgBitmap, null, bgRectF, null);
		canvas.restore();
	}

	/**
	 * With onDraw's shift by BKSH_PADDING_TOP, the name's bottom edge lands at paddingTop + bgTop
	 * + bookHeight, which is the bottom of the cover. The name therefore sits inside the cover's
	 * lower strip.
	 */
	protected void drawClassifyName(Canvas canvas) {
		if (mClassfyNameDrawable != null) {
			canvas.save();
			canvas.translate(mBookPaddingBGLeft, BKSH_IMAGE_VIEW_HEIGHT - mPaddingTop - mBookPaddingBGBottom - FolderNameDrawable.HEIGHT);
			mClassfyNameDrawable.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * A new badge is built on each draw and placed at the same corner as the select icon. A
	 * selected count above zero replaces the icon and is capped as "99+". With no count, only Edit
	 * shows the icon, and Selected shows nothing here.
	 */
	protected void drawFolderCountBadge(Canvas canvas) {
		if (isFolder) {
			if (folderSelectedCount > 0) {
				int width = SelectIconDrawable.WIDTH;
				BadgeDrawable drawable = new BadgeDrawable(getContext(), false);
				drawable.setBounds(0, 0, width, width);
				String countText = folderSelectedCount < 100 ? folderSelectedCount + "" : "99+";
				drawable.setDrawText(countText + "");
				canvas.translate(mSingleBookWidth - width * 4 / 5 + mBookPaddingBGLeft, mBookPaddingBGTop - width / 5);
				drawable.draw(canvas);
			} else if (mImageStatus == ImageStatus.Edit) {
				drawSelectIcon(canvas, R.drawable.bookshelf_edit_selected);
			}
		}
	}

	/**
	 * The float coordinates are cut to whole pixels before the rectangle is drawn.
	 */
	protected void drawEnlargeBg(Canvas canvas) {
		bgRectF.set((int) bgLeft, (int) bgTop, (int) bgRight, (int) bgBottom);
		paint.setColor(bgColor);
		canvas.drawRect(bgRectF, paint);
	}

	// 按书籍数量绘制文件夹内的封面
	protected void drawInnerCovers(Canvas canvas) {
		// Each case calls only the highest slot, because every slot method first calls the one
		// before it. For example, 3 draws top-left, then top-right, then bottom-left, so lower
		// slots paint first.
		switch (bookCounts) {
		case 4:
			drawBottomRightCover(canvas);
			break;
		case 3:
			drawBottomLeftCover(canvas);
			break;
		case 2:
			drawTopRightCover(canvas);
			break;
		case 1:
			drawTopLeftCover(canvas);
			break;
		default:
			break;
		}
	}

	/**
	 * Translates before scaling, so the cover shrinks toward its own top-left corner at
	 * (coverTransX, coverTransY). Those values already include the padding, set in
	 * setSingleBookAnimArgs.
	 */
	protected void drawSingleCover(Canvas canvas) {
		if (mBookCoverDrawable != null) {
			canvas.save();
			canvas.translate(coverTransX, coverTransY);
			canvas.scale(coverScale, coverScale);
			mBookCoverDrawable.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Positions come only from folderTransX1/Y1, which are zero until FolderTransAnimation has
	 * run.
	 */
	protected void drawTopLeftCover(Canvas canvas) {
		if (mBookCoverTopLeftDrawable != null) {
			canvas.save();
			canvas.translate(folderTransX1, folderTransY1);
			mBookCoverTopLeftDrawable.draw(canvas);
			canvas.restore();
		}
	}

	protected void drawTopRightCover(Canvas canvas) {
		drawTopLeftCover(canvas);
		if (mBookCoverTopRightDrawable != null) {
			canvas.save();
			canvas.translate(folderTransX2, folderTransY2);
			mBookCoverTopRightDrawable.draw(canvas);
			canvas.restore();
		}
	}

	protected void drawBottomLeftCover(Canvas canvas) {
		drawTopRightCover(canvas);
		if (mBookCoverBottomLeftDrawable != null) {
			canvas.save();
			canvas.translate(folderTransX3, folderTransY3);
			mBookCoverBottomLeftDrawable.draw(canvas);
			canvas.restore();
		}
	}

	protected void drawBottomRightCover(Canvas canvas) {
		drawBottomLeftCover(canvas);
		if (mBookCoverBottomRightDrawable != null) {
			canvas.save();
			// Limits the bottom-right cover to its cell, from the cell's top-left to the right
			// inner edge and the view bottom. When it slides out toward mImageViewWidth, it
			// disappears at the folder's inner edge instead of drawing past it.
			canvas.clipRect(mInnerBookPaddingLeft + mBookPaddingBGLeft + mInnerBookWidth + mInnerBookHorPadding, mBookPaddingBGTop + mInnerBookPaddingTop + mInnerBookHeight + mInnerBookVelPadding, mImageViewWidth - mBookPaddingBGRight - mInnerBookPaddingRight, mImageViewHeight);
			canvas.translate(folderTransX4, folderTransY4);
			mBookCoverBottomRightDrawable.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * The vertical shift applied in onDraw; subclasses may override it.
	 */
	protected float getTopOffset() {
		return BKSH_PADDING_TOP;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// Runs once per process, with the first positive width. Views measured later with a
		// different width reuse these static sizes, and a zero width falls to the else branch.
		if (width > 0 && BKSH_IMAGE_VIEW_HEIGHT == -1) {//正确赋值只执行一次
			mSingleBookWidth = width - mBookPaddingBGLeft - mBookPaddingBGRight;//单本书封面宽度
			// Integer division keeps the 3:4 ratio: 240*4/3 = 320.
			mSingleBookHeight = mSingleBookWidth * 4 / 3;//单本书封面高度，宽高比3:4
			mInnerBookWidth = (mSingleBookWidth - mInnerBookPaddingLeft - mInnerBookPaddingRight - mInnerBookHorPadding) >> 1;//内书宽度
			mInnerBookHeight = mInnerBookWidth * 4 / 3;//内书高度
			mInnerBookPaddingTop = ((mSingleBookHeight - (mInnerBookHeight << 1) - mInnerBookVelPadding) >> 1);//竖直居中
			mInnerBookPaddingBottom = mInnerBookPaddingTop;
			BKSH_PADDING_TOP = mPaddingTop;
			mCenterImageviewHeightTop = mPaddingTop + mBookPaddingBGTop + (mSingleBookHeight >> 1);//单图中心距离上面的高度
			BKSH_CENTER_IMAGE_VIEW_HEIGHT_TOP = mCenterImageviewHeightTop;
			mCenterImageviewWidth = width >> 1;
			// Example: 94/240 ≈ 0.392, the scale the single cover ends at when it merges into a
			// folder slot.
			mScaleSmallInner = (float) mInnerBookWidth / mSingleBookWidth;//内外比例
			mImageViewHeight = mPaddingTop + mBookPaddingBGTop + mBookPaddingBGBottom + mSingleBookHeight;//view高度
			BKSH_IMAGE_VIEW_HEIGHT = mImageViewHeight;
			mImageViewWidth = width;
			mCenterImageviewHeightBottom = mImageViewHeight - mCenterImageviewHeightTop;//下面的高度
			mCenterSmallImageviewWidth = mBookPaddingBGLeft + mInnerBookPaddingLeft + (mInnerBookWidth >> 1);
			mCenterSmallImageviewHeight = mBookPaddingBGTop + mInnerBookPaddingTop + mPaddingTop + (mInnerBookHeight >> 1);//一个里面的小书籍高度
			BKSH_CENTER_SMALL_IMAGE_VIEW_HEIGHT = mCenterSmallImageviewHeight;//小图标中心距离上面的高度
			clipRect = new Rect(mBookPaddingBGLeft, mPaddingTop + mBookPaddingBGTop, mImageViewWidth - mBookPaddingBGRight, mImageViewHeight - mBookPaddingBGBottom);
		} else {//其余不用重新计算
			mCenterImageviewHeightTop = mPaddingTop + mBookPaddingBGTop + (mSingleBookHeight >> 1);//单图中心距离上面的高度
			mImageViewHeight = mPaddingTop + mBookPaddingBGTop + mBookPaddingBGBottom + mSingleBookHeight;//view高度
			mCenterImageviewHeightBottom = mImageViewHeight - mCenterImageviewHeightTop;//下面的高度
			mCenterSmallImageviewHeight = mBookPaddingBGTop + mInnerBookPaddingTop + mPaddingTop + (mInnerBookHeight >> 1);//书图标中心高度
			clipRect = new Rect(mBookPaddingBGLeft, mPaddingTop + mBookPaddingBGTop, mImageViewWidth - mBookPaddingBGRight, mImageViewHeight - mBookPaddingBGBottom);
		}
		// Re-applies bounds on every measure, so drawables created before the sizes were known get
		// the correct size.
		initDrawableBounds();
		setMeasuredDimension(width, mImageViewHeight);
	}

	protected void initDrawableBounds() {
		if (mBookCoverDrawable != null) {//单图
			mBookCoverDrawable.initBound(0, 0, mSingleBookWidth, mSingleBookHeight);
		}
		if (mBookCoverTopLeftDrawable != null) {//文件夹内书籍
			mBookCoverTopLeftDrawable.initBound(0, 0, mInnerBookWidth, mInnerBookHeight);
		}
		if (mBookCoverTopRightDrawable != null) {
			mBookCoverTopRightDrawable.initBound(0, 0, mInnerBookWidth, mInnerBookHeight);
		}
		if (mBookCoverBottomLeftDrawable != null) {
			mBookCoverBottomLeftDrawable.initBound(0, 0, mInnerBookWidth, mInnerBookHeight);
		}
		if (mBookCoverBottomRightDrawable != null) {
			mBookCoverBottomRightDrawable.initBound(0, 0, mInnerBookWidth, mInnerBookHeight);
		}
		if (mClassfyNameDrawable != null) {
			mClassfyNameDrawable.setBounds(0, 0, mSingleBookWidth, FolderNameDrawable.HEIGHT);
		}
	}

	/**
	 * The start and end values must already be set (for example with setBookInFoldAnimArgs). The
	 * animation's initialize then installs the interpolator and listener.
	 */
	public void startTransAnimation(long duration) {
		folderTransAnim.setDuration(duration);
		this.startAnimation(folderTransAnim);
	}

	public void startSigleTransAnimation(long duration) {
		singleTransAnim.setDuration(duration);
		this.startAnimation(singleTransAnim);
	}

	public void startBGChangeAnimation(long duration) {
		bgChangeAnim.setDuration(duration);
		this.startAnimation(bgChangeAnim);
	}

	/**
	 * Builds the drawable for a slot and loads its bitmap. The holder must already be in
	 * childHolders (index 0 for the centre position); otherwise getChildHolderAt returns null and
	 * the next line throws.
	 */
	public void setCover(Context context, int drawablePosition, Bitmap defaultCover, String coverPath, boolean fromNet, boolean useBookCover, boolean userItemOnline, boolean userItemPlaying) {
		BookHolder holder;
		if (drawablePosition == mBookCenterPosition) {
			holder = getChildHolderAt(0);
		} else {
			holder = getChildHolderAt(drawablePosition);
		}
		holder.mdownloadId = holder.bookStatus.mId;
		holder.mCoverPath = coverPath;
		// A book id of 0 skips both free checks, and the same zero test is passed on as the
		// store-book flag.
		boolean isLimitFree = holder.mBookId != 0 && FreeLimitManager.getInstance().isLimitFree(String.valueOf(holder.mBookId));
		boolean isHasShowTempAsset = holder.mBookId != 0 && TempAssetManager.getInstance().isLimitFree(String.valueOf(holder.mBookId));
		// The recommend flag is cleared when only the temp-asset check matches.
		if (!isLimitFree && isHasShowTempAsset) {
			holder.mIsShelfRecommend = false;
		}
		// The drawable is created first so that loadCover has a target for the bitmap.
		initCoverDrawable(context, drawablePosition, holder.mBookName, holder.mBookPath, defaultCover, holder.bookStatus, useBookCover, userItemOnline, holder.mBookEditType, holder.mBookType, holder.mResourceType, holder.mResourceId, holder.mResourceName, holder.mIsShelfRecommend, holder.mIsPlayingVoice, holder.mBookId == 0, isLimitFree || isHasShowTempAsset, holder.mIsShowRemindTag);
		if (holder.mIsShowRemindTag) {
			// Logs a remind impression on every call that shows the remind tag.
			BehaviorLogger.showPriceRemindBook(holder.mBookId + "", holder.mBookName);
		}
		loadCover(holder, drawablePosition);
	}

	/**
	 * Finds the first holder with this book path, stores the new cover path and sets the loaded
	 * bitmap on the matching drawable. A lone holder maps to the centre position, and otherwise
	 * the index is the slot. It returns true on a path match even if no drawable exists, and false
	 * on an empty path or no match.
	 */
	public boolean setCover(String bookPath, String coverPath) {
		if (!StringUtil.isEmptyNull(bookPath)) {
			int count = getChildHolderCount();
			for (int index = 0; index < count; index++) {
				BookHolder bookHolder = getChildHolderAt(index);
				LOG.I("LOF", "holder.mBookPath:" + bookHolder.mBookPath + " bookPath:" + bookPath);
				int drawablePosition = count == 1 ? mBookCenterPosition : index;
				if (bookHolder.mBookPath.equals(bookPath)) {
					bookHolder.mCoverPath = coverPath;
					BookCoverDrawable bookCoverDrawable = getPostionDrawable(drawablePosition);
					if (bookCoverDrawable != null) {
						bookCoverDrawable.setCover(VolleyLoader.getInstance().get(coverPath, mSingleBookWidth, mSingleBookHeight));
						ViewCompat.postInvalidateOnAnimation(this);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Replaces the drawable at the given position with a new one. Grid slots get folder-book mode
	 * and inner-size bounds, and the centre gets single-cover bounds. An unrecognised position
	 * leaves every drawable unchanged.
	 */
	protected void initCoverDrawable(Context context, int drawablePosition, String name, String bookPath, Bitmap defaultCover, DownloadState bookStatus, boolean useBookCover, boolean userItemOnline, byte mBookEditType, int mBookType, int mTextType, int mCategoryId, String mCategoryName, boolean isShelfRecommend, boolean isPlayingVoice, boolean isBookStoreBook, boolean isLimitFreeBook, boolean isShowRemindTag) {
		switch (drawablePosition) {
		case mBookTopLeftPosition:
			mBookCoverTopLeftDrawable = new BookCoverDrawable(context, name, bookPath, defaultCover, bookStatus, useBookCover, userItemOnline, mBookEditType, mBookType, mTextType, mCategoryId, mCategoryName, isBookStoreBook);
			mBookCoverTopLeftDrawable.COVER_BITMAP_WIDTH = 35;
			mBookCoverTopLeftDrawable.COVER_BITMAP_HEIGHT = 48;
			mBookCoverTopLeftDrawable.setmIsFolderBook(true);
			mBookCoverTopLeftDrawable.setLimitFree(isLimitFreeBook);
			mBookCoverTopLeftDrawable.setmIsShelfRecommend(isShelfRecommend);
			mBookCoverTopLeftDrawable.setIsPriceRemind(isShowRemindTag);
			mBookCoverTopLeftDrawable.initBound(0, 0, mInnerBookWidth, mInnerBookHeight);
			mBookCoverTopLeftDrawable.createDrawableIfPlaying(isPlayingVoice, this);
			break;
		case mBookTopRightPosition:
			mBookCoverTopRightDrawable = new BookCoverDrawable(context, name, bookPath, defaultCover, bookStatus, useBookCover, userItemOnline, mBookEditType, mBookType, mTextType, mCategoryId, mCategoryName, isBookStoreBook);
			mBookCoverTopRightDrawable.COVER_BITMAP_WIDTH = 35;
			mBookCoverTopRightDrawable.COVER_BITMAP_HEIGHT = 48;
			mBookCoverTopRightDrawable.setmIsFolderBook(true);
			mBookCoverTopRightDrawable.setLimitFree(isLimitFreeBook);
			mBookCoverTopRightDrawable.setmIsShelfRecommend(isShelfRecommend);
			mBookCoverTopRightDrawable.setIsPriceRemind(isShowRemindTag);
			mBookCoverTopRightDrawable.initBound(0, 0, mInnerBookWidth, mInnerBookHeight);
			mBookCoverTopRightDrawable.createDrawableIfPlaying(isPlayingVoice, this);
			break;
		case mBookBottomLeftPosition:
			mBookCoverBottomLeftDrawable = new BookCoverDrawable(context, name, bookPath, defaultCover, bookStatus, useBookCover, userItemOnline, mBookEditType, mBookType, mTextType, mCategoryId, mCategoryName, isBookStoreBook);
			mBookCoverBottomLeftDrawable.COVER_BITMAP_WIDTH = 35;
			mBookCoverBottomLeftDrawable.COVER_BITMAP_HEIGHT = 48;
			mBookCoverBottomLeftDrawable.setmIsFolderBook(true);
			mBookCoverBottomLeftDrawable.setLimitFree(isLimitFreeBook);
			mBookCoverBottomLeftDrawable.setmIsShelfRecommend(isShelfRecommend);
			mBookCoverBottomLeftDrawable.setIsPriceRemind(isShowRemindTag);
			mBookCoverBottomLeftDrawable.initBound(0, 0, mInnerBookWidth, mInnerBookHeight);
			mBookCoverBottomLeftDrawable.createDrawableIfPlaying(isPlayingVoice, this);
			break;
		case mBookBottomRightPosition:
			mBookCoverBottomRightDrawable = new BookCoverDrawable(context, name, bookPath, defaultCover, bookStatus, useBookCover, userItemOnline, mBookEditType, mBookType, mTextType, mCategoryId, mCategoryName, isBookStoreBook);
			mBookCoverBottomRightDrawable.COVER_BITMAP_WIDTH = 35;
			mBookCoverBottomRightDrawable.COVER_BITMAP_HEIGHT = 48;
			mBookCoverBottomRightDrawable.setmIsFolderBook(true);
			mBookCoverBottomRightDrawable.setLimitFree(isLimitFreeBook);
			mBookCoverBottomRightDrawable.setmIsShelfRecommend(isShelfRecommend);
			mBookCoverBottomRightDrawable.setIsPriceRemind(isShowRemindTag);
			mBookCoverBottomRightDrawable.initBound(0, 0, mInnerBookWidth, mInnerBookHeight);
			mBookCoverBottomRightDrawable.createDrawableIfPlaying(isPlayingVoice, this);
			break;
		case mBookCenterPosition:
			mBookCoverDrawable = new BookCoverDrawable(context, name, bookPath, defaultCover, bookStatus, useBookCover, userItemOnline, mBookEditType, mBookType, mTextType, mCategoryId, mCategoryName, isBookStoreBook);
			mBookCoverDrawable.setmIsFolderBook(false);
			mBookCoverDrawable.setLimitFree(isLimitFreeBook);
			mBookCoverDrawable.setmIsShelfRecommend(isShelfRecommend);
			mBookCoverDrawable.setIsPriceRemind(isShowRemindTag);
			mBookCoverDrawable.initBound(0, 0, mSingleBookWidth, mSingleBookHeight);
			mBookCoverDrawable.createDrawableIfPlaying(isPlayingVoice, this);
			break;
		}
	}

	/**
	 * An empty cover path is first filled from a path derived from the book's image URL. Book type
	 * 13 loads no bitmap here and only asks for a redraw. Otherwise a cached bitmap is applied at
	 * once without animation, and a cache miss goes to requestCover.
	 */
	protected void loadCover(BookHolder holder, int drawablePosition) {
		if (TextUtils.isEmpty(holder.mCoverPath)) {
			holder.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(ShelfSyncManager.getBookImageUrl(holder.mBookType, holder.mBookId));
		}
		if (holder.mBookType == 13) {
			ViewCompat.postInvalidateOnAnimation(this);
		} else {
			Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.mCoverPath, mSingleBookWidth == -1 ? 0 : mSingleBookWidth, mSingleBookHeight == -1 ? 0 : mSingleBookHeight);
			if (!BitmapUtil.isRecycle(bitmap)) {
				setCoverBitmap(drawablePosition, bitmap, false);
			} else {
				requestCover(holder, drawablePosition);
			}
		}
	}

	/**
	 * Loads asynchronously. Errors are ignored, so the cover keeps whatever bitmap it had.
	 */
	protected void requestCover(BookHolder holder, final int drawablePosition) {
		VolleyLoader.getInstance().get(this, ShelfSyncManager.getBookImageUrl(holder.mBookType, holder.mBookId), holder.mCoverPath, new ImageListener() {
			@Override
			public void onErrorResponse(ErrorVolley error) {

			}

			@Override
			public void onResponse(ImageContainer container, boolean immediate) {
				if (!BitmapUtil.isRecycle(container.mBitmap)) {
					BookHolder holder;
					// Looks up the holder again on response, because the view may have been given
					// new holders while the request ran.
					if (drawablePosition == mBookCenterPosition) {
						holder = getChildHolderAt(0);
					} else {
						holder = getChildHolderAt(drawablePosition);
					}
					// Applies the bitmap only if its cache key still equals the holder's current
					// cover path, so a late response for an earlier book does not overwrite the
					// current cover.
					if (container != null && container.mCacheKey != null && holder != null && container.mCacheKey.equals(holder.mCoverPath) && !BitmapUtil.isRecycle(container.mBitmap)) {
						setCoverBitmap(drawablePosition, container.mBitmap, true);
					}
				}
			}
		}, mSingleBookWidth == -1 ? 0 : mSingleBookWidth, mSingleBookHeight == -1 ? 0 : mSingleBookHeight, drawablePosition);
	}

	/**
	 * Sets the bitmap on the slot's drawable if it exists, then either animates the cover (network
	 * loads) or marks it finished (cache hits), and requests a redraw.
	 */
	protected void setCoverBitmap(int drawablePosition, Bitmap bitmap, boolean startAnim) {
		switch (drawablePosition) {
		case mBookTopLeftPosition:
			if (mBookCoverTopLeftDrawable != null) {
				mBookCoverTopLeftDrawable.setCover(bitmap);
			}
			break;
		case mBookTopRightPosition:
			if (mBookCoverTopRightDrawable != null) {
				mBookCoverTopRightDrawable.setCover(bitmap);
			}
			break;
		case mBookBottomLeftPosition:
			if (mBookCoverBottomLeftDrawable != null) {
				mBookCoverBottomLeftDrawable.setCover(bitmap);
			}
			break;
		case mBookBottomRightPosition:
			if (mBookCoverBottomRightDrawable != null) {
				mBookCoverBottomRightDrawable.setCover(bitmap);
			}
			break;
		case mBookCenterPosition:
			if (mBookCoverDrawable != null) {
				mBookCoverDrawable.setCover(bitmap);
			}
			break;
		default:
			break;
		}
		startCoverAnimation(drawablePosition, startAnim);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	/**
	 * Animation indexes are 0 for the centre cover and slot + 1 (1 to 4) for grid covers, matching
	 * animOffsets. Without animation, the drawable's time is set straight to 1, its finished
	 * state.
	 */
	private void startCoverAnimation(int drawablePosition, boolean startAnim) {
		switch (drawablePosition) {
		case mBookTopLeftPosition:
			if (mBookCoverTopLeftDrawable != null) {
				if (startAnim) {
					this.startAnimation(coverAnimation, mBookTopLeftPosition + 1);
				} else {
					mBookCoverTopLeftDrawable.interpolatedTime = 1.0f;
				}
			}
			break;
		case mBookTopRightPosition:
			if (mBookCoverTopRightDrawable != null) {
				if (startAnim) {
					this.startAnimation(coverAnimation, mBookTopLeftPosition + 2);
				} else {
					mBookCoverTopRightDrawable.interpolatedTime = 1.0f;
				}
			}
			break;
		case mBookBottomLeftPosition:
			if (mBookCoverBottomLeftDrawable != null) {
				if (startAnim) {
					this.startAnimation(coverAnimation, mBookTopLeftPosition + 3);
				} else {
					mBookCoverBottomLeftDrawable.interpolatedTime = 1.0f;
				}
			}
			break;
		case mBookBottomRightPosition:
			if (mBookCoverBottomRightDrawable != null) {
				if (startAnim) {
					this.startAnimation(coverAnimation, mBookTopLeftPosition + 4);
				} else {
					mBookCoverBottomRightDrawable.interpolatedTime = 1.0f;
				}
			}
			break;
		case mBookCenterPosition:
			if (mBookCoverDrawable != null) {
				if (startAnim) {
					this.startAnimation(coverAnimation, mBookTopLeftPosition);
				} else {
					mBookCoverDrawable.interpolatedTime = 1.0f;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs for 500ms. initialize is called each time the view starts it, so the duration and
	 * listener are set again on every start. When it ends, any paused drawable animations are
	 * resumed.
	 */
	private class CoverAnimation extends Animation {

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			this.setDuration(500);
			this.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					resumeAllAnimations();
				}
			});
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Writes the view's field, not the parameter, so setDrawableInterpolatedTime can use
			// it.
			BookImageView.this.interpolatedTime = interpolatedTime;
			setDrawableInterpolatedTime();
			invalidate();
		}
	}

	/**
	 * Each active index (not -1) gets interpolatedTime plus its offset, capped at 1. Inactive
	 * indexes and null drawables are left alone.
	 */
	public void setDrawableInterpolatedTime() {//按各封面的动画偏移更新插值时间，最大为1
		if (animOffsets[0] != -1) {
			if (mBookCoverDrawable != null) {
				mBookCoverDrawable.interpolatedTime = interpolatedTime + animOffsets[0];
				if (mBookCoverDrawable.interpolatedTime > 1.0f) {
					mBookCoverDrawable.interpolatedTime = 1.0f;
				}
			}
		}
		if (animOffsets[mBookTopLeftPosition + 1] != -1) {
			if (mBookCoverTopLeftDrawable != null) {
				mBookCoverTopLeftDrawable.interpolatedTime = interpolatedTime + animOffsets[mBookTopLeftPosition + 1];
				if (mBookCoverTopLeftDrawable.interpolatedTime > 1.0f) {
					mBookCoverTopLeftDrawable.interpolatedTime = 1.0f;
				}
			}
		}
		if (animOffsets[mBookTopLeftPosition + 2] != -1) {
			if (mBookCoverTopRightDrawable != null) {
				mBookCoverTopRightDrawable.interpolatedTime = interpolatedTime + animOffsets[mBookTopLeftPosition + 2];
				if (mBookCoverTopRightDrawable.interpolatedTime > 1.0f) {
					mBookCoverTopRightDrawable.interpolatedTime = 1.0f;
				}
			}
		}
		if (animOffsets[mBookTopLeftPosition + 3] != -1) {
			if (mBookCoverBottomLeftDrawable != null) {
				mBookCoverBottomLeftDrawable.interpolatedTime = interpolatedTime + animOffsets[mBookTopLeftPosition + 3];
				if (mBookCoverBottomLeftDrawable.interpolatedTime > 1.0f) {
					mBookCoverBottomLeftDrawable.interpolatedTime = 1.0f;
				}
			}
		}
		if (animOffsets[mBookTopLeftPosition + 4] != -1) {
			if (mBookCoverBottomRightDrawable != null) {
				mBookCoverBottomRightDrawable.interpolatedTime = interpolatedTime + animOffsets[mBookTopLeftPosition + 4];
				if (mBookCoverBottomRightDrawable.interpolatedTime > 1.0f) {
					mBookCoverBottomRightDrawable.interpolatedTime = 1.0f;
				}
			}
		}
	}

	/**
	 * Index 0 is the centre cover and 1 to 4 the grid slots; -1 marks a cover that is not
	 * animating.
	 */
	private float[] animOffsets = new float[] { -1f, -1f, -1f, -1f, -1f };

	/**
	 * Because the shared animation restarts from 0, covers already running keep their progress by
	 * adding the current time to their offsets. Example: top-left is at 0.4 when top-right loads,
	 * so its offset becomes 0.4; at t 0.1 top-left shows 0.5 and top-right 0.1. The view animation
	 * starts only while the view is visible.
	 */
	public void startAnimation(Animation animation, int animationIndex) {
		for (int i = 0; i < animOffsets.length; i++) {
			if (animOffsets[i] != -1) {
				animOffsets[i] = animOffsets[i] + interpolatedTime;
			}
		}
		animOffsets[animationIndex] = 0;
		if (getVisibility() == VISIBLE) {
			super.startAnimation(animation);
		}
	}

	public void setmIStartViewVisibleListener(ViewVisibleListener mIStartViewVisibleListener) {
		this.startViewVisibleListener = mIStartViewVisibleListener;
	}

	public void setmITransAnimationListener(AnimationStatusCallback mITransAnimationListener) {
		this.transAnimationListener = mITransAnimationListener;
	}

	public void setIBgAnimationListener(AnimationListener iBgAnimationListener) {
		this.bgAnimationListener = iBgAnimationListener;
	}

	/**
	 * Moves the four inner covers and the background rectangle and blends bgColor, all from the
	 * same eased progress. It reports 1 at start and 2 at end to transAnimationListener.
	 */
	protected class FolderTransAnimation extends Animation {
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			setInterpolator(new AccelerateDecelerateInterpolator());
			setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (transAnimationListener != null) {
						transAnimationListener.onAnimationStatus(1);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (transAnimationListener != null) {
						transAnimationListener.onAnimationStatus(2);
					}
				}
			});
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear step between start and end. Example: start 48, end 157, t 0.5 gives 102.5.
			folderTransX1 = folderStartX1 + (folderEndX1 - folderStartX1) * interpolatedTime;
			folderTransX2 = folderStartX2 + (folderEndX2 - folderStartX2) * interpolatedTime;
			folderTransX3 = folderStartX3 + (folderEndX3 - folderStartX3) * interpolatedTime;
			folderTransX4 = folderStartX4 + (folderEndX4 - folderStartX4) * interpolatedTime;
			folderTransY1 = folderStartY1 + (folderEndY1 - folderStartY1) * interpolatedTime;
			folderTransY2 = folderStartY2 + (folderEndY2 - folderStartY2) * interpolatedTime;
			folderTransY3 = folderStartY3 + (folderEndY3 - folderStartY3) * interpolatedTime;
			folderTransY4 = folderStartY4 + (folderEndY4 - folderStartY4) * interpolatedTime;
			bgLeft = mStartBGAnimationLeft + (mEndBGAnimationLeft - mStartBGAnimationLeft) * interpolatedTime;
			bgRight = mStartBGAnimationRight + (mEndBGAnimationRight - mStartBGAnimationRight) * interpolatedTime;
			bgTop = mStartBGAnimationTop + (mEndBGAnimationTop - mStartBGAnimationTop) * interpolatedTime;
			bgBottom = mStartBGAnimationBottom + (mEndBGAnimationBottom - mStartBGAnimationBottom) * interpolatedTime;
			bgColor = Util.getColor(interpolatedTime, bgStartColor, bgEndColor);
			reDraw();
		}
	}

	/**
	 * Moves and scales the single cover and animates the background with the same progress. It
	 * reports start and end the same way as FolderTransAnimation.
	 */
	protected class SingleTransAnimation extends Animation {
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			setInterpolator(new AccelerateDecelerateInterpolator());
			setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (transAnimationListener != null) {
						transAnimationListener.onAnimationStatus(1);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (transAnimationListener != null) {
						transAnimationListener.onAnimationStatus(2);
					}
				}
			});
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			coverTransX = singleStartLeft + (singleEndLeft - singleStartLeft) * interpolatedTime;
			coverTransY = singleStartTop + (singleEndTop - singleStartTop) * interpolatedTime;
			coverScale = singleStartScale + (singleEndScale - singleStartScale) * interpolatedTime;
			bgLeft = mStartBGAnimationLeft + (mEndBGAnimationLeft - mStartBGAnimationLeft) * interpolatedTime;
			bgRight = mStartBGAnimationRight + (mEndBGAnimationRight - mStartBGAnimationRight) * interpolatedTime;
			bgTop = mStartBGAnimationTop + (mEndBGAnimationTop - mStartBGAnimationTop) * interpolatedTime;
			bgBottom = mStartBGAnimationBottom + (mEndBGAnimationBottom - mStartBGAnimationBottom) * interpolatedTime;
			bgColor = Util.getColor(interpolatedTime, bgStartColor, bgEndColor);
			reDraw();
		}
	}

	/**
	 * Animates only the background rectangle and colour, and reports start and end to
	 * bgAnimationListener.
	 */
	protected class BgChangeAnimation extends Animation {
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			setInterpolator(new AccelerateDecelerateInterpolator());
			setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (bgAnimationListener != null) {
						bgAnimationListener.onAnimationStatus(1);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (bgAnimationListener != null) {
						bgAnimationListener.onAnimationStatus(2);
					}
				}
			});
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			bgLeft = mStartBGAnimationLeft + (mEndBGAnimationLeft - mStartBGAnimationLeft) * interpolatedTime;
			bgRight = mStartBGAnimationRight + (mEndBGAnimationRight - mStartBGAnimationRight) * interpolatedTime;
			bgTop = mStartBGAnimationTop + (mEndBGAnimationTop - mStartBGAnimationTop) * interpolatedTime;
			bgBottom = mStartBGAnimationBottom + (mEndBGAnimationBottom - mStartBGAnimationBottom) * interpolatedTime;
			bgColor = Util.getColor(interpolatedTime, bgStartColor, bgEndColor);
			ViewCompat.postInvalidateOnAnimation(BookImageView.this);
		}
	}

	/**
	 * Each cover moves one cell forward: top-left to top-right, top-right to bottom-left,
	 * bottom-left to bottom-right. Bottom-right slides right to the view width, where
	 * drawBottomRightCover's clip hides it.
	 */
	public void setBookInFoldAnimArgs() {
		folderStartX1 = mInnerBookPaddingLeft + mBookPaddingBGLeft;
		folderStartX2 = mInnerBookPaddingLeft + mBookPaddingBGLeft + mInnerBookWidth + mInnerBookHorPadding;
		folderStartX3 = mInnerBookPaddingLeft + mBookPaddingBGLeft;
		folderStartX4 = mInnerBookPaddingLeft + mBookPaddingBGLeft + mInnerBookWidth + mInnerBookHorPadding;
		folderStartY1 = mBookPaddingBGTop + mInnerBookPaddingTop;
		folderStartY2 = mBookPaddingBGTop + mInnerBookPaddingTop;
		folderStartY3 = mBookPaddingBGTop + mInnerBookPaddingTop + mInnerBookHeight + mInnerBookVelPadding;
		folderStartY4 = mBookPaddingBGTop + mInnerBookPaddingTop + mInnerBookHeight + mInnerBookVelPadding;
		folderEndX1 = folderStartX2;
		folderEndX2 = folderStartX3;
		folderEndX3 = folderStartX4;
		folderEndX4 = mImageViewWidth;
		folderEndY1 = folderStartY2;
		folderEndY2 = folderStartY3;
		folderEndY3 = folderStartY4;
		folderEndY4 = folderStartY4;
	}

	/**
	 * Moves the cover from its padded position to the top-right inner cell while it shrinks to
	 * mScaleSmallInner, with the colour going from light to dark. The background rectangle values
	 * are not changed here.
	 */
	public void setSingleBookAnimArgs() {
		singleStartLeft = mBookPaddingBGLeft;
		singleStartTop = mBookPaddingBGTop;
		singleEndLeft = mInnerBookPaddingLeft + mBookPaddingBGLeft + mInnerBookWidth + mInnerBookHorPadding;
		singleEndTop = mBookPaddingBGTop + mInnerBookPaddingTop;
		singleStartScale = 1f;
		singleEndScale = mScaleSmallInner;
		bgStartColor = lightBgColor;
		bgEndColor = darkBgColor;
	}

	/**
	 * Grows the background by mBookEnlargeValue on every side. Example: width 240, padding 30,
	 * enlarge 15 gives left 30 to 15 and right 270 to 285.
	 */
	public void setEnlargeBgAnimArgs() {
		mStartBGAnimationLeft = mBookPaddingBGLeft;
		mStartBGAnimationRight = mBookPaddingBGLeft + mSingleBookWidth;
		mStartBGAnimationTop = mBookPaddingBGTop;
		mStartBGAnimationBottom = mBookPaddingBGTop + mSingleBookHeight;
		mEndBGAnimationLeft = mBookPaddingBGLeft - mBookEnlargeValue;
		mEndBGAnimationRight = mBookPaddingBGLeft + mSingleBookWidth + mBookEnlargeValue;
		mEndBGAnimationTop = mBookPaddingBGTop - mBookEnlargeValue;
		mEndBGAnimationBottom = mBookPaddingBGTop + mSingleBookHeight + mBookEnlargeValue;
		bgStartColor = lightBgColor;
		bgEndColor = darkBgColor;
	}

	/**
	 * The reverse of setEnlargeBgAnimArgs: shrinks back to the cover rectangle and fades from dark
	 * to light.
	 */
	public void setReduceBgAnimArgs() {
		mStartBGAnimationLeft = mBookPaddingBGLeft - mBookEnlargeValue;
		mStartBGAnimationRight = mBookPaddingBGLeft + mSingleBookWidth + mBookEnlargeValue;
		mStartBGAnimationTop = mBookPaddingBGTop - mBookEnlargeValue;
		mStartBGAnimationBottom = mBookPaddingBGTop + mSingleBookHeight + mBookEnlargeValue;
		mEndBGAnimationLeft = mBookPaddingBGLeft;
		mEndBGAnimationRight = mBookPaddingBGLeft + mSingleBookWidth;
		mEndBGAnimationTop = mBookPaddingBGTop;
		mEndBGAnimationBottom = mBookPaddingBGTop + mSingleBookHeight;
		bgStartColor = darkBgColor;
		bgEndColor = lightBgColor;
	}

	/**
	 * The bounds use the current mSingleBookWidth, which is -1 before the first measure;
	 * initDrawableBounds sets them again on measure.
	 */
	public void setmClassfyNameDrawable(FolderNameDrawable mClassfyNameDrawable) {
		this.mClassfyNameDrawable = mClassfyNameDrawable;
		mClassfyNameDrawable.setBounds(0, 0, mSingleBookWidth, FolderNameDrawable.HEIGHT);
	}

	public void setBookCoverDrawableTopLeft(BookCoverDrawable bookCoverDrawableTopLeft) {
		this.mBookCoverTopLeftDrawable = bookCoverDrawableTopLeft;
	}

	public void setBookCoverDrawableTopRight(BookCoverDrawable bookCoverDrawableTopRight) {
		this.mBookCoverTopRightDrawable = bookCoverDrawableTopRight;
	}

	public void setBookCoverDrawableBottomLeft(BookCoverDrawable bookCoverDrawableBottomLeft) {
		this.mBookCoverBottomLeftDrawable = bookCoverDrawableBottomLeft;
	}

	public ImageStatus getmImageStatus() {
		return mImageStatus;
	}

	/**
	 * postInvalidate lets this be called from threads other than the UI thread.
	 */
	public void setmImageStatus(ImageStatus mImageStatus) {
		this.mImageStatus = mImageStatus;
		postInvalidate();
	}

	public void incFolderSelectedBookCounts() {
		folderSelectedCount++;
	}

	/**
	 * Never goes below zero.
	 */
	public void decFolderSelectedBookCounts() {
		folderSelectedCount--;
		if (folderSelectedCount < 0) {
			folderSelectedCount = 0;
		}
	}

	public void setFolderSelectedBookCounts(int num) {
		folderSelectedCount = num;
	}

	public void setFolderName(String className) {
		this.folderName = className;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderBgAlpha(int folderBgAlpha) {
		this.folderBgAlpha = folderBgAlpha;
	}

	public BookHolder getChildHolderAt(int index) {
		// Returns null past the end; a negative index still reaches ArrayList.get and throws.
		return childHolders.size() <= index ? null : childHolders.get(index);
	}

	public int getChildHolderCount() {
		return childHolders.size();
	}

	public void setBookCounts(int bookCounts) {
		this.bookCounts = bookCounts;
	}

	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	public BookCoverDrawable getBookCoverDrawable() {
		return this.mBookCoverDrawable;
	}

	/**
	 * 添加书籍BookHolder，文件夹最多显示MAX_SHOW_CHILD本书，依次添加到末尾
	 */
	public boolean addChildHolder(BookHolder holder) {
		if (childHolders.size() < MAX_SHOW_CHILD && !childHolders.contains(holder)) {
			childHolders.add(holder);
			return true;
		}
		return false;
	}

	/**
	 * Puts the holder at the front. When the list is full, a new holder pushes out the last one
	 * and a holder already present is rejected. Below the cap it inserts without checking for
	 * duplicates.
	 */
	public boolean insertChildHolder(BookHolder holder) {
		//如果此时已满，则去掉最后一个
		if (childHolders.size() == MAX_SHOW_CHILD && !childHolders.contains(holder)) {
			childHolders.remove(MAX_SHOW_CHILD - 1);
			childHolders.add(0, holder);
		} else if (childHolders.size() < MAX_SHOW_CHILD) {
			childHolders.add(0, holder);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Resets the folder slots and background state so the view can be bound again. It leaves
	 * mBookCoverDrawable, pushCount and folderSelectedCount as they are.
	 */
	public void clearChild() {
		childHolders.clear();
		mBookCoverTopLeftDrawable = null;
		mBookCoverTopRightDrawable = null;
		mBookCoverBottomLeftDrawable = null;
		mBookCoverBottomRightDrawable = null;
		bgLeft = 0;
		bgRight = 0;
		bgTop = 0;
		bgBottom = 0;
		bgColor = lightBgColor;
		bgStartColor = lightBgColor;
		bgEndColor = darkBgColor;
		isBgEnlarge = false;
		mIsShowEnlargeBg = false;
		mImageStatus = ImageStatus.Normal;
	}

	public boolean isBgEnlarge;

	/**
	 * Goes through setPressed, so the colour filter changes only under that method's conditions.
	 */
	public void setDrawableColorFilter(boolean setColorFilter) {
		setPressed(setColorFilter);
	}

	public void reset() {
		if (mBookCoverDrawable != null) {
			mBookCoverDrawable.reset();
		}
		if (mBookCoverBottomLeftDrawable != null) {
			mBookCoverBottomLeftDrawable.reset();
		}
		if (mBookCoverBottomRightDrawable != null) {
			mBookCoverBottomRightDrawable.reset();
		}
		if (mBookCoverTopLeftDrawable != null) {
			mBookCoverTopLeftDrawable.reset();
		}
		if (mBookCoverTopRightDrawable != null) {
			mBookCoverTopRightDrawable.reset();
		}
	}

	/**
	 * Marks every cover inactive and zeroes the progress, so the next startAnimation carries no
	 * old offsets.
	 */
	public void resetAnimation() {
		for (int i = 0; i < animOffsets.length; i++) {
			animOffsets[i] = -1;
		}
		interpolatedTime = 0;
	}

	public void reDraw() {
		ViewCompat.postInvalidateOnAnimation(this);
	}

	private void resumeAllAnimations() {
		if (mBookCoverDrawable != null) {
			mBookCoverDrawable.resumeAnimation();
		}
		if (mBookCoverBottomLeftDrawable != null) {
			mBookCoverBottomLeftDrawable.resumeAnimation();
		}
		if (mBookCoverBottomRightDrawable != null) {
			mBookCoverBottomRightDrawable.resumeAnimation();
		}
		if (mBookCoverTopLeftDrawable != null) {
			mBookCoverTopLeftDrawable.resumeAnimation();
		}
		if (mBookCoverTopRightDrawable != null) {
			mBookCoverTopRightDrawable.resumeAnimation();
		}
	}

	@Override
	public void setVisibility(int visibility) {
		if (getVisibility() != visibility) {
			clearAnimation();
		}
		if (mBookCoverDrawable != null) {
			mBookCoverDrawable.setColorFilter(null);
			if (INVISIBLE == visibility) {
				mBookCoverDrawable.pauseAnimation();
			} else if (visibility == VISIBLE) {
				mBookCoverDrawable.resumeAnimation();
			}
		}
		super.setVisibility(visibility);
	}

	@Override
	public void setPressed(boolean pressed) {
		if (getParent() != null && getParent() instanceof AbsViewGridBookShelf) {
			AbsViewGridBookShelf gridBookShelf = ((AbsViewGridBookShelf) getParent());
			if (mBookCoverDrawable != null) {
				if (gridBookShelf.mEnterSelectMode) {
					mBookCoverDrawable.setColorFilter(null);
				} else {
					if (gridBookShelf.touchedPosition == gridBookShelf.indexOfChild(this) + gridBookShelf.getFirstVisiblePosition() && isPressed() != pressed) {
						if (pressed) {
							initGrayFilter();
							mBookCoverDrawable.setColorFilter(grayFilter);
						} else {
							mBookCoverDrawable.setColorFilter(null);
						}
						mBookCoverDrawable.setIsPress(pressed);
						super.setPressed(pressed);
						ViewCompat.postInvalidateOnAnimation(this);
					}
				}
			}
		}
	}

	/**
	 * Built once and reused. Each colour channel is scaled by 0.8 and raised by 0.7, and alpha is
	 * kept; for example a channel of 200 becomes 160.7.
	 */
	protected final void initGrayFilter() {
		if (grayFilter == null) {
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.set(new float[]
				{ 0.8f, 0, 0, 0, 0.7f
					, 0, 0.8f, 0, 0, 0.7f
					, 0, 0, 0.8f, 0, 0.7f
					, 0, 0, 0, 1, 0 });
			grayFilter = new ColorMatrixColorFilter(colorMatrix);
		}
	}

	/**
	 * Tests the touch against clipRect, which is null until the first measure.
	 */
	protected boolean isTouchInsideArea(MotionEvent me) {
		int x = (int) me.getX();
		int y = (int) me.getY();
		return getFolderRect().contains(x, y);
	}

	protected Rect getFolderRect() {
		return clipRect;
	}

	/**
	 * Returns null for a position without a drawable or for any value other than the five position
	 * constants.
	 */
	public BookCoverDrawable getPostionDrawable(int pos) {
		BookCoverDrawable drawable = null;
		switch (pos) {
		case mBookTopLeftPosition:
			drawable = mBookCoverTopLeftDrawable;
			break;
		case mBookTopRightPosition:
			drawable = mBookCoverTopRightDrawable;
			break;
		case mBookBottomLeftPosition:
			drawable = mBookCoverBottomLeftDrawable;
			break;
		case mBookBottomRightPosition:
			drawable = mBookCoverBottomRightDrawable;
			break;
		case mBookCenterPosition:
			drawable = mBookCoverDrawable;
			break;
		}
		return drawable;
	}

	/**
	 * Returning true forces the bottom shadow in drawBackground whatever the theme.
	 */
	protected boolean isWoodTheme() {
		return false;
	}
}
