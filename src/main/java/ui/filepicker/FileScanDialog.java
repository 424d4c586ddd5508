/*
 * Builds a list of file-type filters inside an inflated view and reports the extensions of the
 * tapped filter to a registered listener. The constructor inflates the layout and finds the list,
 * then builds the filter rows; that build step also installs the click handler, so the list must
 * exist before it runs. The first row is an "all" filter. After it comes one row per extension,
 * and any entry containing EBK becomes a row covering EBK2 and EBK3. Clicks made before a listener
 * is set are ignored.
 */
package ui.filepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;

import app.book.FileExtFilters;
import app.book.LabelCallBackListener;

import java.util.ArrayList;

public class FileScanDialog {

    private View                 contentView;
    private ListView             listView;
    private FilterAdapter        adapter;
    private Context              context;
    private LayoutInflater       inflater;
    private LabelCallBackListener scanListener;
    /**
     * Picks image extensions instead of book-scan extensions when the rows are built, and is read
     * only during construction.
     */
    private boolean              searchImage;

    @SuppressLint("InflateParams") 
    public FileScanDialog(Context context,boolean searchImage) {
        this.searchImage = searchImage;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.file_scan, null);
        listView = (ListView) contentView.findViewById(R.id.file_checked_list);
        // buildFilterList runs after listView is assigned because it installs the click listener
        // on it. That listener reads adapter only when a click happens, which is after this
        // assignment.
        adapter = new FilterAdapter(buildFilterList());
        listView.setAdapter(adapter);
    }

    public View getContentView() {
        return contentView;
    }

    class FilterAdapter extends BaseAdapter {
        private ArrayList<FilterItem> items;

        public FilterAdapter(ArrayList<FilterItem> items) {
            this.items = items;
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
            ViewGroup holder;
            // A fresh row is inflated here. A recycled row's tag is the row itself, set below, so
            // holder ends up as the same view in both branches.
            if (convertView == null) {
                holder = (ViewGroup) inflater.inflate(R.layout.pop_check_item, null);
                convertView = holder;
            } else {
                holder = (ViewGroup) convertView.getTag();
            }
            TextView item_name = (TextView) convertView.findViewById(R.id.item_name);
            FilterItem item = (FilterItem) getItem(position);
            if (item != null) {
                item_name.setText(item.label);
            }

            convertView.setTag(holder);
            return convertView;
        }
    }

    class FilterItem {
        String label;
        String[] extensions;

        FilterItem() {
        }
    }

    /**
     * Row 0 is the "all" filter. In image mode the image list feeds both that row and the per-type
     * rows. In scan mode that row gets EXTFILTER while the per-type rows come from EXTFILTER_SCAN.
     * A null array yields only row 0.
     */
    private ArrayList<FilterItem> buildFilterList() {
        ArrayList<FilterItem> list = new ArrayList<FilterItem>();
        FilterItem scan = new FilterItem();
        scan.label = APP.getString(R.string.all);
        String[] array;
        if (searchImage) {
            array = FileExtFilters.EXTFILTER_IMG;
            scan.extensions = FileExtFilters.EXTFILTER_IMG;
        }else {
            
            array = FileExtFilters.EXTFILTER_SCAN;
            scan.extensions = FileExtFilters.EXTFILTER;
            
        }
        list.add(scan);
        
        int size = array == null?0:array.length;
        for (int i = 0; i < size; i++) {
            String temp = array[i];
            FilterItem tp = new FilterItem();
            // The match ignores case: "ebk2" becomes label EBK with extensions {EBK2, EBK3}, while
            // "txt" gets label "txt" and extensions {"txt"}. Each matching entry adds its own EBK
            // row.
            if (temp.toUpperCase().indexOf("EBK") >= 0) {
                tp.label = "EBK";
                String[] exts = { "EBK2", "EBK3" };
                tp.extensions = exts;
            } else {
                String[] exts = { temp };
                tp.extensions = exts;
                tp.label = temp;
            }
            list.add(tp);
        }
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FilterItem scan = (FilterItem) adapter.getItem(position);
                // Clicks are dropped until setListenerScan supplies a listener.
                if (scanListener != null && scan != null) {
                    scanListener.onScan(scan.extensions);
                }
            }
        });
        return list;
    }

    /**
     * Can be set or replaced at any time, because the click handler reads the field when a click
     * happens.
     */
    public void setListenerScan(LabelCallBackListener listener) {
        this.scanListener = listener;

    }
}
