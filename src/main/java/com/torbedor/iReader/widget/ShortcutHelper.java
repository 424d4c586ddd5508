/*
 * Pins a home-screen shortcut that reopens a book through WelcomeActivity.
 * createShortcut(BookHolder) chooses between two intents. A book with an id gets a readbook URI
 * carrying its id and type. A local book with id 0 gets a file URI. Both end in addPinnedShortcut,
 * which on Android O and later asks ShortcutManager to pin and otherwise sends the legacy
 * INSTALL_SHORTCUT broadcast. Every path shows the same tip toast once the request is sent, not
 * when the user confirms it.
 */
package com.torbedor.iReader.widget;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.cache.VolleyLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShortcutHelper {
	
	private static final String INSTALL_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";

	private static final String VIVO_OS_VERSION_KEY = "ro.vivo.os.version";

	/**
	 * Argument 1 is the book id and argument 2 the type; id 42 with type 1 gives a query ending in
	 * bookid=42&type=1.
	 */
	private static final String READ_BOOK_URI_FORMAT = "ireader://com.vellelor.xincao.midu/readbook?from=launcher&bookid=%1$s&type=%2$s";


	public ShortcutHelper() {
	}
	
	/**
	 * A null book is ignored. Only books with an id have their cover fetched by coverPath through
	 * VolleyLoader; the local-file branch passes a null bitmap, so on the pinned path it gets the
	 * default icon.
	 */
	public static void createShortcut(BookHolder book) {
		if (book == null) {
			return;
		}

		int bookId = book.mBookId;
		int bookType = book.mBookType;
		String bookName = book.mBookName;
		String bookPath = book.getBookPath();
		String coverPath = book.mCoverPath;
		Bitmap bitmap;
		// Books without an id are local files and are opened by path
		if (bookId == 0) {
			createShortcut(bookName, bookPath, null);
		} else {
			bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), coverPath);
			createShortcut(bookId, bookType, bookName, bitmap);
		}
	}
	
	/**
	 * The shortcut id is the decimal book id, so pinning book 42 twice uses the same id "42" both
	 * times.
	 */
	public static void createShortcut(int bookId, int bookType, String bookName, Bitmap bitmap) {
		Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
		shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
		shortcutIntent.setDataAndType(Uri.parse(String.format(READ_BOOK_URI_FORMAT, bookId, bookType)),"text/*");
		shortcutIntent.setClass(APP.getAppContext(), WelcomeActivity.class);
		// Both flags are set unless canAddShortcut finds brand Vivo with OS version 3.1; on those
		// devices the intent carries no flags.
		if (canAddShortcut()) {
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}

		addPinnedShortcut(String.valueOf(bookId), bookName, shortcutIntent, bitmap);
	}

	/**
	 * The display name is both id and label, so two local files with the same name produce the
	 * same shortcut id.
	 */
	public static void createShortcut(String bookName, String filePath, Bitmap bitmap) {
		Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(filePath)));
		shortcutIntent.setClass(APP.getAppContext(), WelcomeActivity.class);

		addPinnedShortcut(bookName, bookName, shortcutIntent, bitmap);
	}

	public static void showToast() {
		APP.showToast(R.string.create_shortcut_tip, 300L);
	}

	/**
	 * The bitmap is used only on the ShortcutManager path; the legacy path always uses the bundled
	 * default icon. A missing ShortcutManager, or one that cannot pin, also falls back to the
	 * legacy broadcast.
	 */
	private static void addPinnedShortcut(String id, String name, Intent intent, Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager shortcutManager = APP.getAppContext().getSystemService(ShortcutManager.class);
			if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
				addLegacyShortcut(intent, name);
				return;
			}

			ShortcutInfo.Builder builder = new ShortcutInfo.Builder(APP.getAppContext(), id)
					.setShortLabel(name)
					.setLongLabel(name)
					.setIntent(intent);
			if (bitmap != null) {
				builder.setIcon(Icon.createWithBitmap(bitmap));
			} else {
				builder.setIcon(Icon.createWithResource(APP.getAppContext(), R.drawable.shortcut_icon_default));
			}
			ShortcutInfo pinShortcutInfo = builder.build();

			/*
			 * Broadcast sent to ShortCutReceiver once the user has allowed the
			 * shortcut to be pinned.
			 */
			Intent pinnedShortcutCallbackIntent = new Intent(APP.getAppContext(), ShortCutReceiver.class);
			// Request code 0 with FLAG_UPDATE_CURRENT means every pin request shares one
			// PendingIntent.
			PendingIntent successCallback = PendingIntent.getBroadcast(APP.getAppContext(), 0,
					pinnedShortcutCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			shortcutManager.requestPinShortcut(pinShortcutInfo,
					successCallback.getIntentSender());

			showToast();
		} else {
			addLegacyShortcut(intent, name);
		}
	}

	private static void addLegacyShortcut(Intent intent, String name) {
		Intent addIntent = new Intent(INSTALL_SHORTCUT_ACTION);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// The icon is decoded to a bitmap first; if decoding returns null, the resource reference
		// is sent instead so the launcher loads it itself.
		Bitmap bitmap = BitmapFactory.decodeResource(APP.getResources(), R.drawable.shortcut_icon_default);
		if (bitmap != null) {
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
		} else {
			Intent.ShortcutIconResource resource = Intent.ShortcutIconResource.fromContext(APP.getAppContext(),
					R.drawable.shortcut_icon_default);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, resource);
		}
		addIntent.putExtra("duplicate", false);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		APP.getAppContext().sendBroadcast(addIntent);

		showToast();
	}

	private static boolean canAddShortcut() {
		boolean canAdd = true;
		String vivoOsVersion = getSystemProperty(VIVO_OS_VERSION_KEY);
		if ("Vivo".equalsIgnoreCase(Build.BRAND) && "3.1".equalsIgnoreCase(vivoOsVersion)) {
			canAdd = false;
		}
		return canAdd;
	}

	/**
	 * Runs the getprop command and returns the first line of its output, or null if exec or
	 * reading throws IOException; a null or different value leaves canAddShortcut at its default
	 * of true.
	 */
	private static String getSystemProperty(String property) {
		String result = null;
		BufferedReader input = null;
		try {
			Process process = Runtime.getRuntime().exec("getprop " + property);
			input = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			String data = input.readLine();
			result = data;
			input.close();
		} catch (IOException e) {
			result = null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
