/*
 * Holds a grid item decoded from the server message, with its columns and its rows of strings, and
 * turns it into an MGridView on the form. addFormControl computes the grid's position and size
 * from the item attributes, adds the columns and rows, and wires row selection back to the form. A
 * selected row's id becomes the item's value, and the form is then told that the item was clicked.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import android.graphics.Point;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.ManagedForms.Views.MGridView;
import ru.norrezo.wmsmobile.communication.Smp;

/**
 * Table on managed form
 */
public class ItemStepTable extends ItemStep {
    /**
     * This width is used for any column whose message carries no width.
     */
    public static final int DEFAULT_COLUMN_WIDTH = 20;

    public class ItemStepTableColumn {
        private String _name;
        private int _width;
        private String _textAlignment;

        public void clear() {
            _name = "";
            _width = 0;
            _textAlignment = "";
        }

        public String getName() {
            return _name;
        }

        public int getWidth() {
            return _width;
        }

        public String getTextAlignment() {
            return _textAlignment;
        }

        public ItemStepTableColumn fromSmp(ProxyObjectResolver resolver, Smp.ItemStepTableColumn element) {
            clear();
            // -1 marks a width that was not sent, so it stays distinct from a sent value;
            // addFormControl replaces it with DEFAULT_COLUMN_WIDTH.
            _width= -1;
            if (element.hasName()) _name = element.getName();
            if (element.hasWidth()) _width = element.getWidth();
            if (element.hasTextAlignment()) _textAlignment = element.getTextAlignment();
            return this;
        }
    }

    public class ItemStepTableRow {
        List<String> _values = new ArrayList<String>();

        public ItemStepTableRow() {
            clear();
        }

        public void clear() {
            _values.clear();
        }

        public List<String> values() {
            return _values;
        }

        public ItemStepTableRow fromSmp(ProxyObjectResolver resolver, Smp.ItemStepTableRow element) {
            clear();
            // Cells are kept as plain strings in message order.
            for (String s : element.getValuesList()) {
                _values.add(s);
            }
            return this;
        }

    }

    List<ItemStepTableColumn> _columns = new ArrayList<ItemStepTableColumn>();
    List<ItemStepTableRow> _rows = new ArrayList<ItemStepTableRow>();

    public ItemStepTable() {
        clear();
    }

    @Override
    public void clear() {
        super.clear();
        _columns.clear();
        _rows.clear();
    }

    public List<ItemStepTableColumn> columns() {
        return _columns;
    }

    public List<ItemStepTableRow> rows() {
        return _rows;
    }

    public ItemStepTable fromSmp(ProxyObjectResolver resolver, Smp.ItemStepTable element) {
        clear();

        for(Smp.ItemStepTableColumn column: element.getColumnsList())
            _columns.add(new ItemStepTableColumn().fromSmp(resolver, column));

        for(Smp.ItemStepTableRow row: element.getRowsList())
            _rows.add(new ItemStepTableRow().fromSmp(resolver, row));

        return this;
    }

    MGridView _control;

    @Override
    public Point addFormControl(final MainActivity activity, RelativeLayout layout, int refX, int refY){
        _control = new MGridView(layout.getContext(), this);
        _control.setTag(getName());
        _control.setBkColor(_attributes.getBackColorCode());

        int _y = refY;
        int _x= refX;
        // A reference x of 0 is replaced by the item's own x, while a non-zero item y always
        // overrides the reference y.
        if (_x == 0) _x = _attributes.getPointX();
        if (_attributes.getPointY() != 0) _y = _attributes.getPointY();
        // With auto width the grid runs from _x to 3 short of the attribute width, so width 320 at
        // x 10 gives 307; otherwise the attribute width less 6 is used.
        int width = _attributes.getIsAutoWidth() ? _attributes.getWidth() - _x - 3 :_attributes.getWidth() - 6 ;
        // Auto height fills the activity from _y down and leaves 3 at the bottom.
        int height = _attributes.getIsAutoHeight() ? activity.height - _y - 3 :  _attributes.getHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width ,height);
        params.leftMargin = _x;
        params.topMargin = _y;

        for (ItemStepTableColumn c : _columns) {
            // Each column's alignment string is turned into a gravity by getTextGravity.
            _control.addColumn(c.getName(), c.getWidth() != -1 ? c.getWidth() : DEFAULT_COLUMN_WIDTH,
                    getTextGravity(c.getTextAlignment()));
        }

        // Each row's value list is passed on as it is held, without copying.
        List<List<String>> rows = new ArrayList<List<String>>();
        for(ItemStepTableRow row : _rows) {
            rows.add(row.values());
        }

        _control.addRows(rows);
        _control.setOnSelectListener(new MGridView.ISelectLineListener() {
            @Override
            public void onSelect(String rowId) {
                // The value is set before onClick, so the form's click handling already sees the
                // selected row id.
                ItemStepTable.this._form.setFormItemValue(ItemStepTable.this.getName(), rowId);
                ItemStepTable.this._form.onClick(ItemStepTable.this.getName());
            }
        });

        layout.addView(_control, params);
        if(_attributes.getFocus())
            _control.requestFocus();

        return new Point(params.leftMargin + params.width, params.topMargin + params.height);
    }
}
