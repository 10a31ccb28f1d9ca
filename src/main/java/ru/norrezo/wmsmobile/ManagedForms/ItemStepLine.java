/*
 * Lays out a row of child items left to right, each one placed by its own addFormControl. It
 * returns the point just past the row, with the lowest child bottom as y, so the caller can place
 * the next item.
 */
package ru.norrezo.wmsmobile.ManagedForms;

import android.graphics.Point;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.norrezo.wmsmobile.MainActivity;
import ru.norrezo.wmsmobile.communication.Smp;

/**
 * Line of components on managed form
 */
public class ItemStepLine extends ItemStep {

    public List<IItemStep> items() {
        return _items;
    }

    List<IItemStep> _items = new ArrayList<IItemStep>();

    public ItemStepLine() {
        clear();
    }

    @Override
    public void clear() {
        super.clear();
        _items.clear();
    }

    public ItemStepLine fromSmp(ProxyObjectResolver resolver, Smp.ItemStepLine element) {
        clear();

        // Items of an unknown type come back null and are left out.
        for(Smp.IItemStep smpItem : element.getArrItemsList()) {
            IItemStep item = ItemStep.fromSmp(resolver, smpItem);
            if (item != null)
                _items.add(item);
        }

        return this;
    }

    @Override
    public Point addFormControl(final MainActivity activity, RelativeLayout layout, int refX, int refY) {
        int begX= refX;
        int maxY = refY;

        for(IItemStep item: _items) {
            // Each child starts 2 units below the line's top, and begX moves 2 past the child's
            // right edge: with refX 0, a child ending at x 50 puts the next one at 52.
            Point point = item.addFormControl(activity, layout, begX, refY + 2);
            maxY = Math.max(maxY, point.y);
            // A child that returns its start x unchanged took no width and gets no gap.
            if(begX != point.x)
                begX= point.x + 2;
        }

        return new Point(begX, maxY);
    }
}
