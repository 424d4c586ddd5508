package com.torbedor.iReader.read.Book;

import android.net.Uri;

import localserver.HttpResponseWriter;
import localserver.LocalServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An HTML file read as the CHM books are, in the HTML reader's web view: the local server serves
 * the file and the files beside it (pictures, styles, the pages it links), and the reading
 * position is the page's path beside the file.
 */
public class HtmlBook extends ChmBook {

	protected HtmlBook(String file) {
		super(file);
		bookItem.mType = 4;
	}

	@Override
	public int getDefaultBookType() {
		return 4;
	}

	/** The file must be there to be read. */
	@Override
	public void initReaderAndParser() throws IOException {
		if (!new File(bookItem.mFile).isFile()) {
			throw new IOException("Read Fail");
		}
	}

	@Override
	public synchronized boolean writeStream(OutputStream out, String url, int start, int end) throws IOException {
		File file = new File(new File(bookItem.mFile).getParentFile(), Uri.decode(url));
		if (Uri.decode(url).contains("..") || !file.isFile()) {
			HttpResponseWriter.send404Response(out, url);
			return true;
		}
		HttpResponseWriter.sendOkResponse(out, (int) file.length(), HttpResponseWriter.getContentType(url));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		out.flush();
		return true;
	}

	/** Without a page read last, the book's own file. */
	@Override
	public String getPageUrl(String url) {
		return super.getPageUrl(url == null || url.length() == 0 ? new File(bookItem.mFile).getName() : url);
	}

	/** The page's path beside the book's file, as its address on the local server gives it. */
	@Override
	public String getPosUrl(String url) {
		String site = LocalServer.getInstance().getHttpAddr();
		return url != null && url.startsWith(site + "/") ? url.substring(site.length() + 1) : url;
	}
}
