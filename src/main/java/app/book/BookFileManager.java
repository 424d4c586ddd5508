/*
 * Deletes or renames a book's file together with its database record and its cache file (the book
 * cache path plus ".cache"). Deletion also removes the cover file. Both methods build the derived
 * paths from the book path string before touching any file.
 */
package app.book;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

public final class BookFileManager {
    private DBAdapter dbAdapter;
        
    public BookFileManager(){
        dbAdapter = DBAdapter.getInstance();
    }
    
    /**
     * Only the database result is returned. The three file deletions run whatever that result is,
     * and their outcomes are ignored.
     */
    public boolean tryDeleteBook(String bookPath){
    	String bookCachePathName = PATH.getBookCachePathName(bookPath) + ".cache";
    	String coverPathName = PATH.getCoverPathName(bookPath);
    	boolean result = dbAdapter.deleteBook(bookPath);
    	
    	FILE.delete(bookPath);
    	FILE.delete(coverPathName);
    	FILE.delete(bookCachePathName);
    	
    	return  result;
    }
    
    
    public boolean tryReNameBook(String srcBookPath, String destBookPath){
    	String oldBookCache = PATH.getBookCachePathName(srcBookPath) + ".cache";
    	String newBookCache = PATH.getBookCachePathName(destBookPath) + ".cache";
    	PATH.getCoverPathName(srcBookPath);
    	// The record is read before the rename so it can be rewritten under the new name
    	// afterwards. The cache file is moved only when the book file rename succeeded.
    	BookItem bookItem = dbAdapter.queryBook(srcBookPath);
    	boolean result = FILE.rename(srcBookPath, destBookPath);
    	if (result) {
			FILE.rename(oldBookCache, newBookCache);
		} 
    	
    	if(bookItem!=null && result){
    		bookItem.setFileName(destBookPath);
            // When a record exists, the final result is whether the update touched more than zero
            // rows. Without a record, it is just the outcome of the file rename.
            if(dbAdapter.updateBook(bookItem)>0){
            	result = true;
            } else {
            	result = false;
            }
    	} 
    	
    		
    	return result;
    }
    
}
