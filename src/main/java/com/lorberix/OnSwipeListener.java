/*
 * Callback contract for swipes on an adapter view's items. It reports progress with a transparency
 * value, a reset, and a finished swipe to the left or right.
 */
package com.lorberix;

import android.view.View;
import android.widget.AdapterView;

public interface OnSwipeListener {
	void onSwipeMovement(AdapterView<?> parent, View view, int position, int direction, float transparency);

	void onSwipeReset(AdapterView<?> parent, View view, int position, int direction);

	void onSwipedLeft(AdapterView<?> parent, View view, int position, int direction);
	void onSwipedRight(AdapterView<?> parent, View view, int position, int direction);
}
