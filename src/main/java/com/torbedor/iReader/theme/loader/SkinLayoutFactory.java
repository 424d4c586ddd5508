/*
 * Inflates layout views and records which of their attributes are themed, so that later theme
 * changes can restyle them in place. For each tag, onCreateView first asks the wrapped factory for
 * a view and falls back to createView. It then reads the themeMode attribute, a custom attribute
 * in the theme namespace, into bit flags. applyThemeAttrs collects the view's resource-backed
 * attributes into a ViewThemeAttrs, stored in viewSkinItems under the view's hash code. Views that
 * implement OnThemeChangedListener go into listeners instead. applyTheme later replays both sets,
 * and clear releases them.
 */
package com.torbedor.iReader.theme.loader;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.theme.entity.AttrFactory;
import com.torbedor.iReader.theme.entity.ThemeAttr;
import com.torbedor.iReader.theme.entity.ViewThemeAttrs;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SkinLayoutFactory implements LayoutInflater.Factory2 {
	/**
	 * Attribute set used with a style when dynamic dimensions are off; the order of entries
	 * decides each attribute's index in the styled TypedArray.
	 */
	private static final int[] themeAttrsBasic = new int[] {
			android.R.attr.textColor,
			android.R.attr.background,
			android.R.attr.src,
			android.R.attr.colorControlActivated,
	};

	/**
	 * Attribute set used with a style when enableDyncDimen is true; it adds the size and padding
	 * attributes, so colorControlActivated moves from index 3 to index 7.
	 */
	private static final int[] themeAttrsFull = new int[] {
			android.R.attr.textColor,
			android.R.attr.background,
			android.R.attr.src,
			android.R.attr.layout_width,
			android.R.attr.layout_height,
			android.R.attr.paddingTop,
			android.R.attr.paddingBottom,
			android.R.attr.colorControlActivated,
	};

	/**
	 * Keyed by View.hashCode(), so a second view with an equal hash code replaces the first entry;
	 * the entries reach their views through weak references.
	 */
	private HashMap<Integer, ViewThemeAttrs> viewSkinItems = new HashMap<Integer, ViewThemeAttrs>();
	/**
	 * Weak references, so a registered listener view can still be collected after its screen is
	 * gone.
	 */
	private HashSet<WeakReference<OnThemeChangedListener>> listeners = new HashSet<WeakReference<OnThemeChangedListener>>();

	public LayoutInflater mInflater;

	private LayoutInflater.Factory factory = null;

	private Handler handler;

	public SkinLayoutFactory(LayoutInflater inflater, LayoutInflater.Factory factory) {
		// Bound to the main looper, so delayed work posted from applyThemeAttrs always runs on the
		// UI thread.
		handler = new Handler(Looper.getMainLooper());
		this.mInflater = inflater;
		this.factory = factory;
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// The parent view is ignored; both inflater entry points share one path.
		return onCreateView(name, context, attrs);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		View view = null;
		if (factory != null) {
			view = factory.onCreateView(name, context, attrs);
		}
		// Tags without a non-empty themeMode attribute pass through untouched, so only views
		// marked in the layout are tracked.
		String namespace = "http://schemas.android.com/android/theme";
		String themeMode = attrs.getAttributeValue(namespace, "themeMode");
		if (!TextUtils.isEmpty(themeMode)) {
			if (view == null) {
				view = createView(context, name, attrs);
			}
			if (view != null) {
				int mode = 0;
				// Flags are OR-ed together: "night|color" gives THEME_NIGHT 2 | THEME_COLOR 1 = 3.
				// "all" sets all three bits (7), and unknown words add nothing.
				String[] modes = themeMode.split("\\|");
				for (int i = 0; i < modes.length; i++) {
					if ("night".equals(modes[i])) {
						mode = mode | ThemeManager.THEME_NIGHT;
					} else if ("color".equals(modes[i])) {
						mode = mode | ThemeManager.THEME_COLOR;
					} else if ("skin".equals(modes[i])) {
						mode = mode | ThemeManager.THEME_SKIN;
					} else if ("all".equals(modes[i])) {
						mode = ThemeManager.THEME_NIGHT | ThemeManager.THEME_COLOR | ThemeManager.THEME_SKIN;
					}
				}
				applyThemeAttrs(context, attrs, view, mode);
				if (view instanceof OnThemeChangedListener) {
					listeners.add(new WeakReference<OnThemeChangedListener>((OnThemeChangedListener) view));
					// A newly inflated listener is told about the theme at once when a non-default
					// theme is active and it shares a bit with this view's mode. Example: current
					// mode THEME_NIGHT 2 against view mode 3 gives 2 & 3 = 2, so it is notified.
					if (!ThemeManager.getInstance().isDefaultTheme() && (ThemeManager.getInstance().getThemeMode() & mode) != 0) {
						((OnThemeChangedListener) view).onThemeChanged(true);
					}
				}
			}
		}
		return view;
	}

	/**
	 * A name without a dot is tried as an Android framework class under the package prefixes
	 * below, and a dotted name is treated as a full class name. Any exception from the inflater
	 * makes this return null, so the caller then returns null and lets inflation go on.
	 */
	private View createView(Context context, String name, AttributeSet attrs) {
		View view = null;
		try {
			if (-1 == name.indexOf('.')) {
				if ("View".equals(name)) {
					view = mInflater.createView(name, "android.view.", attrs);
				}
				if (view == null) {
					view = mInflater.createView(name, "android.widget.", attrs);
				}
				if (view == null) {
					view = mInflater.createView(name, "android.webkit.", attrs);
				}
			} else {
				view = mInflater.createView(name, null, attrs);
			}
			if (context instanceof ThemeFragmentActivity) {
				((ThemeFragmentActivity) context).setlayoutInflater(mInflater);
			}
		} catch (Exception e) {
			view = null;
		}
		return view;
	}

	private void applyThemeAttrs(Context context, AttributeSet attrs, View view, final int themeMode) {
		final List<ThemeAttr> viewAttrs = new ArrayList<ThemeAttr>();
		final boolean isDyncDimen = attrs.getAttributeBooleanValue("http://schemas.android.com/android/theme", "enableDyncDimen", false);
		// Each attribute is checked on its own. A style reference is expanded into its styled
		// values, and a plain attribute is kept only when its value is a resource reference.
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			String attr = attrs.getAttributeName(i);
			String val = attrs.getAttributeValue(i);

			if (attr.equals("style")) {
				// The index switch below depends on the array chosen here: with the basic set,
				// index 3 is colorControlActivated, and with the full set it is layout_width.
				TypedArray ta = context.obtainStyledAttributes(attrs, isDyncDimen ? themeAttrsFull : themeAttrsBasic);
				for (int j = 0; j < ta.length(); j++) {
					int id = ta.getIndex(j);
					switch (id) {
					case 0:
						attr = "textColor";
						break;
					case 1:
						attr = "background";
						break;
					case 2:
						attr = "src";
						break;
					case 3:
						attr = isDyncDimen ? "layout_width" : "colorControlActivated";
						break;
					case 4:
						attr = "layout_height";
						break;
					case 5:
						attr = "paddingTop";
						break;
					case 6:
						attr = "paddingBottom";
						break;
					case 7:
						attr = "colorControlActivated";
						break;
					default:
						break;
					}
					try {
						// Only values that resolve to a resource id are recorded. A literal color
						// in the style gives 0 and is skipped.
						int resId = ta.getResourceId(id, 0);
						if (resId != 0 && AttrFactory.isSupportedAttr(attr, isDyncDimen)) {
							ThemeAttr themeAttr = AttrFactory.get(context, attr, resId);
							if (themeAttr != null) {
								themeAttr.themeMode = themeMode;
								viewAttrs.add(themeAttr);
							}
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
				// The TypedArray must be recycled after every style expansion, or the pooled array
				// is not returned.
				ta.recycle();
			} else {
				// A reference read from compiled XML looks like "@2131230720", so the digits after
				// '@' are the resource id.
				if (AttrFactory.isSupportedAttr(attr, isDyncDimen) && val.startsWith("@")) {
					try {
						int id = Integer.parseInt(val.substring(1));
						ThemeAttr themeAttr = AttrFactory.get(context, attr, id);
						if (themeAttr != null) {
							themeAttr.themeMode = themeMode;
							viewAttrs.add(themeAttr);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				} else if ("dyncVisible".equals(attr) && val.startsWith("@")) {
					try {
						// The resource name taken from the value is looked up as an integer
						// resource of the app package. Its themed value then sets visibility right
						// away, but only when it equals VISIBLE, INVISIBLE or GONE.
						int id = context.getResources().getIdentifier(val.substring(9), "integer", context.getPackageName());
						ThemeAttr themeAttr = AttrFactory.get(context, attr, id);
						if (themeAttr != null) {
							themeAttr.themeMode = themeMode;
							viewAttrs.add(themeAttr);
						}
						int visible = ThemeManager.getInstance().getInteger(id);
						if (visible == View.VISIBLE || visible == View.INVISIBLE || visible == View.GONE) {
							view.setVisibility(visible);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				} else if ("dyncBackground".equals(attr) && val.startsWith("@")) {
					try {
						// The name is looked up as a string resource, and the resulting id is
						// stored like the other attributes.
						int id = context.getResources().getIdentifier(val.substring(8), "string", context.getPackageName());
						ThemeAttr themeAttr = AttrFactory.get(context, attr, id);
						if (themeAttr != null) {
							themeAttr.themeMode = themeMode;
							viewAttrs.add(themeAttr);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (viewAttrs != null && viewAttrs.size() > 0) {
			final ViewThemeAttrs skinItem = new ViewThemeAttrs();
			skinItem.view = new WeakReference<View>(view);
			skinItem.attrs = viewAttrs;
			skinItem.themeMode = themeMode;
			// Registration happens whatever the current mode is, so a later switch to a matching
			// theme can still restyle this view.
			viewSkinItems.put(view.hashCode(), skinItem);
			ThemeManager manager = ThemeManager.getInstance();
			if (!manager.isDefaultTheme() && (manager.getThemeMode() & themeMode) != 0) {
				skinItem.applyImmedialte(false);
				if (isDyncDimen && skinItem.hasDyncAttr()) {
					// Dynamic attributes are posted to the main looper with a 5 ms delay, so they
					// are applied after this creation call has returned rather than during it.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							skinItem.applyDyncAttr(false);
						}
					}, 5);

				}

			}
		}
	}

	/**
	 * Replays every recorded view with the given flag. Listeners always receive true, whatever
	 * value of immediate is passed.
	 */
	public void applyTheme(boolean immediate) {
		if (viewSkinItems != null && viewSkinItems.size() > 0) {
			Collection<ViewThemeAttrs> skinItems = viewSkinItems.values();
			for (ViewThemeAttrs si : skinItems) {
				si.apply(immediate);
			}
		}
		if (listeners != null) {
			Iterator<WeakReference<OnThemeChangedListener>> it = listeners.iterator();
			while (it.hasNext()) {
				WeakReference<OnThemeChangedListener> listener = it.next();
				if (listener != null && listener.get() != null) {
					listener.get().onThemeChanged(true);
				}
			}
		}
	}

	/**
	 * Registers a view built in code. Entries with the same hash code are merged, the mode is
	 * forced to all three flags (7), and the new attribute is applied at once.
	 */
	public void addThemeView(Context context, View view, String attrName, int resid) {
		ThemeAttr attr = AttrFactory.get(context, attrName, resid);
		if (attr != null && view != null) {
			ViewThemeAttrs themeItem = viewSkinItems.get(view.hashCode());
			if (themeItem == null) {
				themeItem = new ViewThemeAttrs();
				viewSkinItems.put(view.hashCode(), themeItem);
			}
			themeItem.themeMode = ThemeManager.THEME_NIGHT | ThemeManager.THEME_COLOR | ThemeManager.THEME_SKIN;
			themeItem.view = new WeakReference<View>(view);
			themeItem.attrs.add(attr);
			themeItem.apply(true);
		}
	}

	/**
	 * The listener is notified right away, so it picks up the current theme when it registers.
	 */
	public void addThemeView(OnThemeChangedListener listener) {
		if (listener != null) {
			listeners.add(new WeakReference<OnThemeChangedListener>(listener));
			listener.onThemeChanged(true);
		}
	}

	/**
	 * Each recorded entry is told to release its state, and all listeners are dropped. Call this
	 * when the inflated views are discarded.
	 */
	public void clear() {
		if (viewSkinItems != null && viewSkinItems.size() > 0) {
			Collection<ViewThemeAttrs> values = viewSkinItems.values();
			for (ViewThemeAttrs ti : values) {
				ti.clear();
			}
		}
		if (listeners != null) {
			listeners.clear();
		}
	}
}
