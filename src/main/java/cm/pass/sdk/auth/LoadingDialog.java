/*
 * Full-screen, translucent, non-cancellable wait dialog that AuthnHelper shows during a quick
 * login; its layout and views are found by name through ResourceUtils. The WaitingBar animation
 * starts in onCreate and stops in dismiss, so the dialog must have been shown before it is
 * dismissed.
 */
package cm.pass.sdk.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.LinearLayout;

import cm.pass.sdk.utils.LogUtils;
import cm.pass.sdk.utils.ResourceUtils;

public class LoadingDialog extends Dialog {
    private Context context;
    private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
    private String tag = "LoadingDialog";
    private WaitingBar waitBar;
    private LinearLayout numberInfoLayout;
    
    public LoadingDialog(Context context) {
        super(context, theme);
        this.context = context;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(0, 0);
        LogUtils.debug("", "oreient: "+ context.getResources().getConfiguration().orientation);
        // The layout is looked up by resource name, so it must exist in the host app's resources.
        setContentView(ResourceUtils.getLayoutId(context,"umc_dialog"));
        setCancelable(false);
        waitBar = (WaitingBar) findViewById(ResourceUtils.getId(context,"umc_waitbar"));
        waitBar.startAnimation();
        numberInfoLayout = (LinearLayout) findViewById(ResourceUtils.getId(context,"umc_number_textinfo"));
        //这里就直接设置边距了
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            DisplayMetrics dm = new DisplayMetrics();  
            dm = context.getResources().getDisplayMetrics(); 
            // The int cast truncates density: 2.75 gives a 200 px top margin, and 0.75 gives 0, so
            // no margin.
            int marginDP = (int) dm.density;
            int margin = marginDP * 100;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) numberInfoLayout.getLayoutParams();
            params.setMargins(0, margin, 0, 0);
            numberInfoLayout.setLayoutParams(params); 
        }
    }
    
    @Override
    public void dismiss() {
        // waitBar is assigned in onCreate; AuthnHelper calls dismiss only while isShowing, after
        // that has run.
        waitBar.stopAnimation();
        super.dismiss();
    }
}
