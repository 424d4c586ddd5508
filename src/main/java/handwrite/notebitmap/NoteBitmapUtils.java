/*
 * Provides static helpers for note page images and notebook files: saving and rotating bitmaps,
 * fitting an inserted picture to a view in the current orientation, decoding the compressed
 * palette format of stored page bitmaps, building notebook paths and deleting notebook folders.
 * parseNoteBitmap inflates a file and hands the result to parseNoteBitmapV2, which rebuilds the
 * pixels into a pooled bitmap. adjustMatrix relies on getPicRotateDegree to pick one of three
 * scale-and-place cases. Paths are built under the notebook root with one folder per note id, and
 * the delete methods work on the parent folder of a given notebook file path.
 */
package handwrite.notebitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.handwrite.engine.BufferPool;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.FILE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

public class NoteBitmapUtils {

    /**
     * Subfolder inside a note's folder where getNotePageImagePath looks for page images.
     */
    public static final String FOLDER_NAME_NOTEPAGE_BITMAP = "NotePageBitmap";

    /**
     * Preference key under which setPageTurnType and getPageTurnType keep the choice through
     * SPHelperTemp.
     */
    public static String KEY_PAGE_TURN_TYPE = "notebook_page_turn_type";

    /**
     * Values for the page turn preference; getPageTurnType falls back to horizontal when nothing
     * is stored.
     */
    public static int PAGE_TURN_TYPE_HORIZONTAL = 1;
    public static int PAGE_TURN_TYPE_VERTICAL = 2;

    /**
     * Values a caller can pass as callMethod to deleteNotebookFileOnThread, which copies that
     * argument unchanged into arg1 of both of its messages.
     */
    public static int CALL_METHOD_START = 1;
    public static int CALL_METHOD_RESTART = 2;

