/*
 * Launches the WPS Office app on a local file. The setters only store options in fields. openFile
 * packs them into a Bundle under OfficeConstants keys and starts the WPS start activity with
 * ACTION_VIEW on a URI for the file. Because the fields are never reset, every option keeps its
 * last value across openFile calls. openFile returns true only when the file exists, a URI could
 * be built and the activity start did not throw.
 */
package com.torbedor.iReader.office;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import java.io.File;

public class WpsOfficeEngine implements OfficeEngine {

    /**
     * Used to build the content URI and to start the activity when no current activity exists.
     */
    private final Context context;
    
    private int openMode = OfficeEngine.READMODE_NORMAL;
    private boolean sendSaveBroad = false;
    private boolean sendCloseBroad = false;
    private String thirdPackage = "";
    private boolean clearBuffer = false;
    private boolean clearTrace = false;
    private boolean clearFile = false;
    private float readProgress = 0f;
    private boolean autoJump = false;
    private String savePath = "";
    /**
     * Held as a factor, not as the percentage the setter receives.
     */
    private float readScale = 1.0f;
    private int readScrollX = 0;
    private int readScrollY = 0;
    private String filePath = "";
    
    public WpsOfficeEngine(Context context) {
        this.context = context;
    }
    
    @Override
    public void setOpenMode(int openMode) {
        this.openMode = openMode;
    }

    @Override
    public void setSendSaveBroad(boolean saveBroad) {
        this.sendSaveBroad = saveBroad;
    }

    @Override
    public void setSendCloseBroad(boolean closeBroad) {
        this.sendCloseBroad = closeBroad;
    }

    @Override
    public void setThirdPackage(String packageName) {
        this.thirdPackage = packageName;
    }

    @Override
    public void setClearBuffer(boolean clearBuffer) {
        this.clearBuffer = clearBuffer;
    }

    @Override
    public void setClearTrace(boolean clearTrace) {
        this.clearTrace = clearTrace;
    }

    @Override
    public void setClearFile(boolean clearFile) {
        this.clearFile = clearFile;
    }

    @Override
    public void setReadProgress(float percent) {
        this.readProgress = percent;
    }

    @Override
    public void setAutoJump(boolean autoJump) {
        this.autoJump = autoJump;
    }

    @Override
    public void setSavePath(String path) {
        this.savePath = path;
    }

    @Override
    public void setReadScale(int scale) {
        // Converts percent to factor: 150 becomes 1.5, and 0 becomes 0, which leaves the scale
        // extra out.
        this.readScale = scale / (float)100;
    }

    @Override
    public void setReadScrollX(int scrollX) {
        this.readScrollX = scrollX;
    }

    @Override
    public void setReadScrollY(int scrollY) {
        this.readScrollY = scrollY;
    }

    @Override
    public boolean openFile(String filePath) {
        boolean result = false;
        
        this.filePath = filePath;
        
        File mFile = new File(this.filePath);
        // A missing file returns false without starting anything.
        if (mFile != null && mFile.exists()) {
            Bundle bundle = new Bundle();
            Intent intent = new Intent();
            
            bundle.putString(OfficeConstants.KEY_OPEN_MODE, openModeName(openMode));
            bundle.putBoolean(OfficeConstants.KEY_SEND_SAVE_BROAD, sendSaveBroad);
            bundle.putBoolean(OfficeConstants.KEY_SEND_CLOSE_BROAD, sendCloseBroad);
            bundle.putString(OfficeConstants.KEY_THIRD_PACKAGE, thirdPackage);
            
            bundle.putBoolean(OfficeConstants.KEY_CLEAR_BUFFER, clearBuffer);
            bundle.putBoolean(OfficeConstants.KEY_CLEAR_TRACE, clearTrace);
            bundle.putBoolean(OfficeConstants.KEY_CLEAR_FILE, clearFile);
            
            bundle.putBoolean(OfficeConstants.KEY_AUTO_JUMP, autoJump);
            // In the units that OfficeCloseReceiver reads back: progress in percent, scale as a factor.
            bundle.putFloat(OfficeConstants.KEY_VIEW_PROGRESS, readProgress * 100);
            bundle.putInt(OfficeConstants.KEY_VIEW_SCROLL_X, readScrollX);
            bundle.putInt(OfficeConstants.KEY_VIEW_SCROLL_Y, readScrollY);
            
            // A book not yet closed in the office app has zoom 0 stored, so it opens at the default scale.
            if (readScale > 0) {
                bundle.putFloat(OfficeConstants.KEY_VIEW_SCALE, readScale);
            }
            
            if (!TextUtils.isEmpty(savePath)) {
                bundle.putString(OfficeConstants.KEY_SAVE_PATH, savePath);
            }
            
            // Needed when the launch goes through a plain Context rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // The component is named explicitly, so only this WPS activity can receive the intent.
            intent.setClassName(OfficeConstants.WPS_PACKAGE_NAME, OfficeConstants.WPS_START_ACTIVITY);
            
            // From Android N on, exposing a file URI to another app throws, so a FileProvider
            // content URI is used with a read grant; the authority must match a provider declared
            // for this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    intent.setData(FileProvider.getUriForFile(context, "com.vellelor.xincao.midu.provider", mFile));
                } catch(IllegalArgumentException e) {
                    // getUriForFile rejects a file outside the provider's configured paths; the
                    // open is then abandoned and false returned.
                    e.printStackTrace();
                    return result;
                }
            } else {
                intent.setData(Uri.fromFile(mFile));  
            }
            intent.putExtras(bundle);

            try {
            	// Starts from the current activity when one exists, so the result is delivered to
            	// it; otherwise starts from the held context.
            	if (APP.getCurrActivity() != null) {
            		APP.getCurrActivity().startActivityForResult(intent, 8464);
            	} else {
            		context.startActivity(intent);
            	}
                
                result = true;
            }
            catch (ActivityNotFoundException e) {
                // Raised when the WPS activity cannot be found, for example when the app is
                // absent; false is then returned.
                e.printStackTrace();
            }
        }
        
        return result;
    }

    /**
     * Any value other than the three named modes, READMODE_NORMAL included, maps to Normal.
     */
    private String openModeName(int openMode) {
        String name = "Normal";
        
        switch (openMode) {
        case READMODE_READONLY:
            name = "ReadOnly";
            break;
        case READMODE_READMODE:
            name = "ReadMode";
            break;
        case READMODE_SAVEONLY:
            name = "SaveOnly";
            break;
        }
        
        return name;
    }

}
