/*
 * Opens a compiled help archive from disk, walks its directory blocks into lists of HTML entries
 * and other entries, and then extracts entry contents either by copying them directly or by
 * LZX-decompressing the blocks that cover them. init must run before read, and read must succeed
 * before any extraction, because read sets the file handle, header offsets, reset table, control
 * data and decoder window that every extraction path uses. A single shared decoder keeps the last
 * decompressed block, so reads of nearby entries can continue from it instead of replaying from a
 * reset point. Extracted files go under a per-archive cache folder named from a hash of the
 * archive path, and stop() makes the scan and listing loops end early.
 */
package chm;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public final class ChmReader {
  public ChmReader() {
  }

  public void stop() {
    stopped = true;
  }

  public boolean isStop() {
    return stopped;
  }

  /**
   * True only after a successful read of this exact path string; while opened is false, chmPath is
   * never compared.
   */
  public boolean isOpen(String chmFile) {
    return opened && (chmPath.equals(chmFile));
  }

  public boolean isOpen() {
    return opened;
  }
  
  /**
   * Resets per-archive state while reusing lists and parser objects that already exist; cacheDir
   * must be non-null. An empty cacheDir becomes "/" and a missing trailing slash is added, so
   * "/tmp/c" becomes "/tmp/c/", and the cache folder is that plus the hex digest from
   * computeCacheName.
   */
  public void init(String chmPath, String cacheDir) {
    this.chmPath = chmPath;
    this.cacheDir = cacheDir;
    if (null == htmlEntries) {
      htmlEntries = new ArrayList<ChmEntry>();
    }
    else {
      htmlEntries.clear();
    }
    if (null == otherEntries) {
      otherEntries = new ArrayList<ChmEntry>();
    }
    else {
      otherEntries.clear();
    }
    if (null == header) {
      header = new ChmHeader();
    }
    if (null == dirHeader) {
      dirHeader = new ChmIndexHeader();
    }
    if (null == lzxControl) {
      lzxControl = new LzxcControl();
    }
    if (null == resetTable) {
      resetTable = new LzxcResetTable();
    }
    if (null == decoder) {
      decoder = new LzxDecompressor();
    }
    
    int len = this.cacheDir.length();
    if (len <= 0) {
      this.cacheDir = "/";
    } else if (this.cacheDir.charAt(len-1) != '/') {
      this.cacheDir = this.cacheDir + "/";
    }
    // Cleared here because the scan in read only assigns it when it meets an HHC entry, so a stale
    // one would otherwise survive.
    hhcEntry = null;
    cacheDirPath = this.cacheDir + computeCacheName();
    stopped = false;
    opened = false;
  }

  // open book... if createDir is true, will create cached dir
  public boolean read(boolean createDir) throws IOException {
    // Closing first releases any handle left from an earlier read before this one is opened.
    close();
    file = new RandomAccessFile(chmPath, "r");
    if (!header.read(file)) {
      return false;
    }

    file.seek(header.dirOffset);

    if (!dirHeader.read(file)) {
      return false;
    }

    ChmEntry ce = null;
    BlockHeader pmgl = new BlockHeader();

    byte[] name = new byte[4];
    // The body buffer excludes 0x14 (20) bytes, the same 20 that the entry loop bound subtracts.
    byte[] buf = new byte[dirHeader.blockLen - 0x14];

    for (int i = 0; i < dirHeader.numBlocks && !stopped; ++i) {
      file.read(name, 0, 4);
      // Only blocks whose four-byte tag matches PMGL hold directory entries; any other block is
      // skipped whole.
      if (0x50 == name[0] && 0x4D == name[1] && 0x47 == name[2]
          && 0x4C == name[3]) {
        // read PMGL
        if (!pmgl.read(file)) {
          return false;
        }

        // read entries

        file.read(buf, 0, buf.length);
        int offset = 0;

        // Entries fill the block up to its trailing free space. For example, with blockLen 4096
        // and freeSpace 100, entries are parsed while offset is below 3976, and each ce.read
        // returns the offset of the next entry.
        while (!stopped && offset < dirHeader.blockLen - pmgl.freeSpace - 20) {
          ce = new ChmEntry();
          offset = ce.read(buf, offset, header.charSet);

          // The four storage entries are held apart from both lists because the decompression
          // setup below and loadBlock locate compressed data through them.
          if (ce.path.equals(PATH_SPAN_INFO)) {
            spanInfoEntry = ce;
          } else if (ce.path.equals(PATH_RESET_TABLE)) {
            resetTableEntry = ce;
          } else if (ce.path.equals(PATH_CONTENT)) {
            contentEntry = ce;
          } else if (ce.path.equals(PATH_CONTROL_DATA)) {
            controlDataEntry = ce;
          } else if (ce.isHtmlFile()) {
            htmlEntries.add(ce);
          } else {
            if (ce.isHHCFile())
              hhcEntry = ce;
            otherEntries.add(ce);
          }
          
          // A folder is created only when its canonical path stays inside the cache folder, so
          // entry paths containing ".." cannot create folders elsewhere.
          if (createDir && ce.isDir()) {
            File dir = new File(cacheDirPath + ce.path);
            if (isInCacheDir(dir.getPath()) && !dir.exists()) {
              dir.mkdirs();
            }
          }
        }
        
      } else {
        // The four tag bytes are already consumed, so only the rest of the block is skipped.
        file.skipBytes(dirHeader.blockLen - 4);
      }
    }

    // This must follow the scan, because readStartPage looks up the system entry in otherEntries.
    String page = readStartPage();
    if (page != null) {
      page = page.trim();
    }
    startPage = page;

    // Without a reset table the compressed blocks cannot be located, so read fails and opened
    // stays false.
    if (null == resetTableEntry) {
      return false;
    }
    // Entry start values are relative to header.dataOffset, which applies here and to every other
    // seek into entry data.
    file.seek(header.dataOffset + resetTableEntry.start);
    if (!resetTable.read(file, resetTableEntry.length)) {
      return false;
    }

    file.seek(header.dataOffset + controlDataEntry.start);
    if (!lzxControl.read(file)) {
      return false;
    }

    // The decoder window is sized from the control data; this has to happen before any block is
    // decompressed.
    decoder.init(lzxControl.getWindowSize());

    opened = true;

    return true;
  }

  public void close() throws IOException {
    if (null != file) {
      file.close();
    }
    opened = false;
  }

  // read file from chm by entry...
  public byte[][] getFile(ChmEntry ce) {
    return readEntryBlocks(ce);
  }

  // read file from chm by path...
  public byte[][] getFile(String path) {
	  
    for (int i = 0; i < otherEntries.size(); ++i) {
      ChmEntry ce = otherEntries.get(i);
      if (path.equals(ce.path)) {
        if (ce.isFile()) {
          return readEntryBlocks(ce);
        }
      }
    }

    for (int i = 0; i < htmlEntries.size(); ++i) {
      ChmEntry ce = htmlEntries.get(i);
      if (path.equals(ce.path)) {
        if (ce.isFile()) {
          return readEntryBlocks(ce);
        }
      }
    }
    
    ErrorLog err = ErrorLog.getInstance();
    err.set(1, "Chm", "getFile", "Not found file path:" + path);
    return null;
  }
 
  /**
   * Matches through isMe rather than exact equality and searches in the same order as getFile,
   * returning null if no file entry matches.
   */
  public ChmEntry getEntry(String path) {
    for (int i = 0; i < otherEntries.size(); ++i) {
      ChmEntry ce = otherEntries.get(i);
      if (ce.isFile() && ce.isMe(path)) {
        return ce;
      }
    }

    for (int i = 0; i < htmlEntries.size(); ++i) {
      ChmEntry ce = htmlEntries.get(i);
      if (ce.isFile() && ce.isMe(path)) {
        return ce;
      }
    }
    return null;
  }
  
  public boolean writeFile(OutputStream out, ChmEntry ce) throws IOException {
    return writeObject(out, ce);
  }

  // write file from chm by path...
  public boolean writeFile(OutputStream out, String path) throws IOException {
	  
    for (int i = 0; i < otherEntries.size(); ++i) {
      ChmEntry ce = otherEntries.get(i);

      if (ce.isFile() && ce.isMe(path)) {
        return writeObject(out, ce);
      }
    }

    for (int i = 0; i < htmlEntries.size(); ++i) {
      ChmEntry ce = htmlEntries.get(i);

      if (ce.isMe(path)) {
        return writeObject(out, ce);
      }
    }
    
    ErrorLog err = ErrorLog.getInstance();
    err.set(1, "Chm", "getFile", "Not found file path:" + path);
    return false;
  }

  /**
   * Takes the first HTML entry whose path starts with path, or starts with it after a leading '/'
   * (so "a/b.htm" matches "/a/b.htm" at index 1). It returns true without writing when that
   * entry's length equals fileLen, and false when nothing matches or the default cache path leaves
   * the cache folder. Otherwise the entry goes to cachePath, or to its default location under the
   * cache folder when cachePath is null.
   */
  public boolean writeHtmlFile(String path, long fileLen, String cachePath) throws IOException{
	  ChmEntry ce = null;
	  boolean hasfile = false;
	  for (int i = 0; i < htmlEntries.size(); ++i) {
	      ce = htmlEntries.get(i);
	      int index = ce.path.indexOf(path);

	      // found
	      if ((0 == index) || ((1 == index) && (ce.path.charAt(0) == '/'))) {
	    	if (fileLen == ce.length)
	    		return true;
	    	hasfile  = true;
	        break;
	      }
	  }
	  if(hasfile){
		  if (null == cachePath) {
	 	     cachePath = getFileCachePath(ce.path);
	 	     if (!isInCacheDir(cachePath)) {
	 	    	 return false;
	 	     }
		  }
		  // Parent folders are created before the output stream opens, since FileOutputStream does
		  // not create them.
		  String cacheDir = ByteUtils.getDirFromPath(cachePath);
		  File file = new File(cacheDir);
		  if (file!=null && !file.exists()) {
			  file.mkdirs();
		  }
    	  FileOutputStream fos = new FileOutputStream(cachePath);
    	  BufferedOutputStream bos = new BufferedOutputStream(fos);
    	  boolean ret = writeObject(bos, ce);
    	  fos.close();
		  return ret;
	  }
	  return false;
  }
  
  /**
   * Same matching, size check and write steps as writeHtmlFile, applied to otherEntries.
   */
  public boolean  writeOtherFile(String path, long fileLen, String cachePath) throws IOException {
	  ChmEntry ce = null;
	  boolean hasfile = false;
	  for (int i = 0; i < otherEntries.size(); ++i) {
	      ce = otherEntries.get(i);
	      int index = ce.path.indexOf(path);

	      // found
	      if ((0 == index) || ((1 == index) && (ce.path.charAt(0) == '/'))) {
	    	if (fileLen == ce.length)
	    		return true;
	    	hasfile  = true;
	        break;
	      }
	  }
	  if(hasfile){
		  if (null == cachePath) {
	 	     cachePath = getFileCachePath(ce.path);
	 	     if (!isInCacheDir(cachePath)) {
	 	    	 return false;
	 	     }
		  }
		  String cacheDir = ByteUtils.getDirFromPath(cachePath);
		  File file = new File(cacheDir);
		  if (file!=null && !file.exists()) {
			  file.mkdirs();
		  }
    	  FileOutputStream fos = new FileOutputStream(cachePath);
    	  BufferedOutputStream bos = new BufferedOutputStream(fos);
    	  boolean ret = writeObject(bos, ce);
    	  fos.close();
		  return ret;
	  }
	  return false;
  }
  
  /**
   * Extracts the HHC entry through writeHHC, which inserts line breaks, instead of writing a raw
   * copy. A file that already exists at the target counts as success and is not rewritten. The
   * result is false when the archive has no HHC entry or when the default path leaves the cache
   * folder.
   */
  public boolean enumerateHHCFile(String cachePath) throws IOException {
     boolean ret = false;
     if (hhcEntry != null) {
        if (null == cachePath) {
         cachePath = getFileCachePath(hhcEntry.path);
         if (!isInCacheDir(cachePath)) {
          return false;
         }
        }
        File dstFile = new File(cachePath);
        if (dstFile.exists()){
         ret = true;
        }
        else {
            String cacheDir = ByteUtils.getDirFromPath(cachePath);
            File file = new File(cacheDir);
            if (file!=null && !file.exists()) {
             file.mkdirs();
            }
            if (file != null && file.exists()) {
	            FileOutputStream fos = new FileOutputStream(cachePath);
	            BufferedOutputStream bos = new BufferedOutputStream(fos);
	            ret = writeHHC(bos, hhcEntry);
	            fos.close();
            }
        }
     }
     return ret;
  }
  
  /**
   * Writes each file entry to its default cache path and skips paths that would leave the cache
   * folder. It relies on the folders made by read(true), and it returns true whatever writeObject
   * reports.
   */
  public boolean enumerateOtherFiles() throws IOException {
     for (int i = 0; i < otherEntries.size(); ++i) {
         ChmEntry ce = otherEntries.get(i);
         if (ce.isFile()) {
           String cachePath = getFileCachePath(ce.path);
           if (!isInCacheDir(cachePath)) {
             continue;
           }
           FileOutputStream fos = new FileOutputStream(cachePath);
           BufferedOutputStream bos = new BufferedOutputStream(fos);
           writeObject(bos, ce);
           fos.close();             
         }
       }
      return true;
  }
  
  public boolean  enumerateHtmlFiles() throws IOException {
     for (int i = 0; i < htmlEntries.size(); ++i) {
         ChmEntry ce = htmlEntries.get(i);
         if (ce.isFile()) {
           String cachePath = getFileCachePath(ce.path);
           if (!isInCacheDir(cachePath)) {
             continue;
           }
           FileOutputStream fos = new FileOutputStream(cachePath);
           BufferedOutputStream bos = new BufferedOutputStream(fos);
           writeObject(bos, ce);
           fos.close();
         }
       }
      return true;
  }
  
  /**
   * When space is 0 the entry is stored raw and is copied from dataOffset + start. Otherwise start
   * and length are offsets in the decompressed content stream, which is cut into blocks of
   * resetTable.blockLen. For example, with blockLen 32768, start 40000 and length 30000:
   * startBlockNo is 1, endBlockNo is 2, start is 7232 and end is 4464. Block 1 gives 32768 - 7232
   * = 25536 bytes and block 2 gives 4464, which totals 30000.
   */
  public boolean writeObject(OutputStream out, ChmEntry ce) throws IOException {
    if (0 == ce.space) {
      byte[] buf = new byte[ce.length];
      // read from file
      file.seek(header.dataOffset + ce.start);

      file.read(buf, 0, ce.length);
      out.write(buf);// write to output stream
      out.flush();
      
      return true;
    } else {
      // from lzx
      int i = 0;
      int readLen;
      int startBlockNo = (int) (ce.start / resetTable.blockLen);
      int endBlockNo = (int) ((ce.start + ce.length) / resetTable.blockLen);
      int start = (int) (ce.start % resetTable.blockLen);

      int end = (int) ((ce.start + ce.length) % resetTable.blockLen);

      // The nearest block at or before the start that is a multiple of blockReset, where decoding
      // can restart from empty history; with blockReset 2 and startBlockNo 5 this is 4.
      int resetBlock = startBlockNo - startBlockNo % lzxControl.blockReset;

      // If the decoder still holds the start block, its content is reused, and i = 1 makes the
      // main loop begin at the next block.
      if (startBlockNo == decoder.getBlockNo()) {
        readLen = end - start;

        if (startBlockNo != endBlockNo) {
          readLen = (int) (resetTable.blockLen - start);
        }

        out.write(decoder.getContent(), start, readLen);
        
        i++;
      } else if (startBlockNo != decoder.getBlockNo() + 1) {
        decoder.reset(resetBlock);

        for (int k = resetBlock; k < startBlockNo; ++k) {
          loadBlock(k);

          if (!decoder.decompress(k, blockBuffer, (int) resetTable.blockLen)) {
            return false;
          }
        }
      }

      for (int k = startBlockNo + i; k <= endBlockNo; ++k) {

        // At every reset interval the decoder is reset before decompressing, matching how the
        // stream was compressed.
        if (k % lzxControl.blockReset == 0) {
          decoder.reset(k);
        }

        loadBlock(k);
        if (!decoder.decompress(k, blockBuffer, (int) resetTable.blockLen)) {
          return false;
        }
        // The first block is written from offset start, the last block up to offset end, and any
        // block in between in full.
        if (k == startBlockNo) {
          readLen = end - start;

          if (startBlockNo != endBlockNo) {
            readLen = (int) (resetTable.blockLen - start);
          }
          out.write(decoder.getContent(), start, readLen);
        } else if (k == endBlockNo) {
          out.write(decoder.getContent(), 0, end);
        }
        else {
          out.write(decoder.getContent(), 0, decoder.getContent().length);
        }

        i++;
      }
      out.flush();
    }
    return true;
  }
 
  /**
   * Writes a slice of decoded table-of-contents bytes and tracks in inAttribute, across calls,
   * whether a double quote is still open. Inside quotes, a '>' that is not already followed by CR
   * or LF gets a line feed written after it. When addInfo and inAttribute are both set, a line
   * feed is written first unless the byte after the first is CR or LF. It returns true only when
   * the slice's last byte is '>'.
   */
  protected boolean writeHtmlChunk(OutputStream out, byte [] buf, int start, int length, boolean addInfo) throws IOException {
     int end = start + length -1; 
     if((addInfo && inAttribute) && ((buf[start+1] != 0x0D) && (buf[start+1] != 0x0A))) {
        out.write(0x0A);
     }
      
     for (int i=start; i<end-1; i++) {
         if(buf[i] == '"') {
           inAttribute = !inAttribute;
        }
        else if(inAttribute && ((buf[i] == '>') && ((buf[i+1] != 0x0D) && (buf[i+1] != 0x0A)))) {
           // break the line after a closing '>' inside a quoted run
           out.write(buf, start, i-start+1);
           out.write(0x0A);
           start = i+1;
        }
     }
     if(start <= end)
        out.write(buf, start, end-start+1);
     if(buf[end]=='"') {
        inAttribute = !inAttribute;
     }
     //Are we ending on an incompleted html element ?
     if (buf[end] != '>') {
        //Let the writeHHC know we still have half of an html element in out
        return false;
     } 
     return true;
  }
  
  /**
   * Walks the blocks the same way writeObject does, but each block slice goes through
   * writeHtmlChunk, which receives the previous slice's result as addInfo. Raw entries are copied
   * unchanged.
   */
  public boolean writeHHC(OutputStream out, ChmEntry ce) throws IOException {
     boolean addNextHtmlChunk = false;
     //We need to know if we are currently in an html <a href=> attribute
     //if we are we don't want to wrap newline and a href must start on new line
     inAttribute = true;
     if (0 == ce.space) {
       byte[] buf = new byte[ce.length];
       // read from file
       file.seek(header.dataOffset + ce.start);

       file.read(buf, 0, ce.length);
       out.write(buf);// write to output stream
       out.flush();
       
       return true;
     } else {
       // from lzx
       int i = 0;
       int readLen;
       int startBlockNo = (int) (ce.start / resetTable.blockLen);
       int endBlockNo = (int) ((ce.start + ce.length) / resetTable.blockLen);
       int start = (int) (ce.start % resetTable.blockLen);

       int end = (int) ((ce.start + ce.length) % resetTable.blockLen);

       int resetBlock = startBlockNo - startBlockNo % lzxControl.blockReset;

       if (startBlockNo == decoder.getBlockNo()) {
         readLen = end - start;

         if (startBlockNo != endBlockNo) {
           readLen = (int) (resetTable.blockLen - start);
         }
         
         addNextHtmlChunk = writeHtmlChunk(out, decoder.getContent(), start, readLen, addNextHtmlChunk);
                  
         i++;
       } else if (startBlockNo != decoder.getBlockNo() + 1) {
         decoder.reset(resetBlock);

         for (int k = resetBlock; k < startBlockNo; ++k) {
           loadBlock(k);

           if (!decoder.decompress(k, blockBuffer, (int) resetTable.blockLen)) {
             return false;
           }
         }
       }

       for (int k = startBlockNo + i; k <= endBlockNo; ++k) {
         if (k % lzxControl.blockReset == 0) {
           decoder.reset(k);
         }

         loadBlock(k);
         if (!decoder.decompress(k, blockBuffer, (int) resetTable.blockLen)) {
           return false;
         }
         if (k == startBlockNo) {
           readLen = end - start;

           if (startBlockNo != endBlockNo) {
             readLen = (int) (resetTable.blockLen - start);
           }

           addNextHtmlChunk = writeHtmlChunk(out, decoder.getContent(), start, readLen, addNextHtmlChunk);
         } 
         else if (k == endBlockNo) {
             addNextHtmlChunk = writeHtmlChunk(out, decoder.getContent(), 0, end, addNextHtmlChunk);
         }
         else {
             addNextHtmlChunk = writeHtmlChunk(out, decoder.getContent(), 0, decoder.getContent().length, addNextHtmlChunk);
         }
         
         i++;
       }
       out.flush();
     }
     return true;
  }
 
  /**
   * Joins with exactly one slash: "a.htm" becomes cacheDirPath + "/a.htm", while "/a.htm" is
   * appended as it is.
   */
  public String getFileCachePath(String chmfile) {
    String cachePath; 
    if (null != chmfile && chmfile.length() > 0 && chmfile.charAt(0) != '/') {
      cachePath = cacheDirPath + "/" + chmfile;
    }
    else {
      cachePath = cacheDirPath + chmfile;
    }
  
    return cachePath;
  }
  
  /**
   * Both paths are resolved to canonical form, so ".." segments cannot lead out of the folder. The
   * separator is appended to the base so that a sibling such as ".../abc2" is not taken to lie
   * inside ".../abc". An IOException counts as outside.
   */
  private boolean isInCacheDir(String path) {
    try {
      String base = new File(cacheDirPath).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  public int getChmCacheDirLen() {
    return cacheDirPath.length();
  }
  
  public String getChmCacheDir() {
    return cacheDirPath;
  }
  
  public boolean hasHHCFile() {
    return hhcEntry != null;
  }

  public ChmEntry getHHCEntry() {
    return hhcEntry;
  }
  
  /**
   * Requires hhcEntry to be non-null; check hasHHCFile first.
   */
  public String getHHCFilePath() {
    return cacheDirPath + "/" + hhcEntry.path;
  }
  
 /**
  * Clears entryList and adds one non-directory item for each HTML entry with a non-empty file
  * name, then returns the count. stop() can cut the listing short.
  */
 public int getHtmlList(ArrayList<ChapterItem> entryList) {
    
    entryList.clear();
    for (int i = 0; i < htmlEntries.size() && !stopped; ++i) {
      ChmEntry ce = htmlEntries.get(i);
      if (ce == null || ce.path == null)
        continue;
      
      int idx = ce.path.lastIndexOf('/');
      String lastPath = ce.getFileName();
      if (null != lastPath && lastPath.length() > 0) {
        ChmTocItem item = new ChmTocItem(lastPath, ce.path, false);
        entryList.add(item);
      }
    }
    return entryList.size();
  }
  
  /**
   * Lists one folder level. The path is normalized to start and end with '/', so "img" becomes
   * "/img/", and a Back item is added unless the path is the root. From otherEntries it keeps only
   * children whose remainder after the prefix contains at most one '/'; for example, "/img/a/"
   * under "/img/" becomes the directory item "a". HTML entries under the prefix are added by file
   * name without any depth check.
   */
  public int getHtmlList(ArrayList<ChapterItem> entryList, String path) {  
	  entryList.clear();
	
	  if (path != null) {
	    int pathLen = path.length();
	   
	    if (pathLen > 0 && path.charAt(pathLen-1) != '/') {
	      path += '/';
	      pathLen++;
	    }
	    
	    if (!path.equals("/")) {
	      entryList.add(ChmTocItem.Back);
	    }
	    
	    if (path.length()>0 && path.charAt(0) != '/') {
	      path = "/" + path;
	      // pathLen is kept equal to path.length() after each change, so the substring below skips
	      // the whole prefix.
	      pathLen++;
	    }
	    
	    for (int i = 0; i < otherEntries.size() && !stopped; ++i) {
	      ChmEntry ce = otherEntries.get(i);
	      
	      if (ce == null || ce.path == null)
	        continue;
	      
	      int idx = ce.path.indexOf(path);
	      if (idx >= 0 && idx <= 1) {
	        if (idx == 1 && ce.path.charAt(0) != '/')
	          continue;
	          
	        String lastPath = ce.path.substring(idx + pathLen);
	        lastPath.trim();
	        if (lastPath.length() >= 1) {
	          // skip special entries unless they are directories
	          if ((!ce.isDir()) && ce.isSpecial())
	            continue;
	            
	          int idx1 = lastPath.indexOf('/');
	          int idx2 = lastPath.lastIndexOf('/');
	          if (idx1 == idx2) {
	            if (-1 != idx2) {
	              if (idx2 < lastPath.length() -1)
	                lastPath = lastPath.substring(idx2);
	              else 
	                lastPath = lastPath.substring(0, idx2);
	            }
	            
	            if (lastPath.length() > 0) {
	              ChmTocItem item = new ChmTocItem(lastPath, ce.path, ce.isDir());
	              entryList.add(item);
	            }
	          }
	        }
	      }
	    }
	    for (int i = 0; i < htmlEntries.size() && !stopped; ++i) {
	        ChmEntry ce = htmlEntries.get(i);
	        
	        if (ce == null || ce.path == null)
	          continue;
	        
	        int idx = ce.path.indexOf(path);
	        if (idx >= 0 && idx <= 1) {
	            if (idx == 1 && ce.path.charAt(0) != '/')
	                continue;          
	            if(ce.isHtmlFile()){
	                ChmTocItem item = new ChmTocItem(ce.getFileName(), ce.path, false);
	                entryList.add(item);
	            }
	          }
	      }
	    
	 		    
	  }
	  return entryList.size();
	}
  
  /**
   * A block's compressed size is the gap to the next block's address, and the last block runs to
   * the end of the content entry. With addresses [0, 1200, 2500] and a content length of 3000,
   * block 1 has 1300 bytes and block 2 has 500. The buffer only grows, so after a partial read the
   * tail is zeroed, including space left from an earlier, larger block. IOExceptions are dropped
   * and leave the buffer as it was.
   */
  protected void loadBlock(int blockNo) {
    long len;
    if (resetTable.blockAddress.length - 1 > blockNo) {
      len = resetTable.blockAddress[blockNo + 1]
          - resetTable.blockAddress[blockNo];
    } else {
      len = contentEntry.length - resetTable.blockAddress[blockNo];
    }
    if (null == blockBuffer || blockBuffer.length < len) {
      blockBuffer = new byte[(int) len];
    }

    try {
      file.seek(header.dataOffset + contentEntry.start
          + resetTable.blockAddress[blockNo]);
      int nread = file.read(blockBuffer, 0, (int)len);
      if (nread>0 && nread<blockBuffer.length)
        Arrays.fill(blockBuffer, nread, blockBuffer.length, (byte)0);
      
    } catch (IOException e) {
    }
  }
  
  // read object....
  protected byte[][] readEntryBlocks(ChmEntry ce) {
    byte[][] data;
    if (0 == ce.space) {

      data = new byte[1][];
      data[0] = new byte[ce.length];

      try {
        file.seek(header.dataOffset + ce.start);
        file.read(data[0], 0, ce.length);
        System.out.println(Arrays.deepToString(data));
      } catch (IOException e) {
        ErrorLog err = ErrorLog.getInstance();
        err.set(1, "Chm", "getObject", e.getLocalizedMessage());
        return null;
      }
    } else {
      // from lzx
      int i = 0;
      int readLen;
      int startBlockNo = (int) (ce.start / resetTable.blockLen);
      int endBlockNo = (int) ((ce.start + ce.length) / resetTable.blockLen);
      int start = (int) (ce.start % resetTable.blockLen);

      int end = (int) ((ce.start + ce.length) % resetTable.blockLen);

      int resetBlock = startBlockNo - startBlockNo % lzxControl.blockReset;

      // One slot for each block from the start block through the end block inclusive, filled in
      // order by i.
      data = new byte[endBlockNo - startBlockNo + 1][];
      if (startBlockNo == decoder.getBlockNo()) {
        readLen = end - start;

        if (startBlockNo != endBlockNo) {
          readLen = (int) (resetTable.blockLen - start);
        }

        data[i] = new byte[readLen];
        System.arraycopy(decoder.content, start, data[i], 0, readLen);

        i++;
      } else if (startBlockNo != decoder.getBlockNo() + 1) {
        decoder.reset(resetBlock);

        for (int k = resetBlock; k < startBlockNo; ++k) {
          byte[] decompressBuf = decoder.content;
          loadBlock(k);

          if (!decoder.decompress(k, blockBuffer, (int) resetTable.blockLen)) {
            return null;
          }
        }
      }

      for (int k = startBlockNo + i; k <= endBlockNo; ++k) {
        if (k == 0x3E) {
          int xxx = 0;
          xxx++;
        }
        if (k % lzxControl.blockReset == 0) {
          decoder.reset(k);
        }

        byte[] decompressBuf = decoder.content;
        loadBlock(k);
        if (!decoder.decompress(k, blockBuffer, (int) resetTable.blockLen)) {
          return null;
        }
        if (k == startBlockNo) {
          readLen = end - start;

          if (startBlockNo != endBlockNo) {
            readLen = (int) (resetTable.blockLen - start);
          }
          data[i] = new byte[readLen];
          System.arraycopy(decoder.content, start, data[i], 0, readLen);
        } else if (k == endBlockNo) {
          data[i] = new byte[end];
          System.arraycopy(decoder.content, 0, data[i], 0, end);
        }
        else {
          data[i] = decoder.content;
        }

        i++;
      }
    }
    return data;
  }
 
  /**
   * Hex digest of the archive path's bytes in the platform default charset, giving each archive
   * its own cache folder. The result is empty when chmPath is null or MD5 is unavailable.
   */
  protected String computeCacheName() {
    String result = "";
    
    if (chmPath != null) {
      try {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(chmPath.getBytes());
        final byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
             sb.append(String.format("%x", bytes[i]));
        }
        result = sb.toString();
      } catch (NoSuchAlgorithmException e) {
        return new String("");
      }
    }
    return result;
  }
  
  public String getCharset() {
    return header.charSet;
  }
  
  public String getChmFile() {
    return chmPath;
  }
  
  /**
   * Prefers the start page read from the system entry; failing that, it takes the first HTML entry
   * whose trimmed path is neither empty nor "/", and otherwise returns null.
   */
  public String getIndexHtml() {
    String idx = null;
    
    if (startPage != null) {
      idx = startPage;
    } else {
      for (int i = 0; i  < htmlEntries.size(); ++i) {
        ChmEntry ce = htmlEntries.get(i);
        if (ce.path != null && ce.path.length() > 0) {
          idx = ce.path.trim();
          if (idx.length() > 0 && !idx.equals("/")) {
            return idx;
          }
        }
      }
      idx = null;
    }
     
    return idx;
  }
  
  /**
   * Reads the "/#SYSTEM" entry as records, each a little-endian 16-bit code, a 16-bit length and
   * that many data bytes. The first record with code 2 and a length from 1 to 1023 is decoded with
   * the archive charset and trimmed. For any other record, len drops by clen + 4 and idx moves
   * past its data. It returns null when no such entry or record exists.
   */
  private String readStartPage() throws IOException {
    int n = otherEntries.size();
    for (int i = 0; i < n; ++i) {
      ChmEntry ce = otherEntries.get(i);
      if (ce.path.equals("/#SYSTEM")) { //$NON-NLS-1$
        file.seek(header.dataOffset + ce.start);
        int len = ce.length;
        byte[] buf = new byte[ce.length];
        file.read(buf);
        int idx = 0; 
        
        while (len>0) {
          int code = ByteUtils.toInt16L(buf, idx);
          idx += 2;
          int clen = ByteUtils.toInt16L(buf, idx);
          idx += 2;
 
          if (code == 2 && clen < 1024 && clen > 0) {
            String startPage = new String(buf, idx, clen, getCharset());  
            return startPage.trim();
          }
          else {
            len -= (clen+4);
            idx += clen;
            continue;
          }
        } 
      }
    }
    return null;
  }
  
  /**
   * Exact paths of the storage entries that read sets apart from the entry lists.
   */
  protected static final String PATH_SPAN_INFO = "::DataSpace/Storage/MSCompressed/SpanInfo";
  protected static final String PATH_RESET_TABLE = "::DataSpace/Storage/MSCompressed/Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable";
  protected static final String PATH_CONTENT = "::DataSpace/Storage/MSCompressed/Content";
  protected static final String PATH_CONTROL_DATA = "::DataSpace/Storage/MSCompressed/ControlData";
  
  protected String chmPath;
  protected String cacheDir;
  protected String cacheDirPath;
 
  /**
   * Compressed input for one block, filled by loadBlock and grown only when a larger block needs
   * it.
   */
  protected byte[] blockBuffer;
   
  protected RandomAccessFile file;
  protected ChmHeader header;
  protected ChmIndexHeader dirHeader;
  /**
   * The last entry seen by read for which isHHCFile was true, or null.
   */
  public ChmEntry hhcEntry;
  protected ArrayList<ChmEntry> htmlEntries;
  protected ArrayList<ChmEntry> otherEntries;
  protected  String startPage;
  protected ChmEntry spanInfoEntry;
  protected ChmEntry resetTableEntry;
  protected ChmEntry contentEntry;
  protected ChmEntry controlDataEntry;
  
  protected LzxcControl lzxControl;
  protected LzxcResetTable resetTable;
  protected LzxDecompressor decoder;

  boolean stopped; //have the user asked us to stop (for some reason)
  boolean opened;
  /**
   * Open-quote state that writeHtmlChunk carries from one block slice to the next.
   */
  boolean inAttribute;
  
}
