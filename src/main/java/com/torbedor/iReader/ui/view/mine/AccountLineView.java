/*
 * A horizontal row built in code: a weighted column holding the title and a smaller grey attribute
 * line, then a button hidden until setAttr supplies its text and click listener. The title text is
 * read from android:text in the layout attributes. The title colour follows the dark or light
 * theme through onThemeChanged, which runs once at construction and can run again on each theme
 * change.
 */
package com.torbedor.iReader.ui.view.mine;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * The account row of the "mine" page: its title (android:text), the balance below it, and a
 * button on the right (recharge).
 */
public class AccountLineView extends LinearLayout implements OnThemeChangedListener {

    private final TextView mTitleView;
    private final TextView mAttrView;
    private final Button mButton;

    public AccountLineView(Context context) {
        this(context, null);
    }

    public AccountLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // A 60 dp minimum height and 20 dp side padding, in pixels.
        setMinimumHeight((int) (60 * density));
        setPadding((int) (20 * density), 0, (int) (20 * density), 0);

        // Reads only android:text; when the attribute is absent, as with the one-argument
        // constructor, getText returns null and the title shows empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence title = a.getText(0);
        // The TypedArray is recycled right after its one read.
        a.recycle();

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        mTitleView = new TextView(context);
        mTitleView.setText(title);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        texts.addView(mTitleView);
        mAttrView = new TextView(context);
        mAttrView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mAttrView.setTextColor(0xFF999999);
        texts.addView(mAttrView);
        // Width 0 with weight 1 gives the text column all the room the button leaves, pushing the
        // button to the right edge.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mButton = new Button(context);
        // Stays hidden until setAttr is called.
        mButton.setVisibility(GONE);
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Applies the current theme's title colour at construction; onThemeChanged does not read
        // its refresh argument.
        onThemeChanged(false);
    }

    /**
     * Shows the account's description and the button, which runs the listener.
     */
    public void setAttr(String attr, String buttonText, OnClickListener listener) {
        mAttrView.setText(attr);
        mButton.setText(buttonText);
        mButton.setOnClickListener(listener);
        // Once shown, nothing in this class hides the button again.
        mButton.setVisibility(VISIBLE);
    }

    @Override
    public void onThemeChanged(boolean refresh) {
        // Only the title is recoloured; the attribute line keeps its fixed grey in both themes.
        mTitleView.setTextColor(ThemeManager.getInstance().isDarkTheme() ? 0xFFCCCCCC : 0xFF333333);
    }
}
