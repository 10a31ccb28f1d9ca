/*
 * A grid row view whose setSelect paints it solid green when selected and transparent otherwise.
 */
package ru.norrezo.wmsmobile.ManagedForms.Views;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

public class MGridLine extends LinearLayout{

	public MGridLine(Context context) {
		super(context);
	}
	
	public void setSelect(boolean selected){
		if(selected)
			setBackgroundColor(Color.rgb(0, 128, 0));
		else
			setBackgroundColor(Color.TRANSPARENT);
	}
}
