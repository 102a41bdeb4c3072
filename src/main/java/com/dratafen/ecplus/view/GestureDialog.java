/*
 * A dialog that passes every touch event to a GestureDetector built from the caller's listener, so
 * gestures made on the dialog reach that listener.
 */
package com.dratafen.ecplus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureDialog extends Dialog{
	
	/** gestureDetector */
	private GestureDetector gestureDetector; 
	
	/** 创建一个新的实例 GestureDialog.    
	 * @param context
	 * @param theme
	 * @param gestureListener
	 */
	public GestureDialog(Context context, int theme, GestureDetector.OnGestureListener gestureListener) {
		super(context, theme);
		gestureDetector = new GestureDetector(context,gestureListener);
	}
	
	 @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result replaces the default dialog touch handling.
        return gestureDetector.onTouchEvent(event);
    }  
	 
}