    /**
     * Saves as PNG; the quality of 100 is passed along but PNG compression ignores quality.
     */
    public static boolean saveBitmap(Bitmap bmp, String path) {
        return saveBitmap(bmp, Bitmap.CompressFormat.PNG, 100, path);
    }

    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path) {
        // A null or recycled bitmap returns false before any file or folder is touched.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        boolean result = false;
        File bitmapFile = new File(path);
        File bitmapDir = bitmapFile.getParentFile();
        // Parent folders are created first because FileOutputStream cannot open a file in a
        // missing directory; if mkdirs fails, nothing is written and false is returned.
        boolean canCreate = true;
        if (!bitmapDir.exists()) {
            canCreate = bitmapDir.mkdirs();
        }
        if (canCreate) {
            OutputStream outputStream = null;
            try {
                // result turns true once the stream has opened and compress has run; a
                // FileNotFoundException leaves it false.
                outputStream = new FileOutputStream(path);
                bitmap.compress(format, quality, outputStream);
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed on every path, including after the open or write failed.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the same instance for a null bitmap or zero degrees; otherwise builds a new filtered
     * bitmap rotated about its centre and leaves the source as it is. For 90 or -90 the width and
     * height swap, so an 800x600 bitmap comes back 600x800.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Degrees a picture with orientation picOri must be rotated to fit the given orientation.
     */
    public static int getPicRotateDegree(int picOri, int orientation) {
        // Only 0, 90 or -90 can come back; any pairing not listed, including equal orientations or
        // landscape against reverse landscape, keeps 0. Example: a landscape picture in a portrait
        // view gives 90, and a portrait picture in a reverse landscape view also gives 90.
        int result = 0;
        switch (orientation) {
        case NoteConstants.ORIENTATION_PORT:
            if (picOri == NoteConstants.ORIENTATION_LAND) {
                result = 90;
            } else if (picOri == NoteConstants.ORIENTATION_REVERSE_LAND) {
                result = -90;
            }
            break;
        case NoteConstants.ORIENTATION_LAND:
            if (picOri == NoteConstants.ORIENTATION_PORT) {
                result = -90;
            }
            break;
        case NoteConstants.ORIENTATION_REVERSE_LAND:
            if (picOri == NoteConstants.ORIENTATION_PORT) {
                result = 90;
            }
            break;
        }
        return result;
    }

    /**
     * Scales and rotates the picture so it fits the view in the given orientation.
     */
    public static void adjustMatrix(NotePage.PicInfo pic, int viewWidth, int viewHeight, int orientation,
            Matrix matrix) {
        Bitmap bitmap = pic.bitmap;
        // With no bitmap the matrix is left untouched.
        if (bitmap == null) {
            return;
        }
        int rotate = getPicRotateDegree(pic.picOri, orientation);
        if (rotate == 0) {
            // Scale is the smaller of the two view-to-bitmap ratios, so the whole picture fits
            // with its aspect ratio kept: a 1000x500 bitmap in a 600x800 view gets min(0.6, 1.6) =
            // 0.6. setScale also resets whatever the matrix held before.
            float scale = Math.min((float) viewWidth / bitmap.getWidth(),
                    (float) viewHeight / bitmap.getHeight());
            matrix.setScale(scale, scale);
        } else if (rotate == 90) {
            // After a quarter turn the bitmap's height lies along the view's width, so both ratios
            // use swapped sides.
            float scale = Math.min((float) viewWidth / bitmap.getHeight(),
                    (float) viewHeight / bitmap.getWidth());
            matrix.setScale(scale, scale);
            // A +90 rotation about the origin moves the picture into negative x, so translating by
            // viewWidth brings it back with its right edge on the view's right edge and its top at
            // 0.
            matrix.postRotate(90);
            matrix.postTranslate(viewWidth, 0);
        } else if (rotate == -90) {
            float scale = Math.min((float) viewWidth / bitmap.getHeight(),
                    (float) viewHeight / bitmap.getWidth());
            matrix.setScale(scale, scale);
            // A -90 rotation moves the picture into negative y, so translating by viewHeight puts
            // its bottom edge on the view's bottom and its left edge at 0.
            matrix.postRotate(-90);
            matrix.postTranslate(0, viewHeight);
        }
    }

    /**
     * Reads a deflated note bitmap file and decodes it.
     */
    public static Bitmap parseNoteBitmap(String filePath) {
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = null;
        InflaterOutputStream inflaterOutputStream = null;
        try {
            byte[] fileData = FILE.read(filePath, 0, -1);
            baos = new ByteArrayOutputStream();
            // Inflater(true) expects raw deflate data with no zlib header or trailer; the inflated
            // bytes collect in baos.
            inflaterOutputStream = new InflaterOutputStream(baos, new Inflater(true));
            inflaterOutputStream.write(fileData, 0, fileData.length);
            fileData = baos.toByteArray();
            // In the inflated data the version int sits at byte offset 8, after width and height;
            // only NOTE_BITMAP_VERSION is decoded, and any other version gives null.
            int version = FILE.readInt(fileData, 8);
            if (version == NoteConstants.NOTE_BITMAP_VERSION) {
                bitmap = parseNoteBitmapV2(fileData);
            }
        } catch (IOException e) {
            // Read or inflate errors are printed and the method returns null.
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                inflaterOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Decodes a run-length encoded, palette based note bitmap.
     */
    public static Bitmap parseNoteBitmapV2(byte[] fileData) {
        Bitmap bitmap = null;
        int startIndex = 0;
        try {
            // width
            int width = FILE.readInt(fileData, startIndex);
            startIndex += 4;
            // height
            int height = FILE.readInt(fileData, startIndex);
            startIndex += 4;
            // version
            FILE.readInt(fileData, startIndex);
            startIndex += 4;
            // color count
            int colorCount = FILE.readInt(fileData, startIndex);
            startIndex += 4;
            // Rejects empty sizes, a palette larger than the remaining bytes could hold at 4 bytes
            // per colour, and a pixel count that would overflow int; e.g. 100 bytes left after the
            // header allow at most 25 colours.
            if (width <= 0 || height <= 0 || colorCount < 0 || colorCount > (fileData.length - startIndex) / 4
                    || (long) width * height > Integer.MAX_VALUE) {
                return null;
            }
            // palette
            int[] colorArray = new int[colorCount];
            int index = 0;
            int tempColor = 0;
            while (index < colorCount) {
                tempColor = FILE.readInt(fileData, startIndex);
                startIndex += 4;
                colorArray[index] = tempColor;
                index++;
            }
            // Cannot overflow, since the long product was checked above.
            int pixelCount = width * height;
            // The int buffer comes from BufferPool, and the loop below checks pixels.length before
            // each write.
            int[] pixels = BufferPool.getIntArrayBuf(pixelCount);
            // decode
            int valid = 0;
            int colorIndex = 0;
            int pixelIndex = 0;
            int i = 0;
            int length = 0;
            // Each remaining byte is one run. Example: byte 0x32 paints 4 pixels (high nibble 3,
            // plus 1) with palette entry 2, so a run covers 1 to 16 pixels and only the first 16
            // palette entries can be referenced.
            for (i = startIndex, length = fileData.length; i < length; i++) {
                // The byte is sign-extended into valid, but both masks below keep only its low 8
                // bits, so 0xF2 still gives index 2 and a run of 16.
                valid = fileData[i];
                colorIndex = valid & 0xf; // low nibble: palette index
                // A run naming a colour past the palette makes the whole decode return null.
                if (colorIndex >= colorCount) {
                    return null;
                }
                valid = ((valid & 0xf0) >>> 4) + 1; // high nibble: run length - 1
                for (index = 0; index < valid; index++) {
                    // Writes stop at the buffer end while pixelIndex keeps counting; setPixels
                    // below reads only the first width*height entries.
                    if (pixelIndex < pixels.length) {
                        pixels[pixelIndex] = colorArray[colorIndex];
                    }
                    pixelIndex++;
                }
            }
            // setPixels
            bitmap = BufferPool.getBitmap(width, height, Bitmap.Config.ARGB_8888, false);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static void setPageTurnType(int pageTurnType) {
        // Any int is stored as given; nothing checks it against the two page turn values.
        SPHelperTemp.getInstance().setInt(KEY_PAGE_TURN_TYPE, pageTurnType);
    }

    public static int getPageTurnType() {
        return SPHelperTemp.getInstance().getInt(KEY_PAGE_TURN_TYPE, PAGE_TURN_TYPE_HORIZONTAL);
    }

    public static String getNoteSavedPath(String noteId, String fileName) {
        // Empty noteId or fileName gives an empty string. Otherwise the result is the notebook
        // root, the note id, a separator and the file name, with HW_NOTE_EXT added only when
        // missing, so both "a" and "a.hwn" end in a.hwn.
        if (TextUtils.isEmpty(noteId) || TextUtils.isEmpty(fileName)) {
            return "";
        }
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(PATH.getEinkNotebook()).append(noteId).append(File.separator);
        if (fileName.endsWith(NoteConstants.HW_NOTE_EXT)) {
            pathBuilder.append(fileName);
        } else {
            pathBuilder.append(fileName).append(NoteConstants.HW_NOTE_EXT);
        }
        return pathBuilder.toString();
    }

    public static String getNotePageImagePath(String noteId, String imageName) {
        // Uses the same root and note folder plus the FOLDER_NAME_NOTEPAGE_BITMAP subfolder;
        // imageName is appended as is, with no extension added.
        if (TextUtils.isEmpty(noteId) || TextUtils.isEmpty(imageName)) {
            return "";
        }
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(PATH.getEinkNotebook()).append(noteId).append(File.separator)
                .append(FOLDER_NAME_NOTEPAGE_BITMAP).append(File.separator).append(imageName);
        return pathBuilder.toString();
    }

    public static Bitmap getNotePageImageFromSD(String noteId, String imageName) {
        Bitmap bm = null;
        String path = NoteBitmapUtils.getNotePageImagePath(noteId, imageName);
        File file = new File(path);
        // Returns null when the file is missing, which includes the empty path built for empty
        // arguments, and also when BitmapFactory cannot decode it.
        if (file.exists()) {
            bm = BitmapFactory.decodeFile(path);
        }
        return bm;
    }

    public static void deleteNotebookFile(String notebookFilePath) {
        deleteNotebookFile(notebookFilePath, false);
    }

    /**
     * Deletes the notebook's folder, or only the files inside it.
     */
    public static void deleteNotebookFile(String notebookFilePath, boolean isDeleteNoteFolder) {
        File notebookFile = new File(notebookFilePath);
        // Both modes act on the parent folder of notebookFilePath rather than on that file alone.
        if (isDeleteNoteFolder) {
            FILE.deleteDirectorySafe(notebookFile.getParentFile());
        } else {
            FILE.deleteFilesInDirectorySafe(notebookFile.getParentFile());
        }
    }

    public static void deleteNotebookFileOnThread(String notebookFilePath) {
        // Without a handler no progress messages are sent.
        deleteNotebookFileOnThread(notebookFilePath, null, 0);
    }

    /**
     * Deletes the notebook's folder on a background thread, reporting start (110204) and
     * completion (110205) to the handler.
     */
    public static void deleteNotebookFileOnThread(final String notebookFilePath, final Handler handler,
            final int callMethod) {
        // Always removes the whole parent folder, as deleteNotebookFile does with true. Both
        // messages are sent from the worker thread and handled on the handler's own looper, with
        // the path in obj and callMethod in arg1.
        Thread deleteFileThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (handler != null) {
                    Message msg = handler.obtainMessage(110204, notebookFilePath);
                    msg.arg1 = callMethod;
                    handler.sendMessage(msg);
                }
                File noteFile = new File(notebookFilePath);
                FILE.deleteDirectorySafe(noteFile.getParentFile());
                if (handler != null) {
                    Message msg = handler.obtainMessage(110205, notebookFilePath);
                    msg.arg1 = callMethod;
                    handler.sendMessage(msg);
                }
            }
        });
        // Returns at once; a caller learns that the delete finished only through the handler.
        deleteFileThread.start();
    }

}
