/*
 * Shows a popup list of folder paths and hands a tapped entry to a registered listener. Root
 * entries are drawn with a storage icon, and nested folders are indented further. Every
 * constructor calls onCreate, which sets up the list and an adapter that reads the shared items
 * list on each layout. Callers that change items through addItems must call notifyDataChanged,
 * while the remove methods refresh on their own. init prepends the storage root, the library or
 * cover folder and, if it still exists, a saved folder, choosing preference keys by the cover
 * flag.
 */
package ui.filepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.view.widget.base.BasePopupWindow;

import java.io.File;
import java.util.LinkedList;

public class LocalPathPopup extends BasePopupWindow {

    private ListView              list;
    private PathAdapter           adapter;
    /**
     * Backs the adapter directly. It may be null until init or addItems creates it, and while it
     * is null the adapter reports zero rows.
     */
    private LinkedList<PathItem>  items;
    private Context               context;
    private OnRecItemListener     itemListener;
    private int                   maxCount;
    /**
     * Set only by the four-argument constructor. When true, the popup uses cover folders and the
     * image-path preference instead of the book ones.
     */
    private boolean               isCover;

    public interface OnRecItemListener {
        void onRecItem(PathItem item);
    }

    /**
     * Call after construction. Each root is inserted at index 0 in turn, so the final order is
     * storage root, books or covers, saved folder, then any items passed in.
     */
    public void init() {
        if (items == null) {
            items = new LinkedList<PathItem>();
        }
        String path;
        if (isCover) {
            path = SPHelper.getInstance().getString("localSettingImagePath", "");
        }else {
            
            path = SPHelper.getInstance().getString("localSettingPath", "");
        }
        File file = new File(path);
        // An empty or no-longer-existing saved path is cleared from preferences so it is not
        // offered again, and no saved-folder row is added.
        if (path.equals("") || !file.exists()) {
            if (isCover) {
                SPHelper.getInstance().setString("localSettingImagePath", "");
            }else {
                SPHelper.getInstance().setString("localSettingPath", "");
            }
            
        }else {
            PathItem myPath = new PathItem();
            myPath.isRoot = true;
            myPath.itemName = APP.getResources().getString(R.string.file_my_path);
            myPath.itemLever = 0;
            myPath.itemPath = path;
            items.add(0,myPath);
        }
        PathItem sdcard = new PathItem();
        sdcard.isRoot = true;
        sdcard.itemName = APP.getString(R.string.storege_card_none);
        sdcard.itemLever = 0;
        sdcard.itemPath = StorageUtil.getStorageDir();
        PathItem books = new PathItem();
        books.itemLever = 0;
        books.isRoot = true;
        
        if(isCover) {
            books.itemName = APP.getResources().getString(R.string.file_my_cover);
            books.itemPath  =PATH.getCoverDir();
        }else {
            
            books.itemName = APP.getResources().getString(R.string.file_my_library);
            books.itemPath = PATH.getBookDir();
        }
        items.add(0, books);
        items.add(0, sdcard);
        
        setBackgroundDrawable(new BitmapDrawable());
    }

    public LocalPathPopup(View contentView, LinkedList<PathItem> items, Context context, boolean isCover) {
        super(contentView);
        this.context = context;
        this.items = items;
        this.isCover = isCover;
        onCreate(contentView);
    }

    /**
     * These constructors leave items null and isCover false until addItems or init fills them.
     */
    public LocalPathPopup(View contentView, int width, int height) {
        super(contentView, width, height);
        this.context = contentView.getContext();
        onCreate(contentView);
    }

    public LocalPathPopup(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        this.context = contentView.getContext();
        onCreate(contentView);
    }

    /**
     * Requires at least one item, since LinkedList.getFirst throws NoSuchElementException on an
     * empty list.
     */
    public PathItem getFristItem() {
        return items == null ? null : items.getFirst();
    }

