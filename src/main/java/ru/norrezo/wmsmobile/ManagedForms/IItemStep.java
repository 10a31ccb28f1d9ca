package ru.norrezo.wmsmobile.ManagedForms;

import android.graphics.Point;
import android.widget.RelativeLayout;

import ru.norrezo.wmsmobile.MainActivity;

/** нужно для графического представления (создания UI) */
public interface IItemStep {
    /** Добавить на текущий layout элемент управления */
    Point addFormControl(MainActivity mainActivity, RelativeLayout layout, int x, int y);
}
