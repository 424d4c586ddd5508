/*
 * Shows one picture from a Uri or an Album and lets the user position it under a fixed border. On
 * confirm it crops the bordered area to a 300x300 JPEG, saves it and uploads it as the account
 * avatar. Decoding runs loadBitmap, then readExifOrientation (size and rotation from EXIF), then
 * isPhotoValid (memory check and sample size), then decode and rotate; initCropView then fits the
 * image to the border. Both button bars share mModuleListener: module 0 retakes a photo or leaves,
 * module 1 crops and uploads, and the upload outcome returns through handleMessage as 8100 or
 * 8101. With UploadIconHelper.mIsSlice off, the border is hidden and the source file is uploaded
 * uncropped.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.ShelfModuleItem;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.download.FileUploader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.extension.view.listener.ModuleListener;
import app.permission.PermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityUploadIconEdit extends ActivityBase {
	public static final int EDIT_RE = 156;
	public static final int EDIT_EN = 157;
	public static final String KEY_UPLOAD_STATE = "upload_state";

	/**
	 * Every cropped icon is scaled to this size before it is saved.
	 */
	public static final int UPLOAD_ICON_WIDTH = 300;
	public static final int UPLOAD_ICON_HEIGHT = 300;

	/**
	 * Byte limit for a saved JPEG; saveBitmap keeps lowering the quality until the file fits.
	 */
	private static final int MAX_FILE_SIZE = 100000;

	private UploadIconImageView mImageView;
	private AlbumBorderView mBorderView;
	private Bitmap mOriginBitmap;
	private Bitmap mCroppedBitmap;
	private FileUploader mUploadTask;

	private AliquotLinearLayout_EX mEnterLayout;
	private AliquotLinearLayout_EX mExitLayout;

	private Rect mBorderRect;
	private String mSourcePath;
	/**
	 * Both files get the same cropped JPEG. The first is handed to the upload and deleted if the
	 * upload fails; setIconCache copies the second into the avatar path and then deletes it.
	 */
	private String mCachePath = PATH.getCacheDir() + "icon_cache.jpg";
	private String mCachePath2 = PATH.getCacheDir() + "icon_cache2.jpg";
	// 记录页面状态，默认为0，按“确定”后为EDIT_EN，退出时作为结果码返回
	public int mEditState = 0;
	/**
	 * Decode sample size, recomputed by isPhotoValid just before each decode in loadBitmap.
	 */
	private int mSampleSize = 1;

	/**
	 * Center of the border rectangle, set by calcInitialScale and used as the image's starting
	 * position.
	 */
	private float mCenterX;
	private float mCenterY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.upload_icon_lcd);
		mImageView = (UploadIconImageView) findViewById(R.id.iv_photo);

		Intent intent = this.getIntent();
		if (intent != null && intent.getExtras() != null) {
			// The extra is a Uri after a camera capture and an Album after a gallery pick; an
			// Album with no Uri leaves the view empty, and initCropView then does nothing.
			Parcelable p = intent.getParcelableExtra("Album");
			if (p instanceof Uri) {
				mSourcePath = p.toString();
				Album album = new Album(mSourcePath, FILE.getExt(mSourcePath),
						FILE.getNameNoPostfix(mSourcePath));
				mOriginBitmap = loadBitmap(album);
				mImageView.setImageBitmap(mOriginBitmap);
			} else if (p instanceof Album) {
				Album album = (Album) p;
				mSourcePath = album.mCoverUrl;
				if (album.getUri() != null) {
					mOriginBitmap = loadBitmap(album);
					mImageView.setImageBitmap(mOriginBitmap);
				}
			}
		}
		mBorderView = (AlbumBorderView) findViewById(R.id.viewfinder_view);

		// Without slicing there is no crop area, so the border is hidden and the layout shows the
		// mask color instead.
		if (!UploadIconHelper.mIsSlice) {
			mBorderView.setVisibility(View.GONE);
			findViewById(R.id.fl_upload_edit_layout).setBackgroundResource(
					R.color.barcode_viewfinder_mask_color);
		}
		mEnterLayout = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_enter);
		mEnterLayout.initModulesButton(IMenu.initIconEditEnter(), 0, false);
		mEnterLayout.setListener_Module(mModuleListener);
		mExitLayout = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_exit);
		mExitLayout.initModulesButton(IMenu.initIconEditReelect(), 0, false);
		mExitLayout.setListener_Module(mModuleListener);

		initCropView();
		super.onCreate(savedInstanceState);

		if (DisplayState.mDialogProgress != null)
			DisplayState.mDialogProgress.hide();
	}

	private void initCropView() {
		// No picture was decoded, so there is nothing to fit to the border.
		if (mImageView.getDrawable() == null)
			return;
		// 初始化 裁剪框尺寸和位置
		mBorderRect = mBorderView.getRect();
		// 初始化 图片缩放值和图片初始位置
		mImageView.setInitalScale(calcInitialScale());
		mImageView.setBorderRect(mBorderView.getRect());
		mImageView.setStartingPosition(mCenterX, mCenterY);
	}

	@Override
	protected boolean isEnableGuesture() {
		return false;
	}

	/**
	 * Scales the picture so its shorter side matches the border. A 1200x800 image in a 600x600
	 * border takes the landscape branch: 600 / 800 = 0.75, giving 900x600, which covers the
	 * border. It also stores the border center, so it must run before setStartingPosition reads
	 * mCenterX and mCenterY.
	 */
	private float calcInitialScale() {
		mCenterX = mBorderRect.exactCenterX();
		mCenterY = mBorderRect.exactCenterY();
		float icWidth = mBorderRect.width();
		float icHeight = mBorderRect.height();
		float prWidth = mImageView.getDrawable().getIntrinsicWidth();
		float prHeight = mImageView.getDrawable().getIntrinsicHeight();
		float initialScale = 0.0f;
		if (prWidth >= prHeight) {
			initialScale = icHeight / prHeight;
		} else {
			initialScale = icWidth / prWidth;
		}
		return initialScale;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// New camera capture from module 0: the picture is reloaded from
		// UploadIconHelper.getIconUri and fitted to the border again; a cancelled capture keeps
		// the current picture.
		case 186:
			if (resultCode != RESULT_OK)
				break;
			String uriStr = UploadIconHelper.getIconUri().toString();
			Album album = new Album(uriStr, FILE.getExt(uriStr),
					FILE.getNameNoPostfix(uriStr));
			mOriginBitmap = loadBitmap(album);
			mImageView.setImageBitmap(mOriginBitmap);
			initCropView();
			break;
		}
	}

	public void uploadIcon(String path, boolean deletePathFile) {
		// The task is kept so that cancelling the progress dialog can stop it.
		mUploadTask = UploadIconHelper
				.uploadIcon(this, path, deletePathFile);
		setDialogListener(new APP.ProgressDialogListener() {
			@Override
			public void onCancel(Object obj) {
				mUploadTask.cancel();
			}
		}, null);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean isHandled = true;
		switch (msg.what) {
		// The toast is skipped when a caller callback is set; the avatar file and image cache are
		// refreshed before the result is returned.
		case 8100: // 上传头像成功
			String str = (String) msg.obj;
			APP.hideProgressDialog();
			if(TextUtils.isEmpty(UploadIconHelper.mUploadCallback)) {
				APP.showToast(APP.getString(R.string.upload_icon_msg_succ));
			}
			setIconCache();
			Intent intent = new Intent();
			if (!TextUtils.isEmpty(str)) {
				intent.putExtra(KEY_UPLOAD_STATE, str);
			}
			setResult(RESULT_OK, intent);
			finish();
			break;
		case 8101: // 上传头像失败
			APP.hideProgressDialog();
			APP.showToast(APP.getString(R.string.upload_icon_msg_error));
			// The cropped copy meant for upload is removed; the second copy stays until a later
			// success.
			FILE.delete(mCachePath);
			break;

		default:
			isHandled = false;
			break;
		}
		return isHandled ? true : super.handleMessage(msg);
	}

	public void setIconCache() {
		// Replaces the file at the account's avatar path with the second cached JPEG, removes that
		// temporary file, and registers the cropped bitmap in the image cache under the same path.
		String fn = Account.getInstance().getUserAvatar();
		String path = PATH.getUsrHeadPicPath(fn);
		FILE.delete(PATH.getUsrHeadPicPath(Account.getInstance()
				.getUserAvatar()));
		FILE.copy(mCachePath2, path);
		FILE.delete(mCachePath2);
		if (!BitmapUtil.isRecycle(mCroppedBitmap)) {
			VolleyLoader.getInstance().addCache(path, mCroppedBitmap);
			// The cache now owns this bitmap, so finish() must not recycle it.
			mCroppedBitmap = null;
		}
	}

	/**
	 * Writes a JPEG and, while the file is over MAX_FILE_SIZE, writes it again 20 quality points
	 * lower: a 300x300 icon of 130000 bytes at 100 is rewritten at 80, then at 60 if still too
	 * large. Deleting first makes f.length() measure only this write. Write errors are printed,
	 * and the size check still runs.
	 */
	public void saveBitmap(Bitmap mBitmap, String bitName, int quality) {
		File f = new File(bitName);
		FileOutputStream fOut = null;
		try {
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			fOut = new FileOutputStream(f);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (f.length() > MAX_FILE_SIZE) {
			saveBitmap(mBitmap, bitName, quality - 20);
		}
	}

	/**
	 * EXIF has to be read first, because it supplies the dimensions that isPhotoValid checks and
	 * uses to set mSampleSize. Returns null after an error toast when the picture is judged too
	 * large; a decoded bitmap is turned upright when EXIF reports a rotation.
	 */
	private Bitmap loadBitmap(Album album) {
		File imageFile = new File(album.mCoverUrl);
		Bitmap bitmap = null;
		album = readExifOrientation(album);
		if (isPhotoValid(this, album)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = mSampleSize;
			bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
			if (album.mOrientation != 0) {
				bitmap = rotateBitmap(bitmap, album.mOrientation);
			}
		} else {
			APP.showToast(APP.getString(R.string.upload_icon_edit_error));
		}
		return bitmap;
	}

	/**
	 * Only the three rotation values map to degrees; normal, missing and mirrored orientations
	 * give 0. If the file can't be read, rotation, width and height all stay 0, so isPhotoValid
	 * treats the picture as zero bytes.
	 */
	private Album readExifOrientation(Album album) {
		int orientation = 0;
		int iw = 0;
		int ih = 0;
		try {
			ExifInterface exif = new ExifInterface(album.mCoverUrl);
			int exifOrientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, -1);
			iw = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
			ih = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
			switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		album.mOrientation = orientation;
		album.mPhotoWidth = iw;
		album.mPhotoHeight = ih;
		return album;
	}

	private Bitmap rotateBitmap(Bitmap bmp, int orientation) {
		try {
			Matrix matrix = new Matrix();
			matrix.setRotate(orientation);
			// Returns a new bitmap, with width and height swapped for 90 and 270 degrees; on an
			// Error such as running out of memory, the unrotated bitmap is returned.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), matrix, false);
		} catch (Error e) {
			e.printStackTrace();
		}

		return bmp;
	}

	private ModuleListener mModuleListener = new ModuleListener() {

		@Override
		public void onModule(View view, ShelfModuleItem module) {
			// Module 0: in DISPLAY_TYPE 1 it leaves with the current mEditState as result code;
			// otherwise it takes a new photo, returned under 186.
			switch (module.mModuleId) {
			case 0:
				if (DisplayState.DISPLAY_TYPE == 1) {
					setResult(mEditState);
					finish();
				} else {
					PermissionUtils.checkCameraPermissionIfNotRequest(new Runnable() {
						@Override
						public void run() {
							startActivityForResult(UploadIconHelper.getPhotoIntent(),
									186);
						}
					});
				}
				break;
			case 1:
				// Module 1 confirms: the visible part of the image view is captured, and the
				// border rectangle is cut from it in the same coordinates.
				Bitmap bitmap = mImageView.getVisibleRectangleBitmap();
				if (bitmap == null) {
					APP.showToast(APP
							.getString(R.string.upload_icon_edit_error));
					break;
				} else {
					if (UploadIconHelper.mIsSlice) {
						Rect rect = mBorderView.getRect();
						// Only a rectangle with a non-negative origin and size is cut.
						// createBitmap still throws IllegalArgumentException if the rectangle
						// reaches past the capture; that is reported with a multi-window hint when
						// the app is in that mode.
						if (rect.top >= 0 && rect.left >= 0
								&& rect.right - rect.left >= 0
								&& rect.bottom - rect.top >= 0) {
							try {
								Bitmap tempBitmap = Bitmap.createBitmap(bitmap, rect.left,
										rect.top, rect.right - rect.left, rect.bottom - rect.top,
										null, true);
								mCroppedBitmap = Bitmap.createScaledBitmap(tempBitmap,
										UPLOAD_ICON_WIDTH, UPLOAD_ICON_HEIGHT, true);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
								if (APP.isInMultiWindowMode) {
									APP.showToast(APP.getString(R.string.tip_mulitwindow_mode_limit_m));
								} else {
									APP.showToast(APP.getString(R.string.upload_icon_edit_error));
								}
								break;
							}
							// Saved twice, one copy for the upload and one for the local avatar
							// file.
							saveBitmap(mCroppedBitmap, mCachePath, 100);
							saveBitmap(mCroppedBitmap, mCachePath2, 100);
							uploadIcon(mCachePath, true);
						} else {
							APP.showToast(APP
									.getString(R.string.upload_icon_edit_error));
							break;
						}
					} else {
						// Uncropped upload of the original file, which is not deleted afterwards;
						// an empty path starts nothing.
						if (!TextUtils.isEmpty(mSourcePath))
							uploadIcon(mSourcePath, false);
					}
				}
				// Reached only after an upload was started or skipped for an empty path; each
				// error branch above breaks out first and leaves mEditState unchanged.
				mEditState = EDIT_EN;
				break;
			}
		}
	};

	/**
	 * Called from finish, onDestroy and the back key, so it can run more than once on a single
	 * exit; the isRecycled checks skip bitmaps that were already freed.
	 */
	private void recycleBitmaps() {
		if (mCroppedBitmap != null && !mCroppedBitmap.isRecycled()) {
			mCroppedBitmap.recycle();
		}
		if (mOriginBitmap != null && !mOriginBitmap.isRecycled()) {
			mOriginBitmap.recycle();
		}
	}

	@Override
	public void finish() {
		recycleBitmaps();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		recycleBitmaps();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			recycleBitmaps();
			// The result code is mEditState: EDIT_EN after a confirm, otherwise 0.
			setResult(mEditState);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public boolean isPhotoValid(Context context, Album album) {
		// Estimates the decoded ARGB_8888 size as width × height × 4 bytes in whole megabytes and
		// rejects pictures above UploadIconHelper.getCacheSize. A 4000x3000 photo gives 48000000
		// bytes, which truncates to 45 MB, and mSampleSize becomes 45 / 6 = 7. Anything under 6 MB
		// gives 0, which BitmapFactory treats as 1.
		int maxMemoryMB = UploadIconHelper.getCacheSize(context);
		int imageWidth = album.mPhotoWidth;
		int imageHeight = album.mPhotoHeight;
		String imageType = album.mMimeType;

		int originalImageSizeMB = (imageWidth * imageHeight) * 4 / 1024 / 1024;
		mSampleSize = Math.round(originalImageSizeMB / 6);
		if (originalImageSizeMB > maxMemoryMB) {
			return false;
		} else {
			return true;
		}
	}
}
