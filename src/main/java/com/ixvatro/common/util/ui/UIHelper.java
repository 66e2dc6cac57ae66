package com.ixvatro.common.util.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;

public class UIHelper {
	/**
	 * Public and mutable, so any caller can switch it at runtime.
	 */
	public static boolean UI_DEBUGGING_ENABLED = false;


	/**
	 * Converts the DP unit value to a value in pixel
	 * 
	 * @param dp the value in DP
	 * @return the pixel value
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		final float c_stdDpi = 160.0f; // standard DPI for which 1dp = 1px 
		// Scales by densityDpi / 160, so 10dp gives 10px at 160 dpi, 15px at 240 dpi and 30px at
		// 480 dpi. The factor comes from the bucketed densityDpi, not the exact screen density.
		float px = dp * (metrics.densityDpi / c_stdDpi);
		
		return px;
	}
	
	/**
	 * Converts the DP unit value to a value in pixel and truncates the value to an integer.
	 * @param dp the value to convert
	 * @param context the context used to detect the current DPI
	 * @return the truncated integer value of DP as seen on the current device
	 * @see convertDpToPixel(float dp, Context context)
	 */
	public static int convertDpToPixelAsInt(float dp, Context context) {
		// The cast truncates toward zero, so 1.5px becomes 1 and -1.5px becomes -1. No rounding
		// takes place.
		return (int) convertDpToPixel(dp, context);
	}
	
	/**
	 * Converts a pixel value to a value in DP
	 * 
	 * @param px the value in pixels
	 * @return the DP value
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		final float c_stdDpi = 160.0f; // standard DPI for which 1dp = 1px 
		// Inverse of convertDpToPixel: at 240 dpi, 15px gives 10dp. densityDpi is never expected
		// to be zero here, so no division guard is made.
		float dp = px / (metrics.densityDpi / c_stdDpi);
		
		return dp;
	}
	
	/**
	 * Converts a pixel value to a value in DP and truncates the value to an integer.
	 * @param pixel the value to convert
	 * @param context the context used to detect the current DPI
	 * @return the truncated integer DP value of pixel as seen on the current device
	 * @see convertPixelsToDp(float px, Context context)
	 */
	public static int convertPixelsToDpAsInt(float pixel, Context context) {
		return (int) convertPixelsToDp(pixel, context);
	}
	
	/**
	 * Finds an ID that is not used by any other view in the specified view hierarchy.
	 * Starting point is Integer.MAX_VALUE, the return value would be Integer.MAX_VALUE - 1
	 * if that ID is free.
	 */
	public static int findUnusedId(ViewGroup container) {
		int idBase = Integer.MAX_VALUE;
		int currentId = idBase;
		do {
			// Decrements before the first lookup, so Integer.MAX_VALUE itself is never returned.
			// The search counts down until findViewById finds no view with that id. Only views
			// inside container are checked, not the whole window.
			currentId--;
		} while(container.findViewById(currentId) != null);
		
		return currentId;
	}

	public static LinearLayout.LayoutParams generateLLParamsMatchParentWrapContent() {
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	public static LinearLayout.LayoutParams generateLLParamsWrapContentMatchParent() {
		return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}
	
	public static LinearLayout.LayoutParams generateLLParamsWrapContentWrapContent() {
		return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Generates a RelativeLayout.LayoutParams with width and height set to LayoutParams.MATCH_PARENT
	 * @return the layout params object
	 */
	public static RelativeLayout.LayoutParams generateRLParamsMatchParentMatchParent() {
		return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Generates a RelativeLayout.LayoutParams with width set to LayoutParams.MATCH_PARENT and 
	 * height set to LayoutParams.WRAP_CONTENT
	 * @return the layout params object
	 */
	public static RelativeLayout.LayoutParams generateRLParamsMatchParentWarpContent() {
		return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Generates a RelativeLayout.LayoutParams with width and height set to LayoutParams.WRAP_CONTENT
	 * @return the layout params object
	 */
	public static RelativeLayout.LayoutParams generateRLParamsWrapContentWarpContent() {
		return new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Generates a one pixel high ImageView in the separator color to use as separator 
	 * @return the generated ImageView
	 */
	public static ImageView generateSeparatorView(Context context) {
		ImageView sv = new ImageView(context);
		// Setting both minimum and maximum height to 1 keeps the view one pixel high. The width
		// comes from the layout params the caller assigns.
		sv.setMinimumHeight(1);
		sv.setMaxHeight(1);
		sv.setBackgroundColor(context.getResources().getColor(R.color.separator_view_background_color));
		
		return sv;
	}
	
	/**
	 * Generates a transparent ImageView to use as spacer
	 * @param height the height of the transparent view in pixels
	 * @return the generated transparent ImageView
	 */
	public static ImageView generateTransparentView(Context context, int height) {
		ImageView sv = new ImageView(context);
		// height is used as raw pixels. Callers holding a dp value must convert it first, for
		// example with convertDpToPixelAsInt.
		sv.setMinimumHeight(height);
		sv.setMaxHeight(height);
		sv.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		
		return sv;
	}
	
	/**
	 * Gets the default margin of outer containers 
	 * @param context the context used to access the resources
	 * @return the margin in pixels
	 */
	public static float getContainerPadding(Context context) {
		// getDimension returns the resource already scaled to pixels for the current density, as a
		// float that is not rounded.
		return context.getResources().getDimension(R.dimen.container_margin);
	}
}
