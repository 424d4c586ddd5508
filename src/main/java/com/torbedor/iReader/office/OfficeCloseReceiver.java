/*
 * Saves the reading position reported by the office app's close broadcast. It accepts only
 * broadcasts whose ThirdPackage extra names this app and maps the closed file's path onto local
 * storage. It then loads or creates the matching BookItem, copies progress, scale and scroll into
 * it, and writes it to the database before posting a message through APP.
 */
package com.torbedor.iReader.office;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;

public class OfficeCloseReceiver extends BroadcastReceiver
{
	public OfficeCloseReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null || !DBAdapter.getInstance().isOpen())
		{
			return;
		}
		
		String thirdPackage = intent.getStringExtra(OfficeConstants.KEY_THIRD_PACKAGE);
		if (thirdPackage == null || !thirdPackage.equals(context.getPackageName()))
		{
			return;
		}
		
		String closeFile = intent.getStringExtra(OfficeConstants.KEY_CLOSE_FILE);
		// A path such as /root_dir/Docs/a.docx has its prefix swapped for the storage directory.
		if (!TextUtils.isEmpty(closeFile) && closeFile.startsWith("/root_dir/"))
		{
			closeFile = closeFile.replaceFirst("/root_dir/", StorageUtil.getStorageDir());
		}
		
		BookItem book = DBAdapter.getInstance().queryBook(closeFile);
		if (book == null)
		{
			book = new BookItem(closeFile);
			book.mType = FileItem.getBookType(FILE.getExt(closeFile));
			book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
		}
		
		float fProgress = intent.getFloatExtra(OfficeConstants.KEY_VIEW_PROGRESS, 0);
		float fScale = intent.getFloatExtra(OfficeConstants.KEY_VIEW_SCALE, 1);
		int scrollX = intent.getIntExtra(OfficeConstants.KEY_VIEW_SCROLL_X, 0);
		int scrollY = intent.getIntExtra(OfficeConstants.KEY_VIEW_SCROLL_Y, 0);
		
		// Converts units back: progress 45.0 becomes 0.45 and scale 1.5 becomes zoom 150; missing
		// extras give 0 and 100.
		book.mReadPercent = fProgress / 100;
		book.mReadZoom = (int)(fScale * 100);
		book.mReadOffsetX = scrollX;
		book.mReadOffsetY = scrollY;
		book.mReadTime = System.currentTimeMillis();
		
		// An mID of -1 marks a book with no database row yet.
		if (book.mID == -1)
		{
			DBAdapter.getInstance().insertBook(book);
		}
		else
		{
			DBAdapter.getInstance().updateBook(book);
		}
		
		Message msg = new Message();
		msg.what = 10010;
		APP.sendMessage(msg);
	}
}
