/*
 * Builds a scrolling table. The constructor inflates a layout with a header strip and a ListView,
 * and addColumn adds a header cell and records that column's width and gravity. addRows sets an
 * adapter that builds one MGridLine per row, with a text cell per value. Columns must be added
 * before rows are shown, because each cell takes the width and gravity at its own index. Tapping
 * or selecting a row highlights it among the visible rows, and a tap also passes the row's first
 * value to the registered listener.
 */
package ru.norrezo.wmsmobile.ManagedForms.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.norrezo.wmsmobile.ManagedForms.ItemStep;
import ru.norrezo.wmsmobile.R;

public class MGridView extends LinearLayout {

    public interface ISelectLineListener {
        void onSelect(String id);
    }

    LinearLayout _header;
    LinearLayout _content;
    ListView _lv;
    int _bkColor;
    private List<Integer> _widths = new ArrayList<Integer>();
    private List<Integer> _gravs = new ArrayList<Integer>();
    private ISelectLineListener selectLineListener;
    private ItemStep _step;

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    public MGridView(Context context, ItemStep step) {
        super(context);

        _step = step;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.grid_layout, this, true);
        _header = findViewById(R.id.gridHeaderLayout);
        _content = findViewById(R.id.gridContentLayout);
        _lv = findViewById(R.id.gridContentListView);
        _lv.setScrollbarFadingEnabled(false);
        _lv.setSelector(R.drawable.lv_selector);
        _lv.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down the parent is told not to intercept touches, so a
                // scrolling container around the grid doesn't take the list's vertical drags;
                // ACTION_UP hands control back.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // The event has already been passed to the list by hand, so the list still scrolls
                // and clicks even though this listener consumes every event.
                return true;
            }
        });

        _lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectView(view);
                if (selectLineListener != null) {
                    // Each item is one row's list of cell strings, and its first cell serves as
                    // the row id given to the listener.
                    List<String> row = (List<String>) adapterView.getItemAtPosition(position);
                    selectLineListener.onSelect(row.get(0));
                }
            }
        });
        _lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps the highlight in step with selection moves that don't come from a tap.
                selectView(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });
        _lv.setDrawSelectorOnTop(true);
    }

    public void setOnSelectListener(ISelectLineListener _pSelectLineListener) {
        selectLineListener = _pSelectLineListener;
    }

    /**
     * Walks only the rows currently attached to the list, highlighting the one that is the given
     * view and clearing the others. Each child is cast to MGridLine, which the adapter is the one
     * to build.
     */
    private void selectView(View view) {
        MGridLine line = (MGridLine) view;
        int index = 0;
        while (index < _lv.getChildCount()) {
            MGridLine child = (MGridLine) _lv.getChildAt(index);
            if (child == line)
                child.setSelect(true);
            else
                child.setSelect(false);
            index++;
        }
    }

    public void setBkColor(int color) {
        _bkColor = color;
        // A gradient with the same color at both ends fills the content area with that one color.
        _content.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{_bkColor, _bkColor}));
    }

    @SuppressWarnings("deprecation")
    public void addColumn(String name, int width, int gravity) {
        _widths.add(width);
        _gravs.add(gravity);
        TextView tv = new TextView(getContext());
        tv.setText(name);
        tv.setIncludeFontPadding(false);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setSingleLine();
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextColor(Color.BLACK);
        tv.setPadding(2, 1, 2, 1);
        _step.setFont(tv);
        // The header cell gets the column's width in pixels, the same width each row cell of that
        // column gets in getView.
        LayoutParams lp = new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        _header.addView(tv, lp);
    }

    @SuppressWarnings("deprecation")
    public void addRows(List<List<String>> list) {
        ListViewAdapter adapter = new ListViewAdapter(this, list);
        _lv.setAdapter(adapter);
        // Each call replaces the whole adapter and moves the list back to the first row.
        _lv.setSelection(0);
    }

    private class ListViewAdapter extends BaseAdapter {
        public List<List<String>> list;
        MGridView grid;

        public ListViewAdapter(MGridView grid, List<List<String>> list) {
            this.grid = grid;
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int pos) {
            return list.get(pos);
        }

        @SuppressWarnings("deprecation")
        public View getView(int pos, View convertView, ViewGroup parent) {
            // A recycled view is reused only when its tag holds the same position, so a line is
            // not refilled with another row's values; otherwise a fresh line is built. The tag is
            // set on every view this method returns.
            if (convertView == null || (int) convertView.getTag() != pos) {
                MGridLine line = new MGridLine(grid.getContext());
                convertView = line;
                line.setOrientation(LinearLayout.HORIZONTAL);
                List<String> row = list.get(pos);
                int i = 0;
                for (String content : row) {
                    TextView tv = new TextView(grid.getContext());
                    // Cell i takes the width and gravity of column i, so a row with more cells
                    // than added columns throws IndexOutOfBoundsException.
                    tv.setGravity(_gravs.get(i));
                    tv.setText(content);
                    tv.setPadding(2, 1, 2, 1);
                    grid._step.setFont(tv);
                    LayoutParams lp = new LayoutParams(_widths.get(i), ViewGroup.LayoutParams.WRAP_CONTENT);
                    line.addView(tv, lp);
                    i++;
                }
            }
            convertView.setTag(pos);
            return convertView;
        }

        public long getItemId(int position) {
            // Every row reports id 0; the click handler identifies a row by its first cell
            // instead.
            return 0;
        }
    }
}