    /**
     * Changes only the data. Call notifyDataChanged afterwards to redraw the list.
     */
    public void addItems(PathItem item, boolean isFrist) {
        if (items == null) {
            items = new LinkedList<PathItem>();
        }

        if (isFrist) {
            items.addFirst(item);
        } else {
            items.addLast(item);
        }
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void removeByPath(String path) {
        // Captures the scroll position so the list can return to it after the refresh.
        final int position = list.getFirstVisiblePosition();
        if (items != null) {
            for (PathItem item : items) {
                // Item paths must be non-null. Only the first match is removed, and the loop
                // breaks right after removal because continuing a for-each over a modified
                // LinkedList would throw ConcurrentModificationException.
                if (item.itemPath.equals(path)) {
                    items.remove(item);
                    break;
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                list.setSelection(position);
            }
        }
    }

    public void removeByItem(PathItem item) {
        final int position = list.getFirstVisiblePosition();
        if (items != null) {
            // PathItem does not override equals, so this matches only the same instance.
            if (items.contains(item)) {
                items.remove(item);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                list.setSelection(position);
            }
        }
    }

    public void setMax(int max) {
        // Stored as a magnitude, so -5 becomes 5.
        maxCount = Math.abs(max);
    }

    public int getLastItem() {
        // Returns the level of the last row. An empty but non-null list makes get(-1) throw.
        return items == null ? 0 : items.get(items.size() - 1).itemLever;
    }

    @Override
    public void setTheme() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void dismissWindow(View v, MotionEvent event) {
        
    }
    
    /**
     * Runs from each constructor after the superclass setup, so list and adapter exist before any
     * other method uses them.
     */
    @Override
    public void onCreate(View contentView) {
        setAnimationStyle(android.R.anim.fade_in);
        setBackgroundDrawable(new BitmapDrawable());
        list = (ListView) contentView.findViewById(R.id.file_local_path_list_id);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setSmoothScrollbarEnabled(true);
        list.setFastScrollEnabled(true);
        // Zero is a fully transparent color, so scrolling and pressed rows show no tint.
        list.setCacheColorHint(0);
        list.setSelector(new ColorDrawable(0));
        adapter = new PathAdapter();
        list.setAdapter(adapter);
    }

    
    public void setOnItemClickListener(final OnRecItemListener listener) {
        this.itemListener = listener;
        // Rows map one-to-one to items indexes, so the tapped position fetches the matching
        // PathItem. The listener is called without a null check, so a non-null one must be passed.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PathItem item = (PathItem) adapter.getItem(position);
                itemListener.onRecItem(item);
            }
        });
    }

    class ViewHolder {
        ImageView icon;
        TextView  name;

        ViewHolder() {
        }
    }

    class PathAdapter extends BaseAdapter {

        PathAdapter() {
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("InflateParams") 
        public View getView(int position, View convertView, ViewGroup parent) {
            PathItem item = items.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_path_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.path_item_img);
                holder.name = (TextView) convertView.findViewById(R.id.path_item_text);
            } else {
                // Reused rows carry their ViewHolder in the tag, set at the end of this method, so
                // child views are looked up only once.
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(item.itemName);
            if (item.isRoot) {
                holder.icon.setBackgroundResource(R.drawable.local_sd);
                // Roots are indented by one icon width and nested folders by two, so a 24-pixel
                // icon gives 24 versus 48 pixels of left padding.
                convertView.setPadding(holder.icon.getBackground().getIntrinsicWidth(), 10, 10, 20);
            } else {
                holder.icon.setBackgroundResource(R.drawable.file_type_folder_little);
                int intrinisic = holder.icon.getBackground().getIntrinsicWidth();
                convertView.setPadding(intrinisic << 1, 10, 10, 20);
            }
            convertView.setTag(holder);

            return convertView;
        }
    }

    /**
     * One row in the popup. itemLever is 0 for the roots built by init, and getLastItem reads it
     * from the last row.
     */
    public static class PathItem {
        public String  itemName;
        public int     itemLever;
        public String  itemPath;
        public boolean isRoot;

        public PathItem() {
        }
    }

}
