/*
 * Groups the logo, more, title, details and checkbox views of one options item.
 */
package com.torratec.speedalarm;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewItemOptions {
	public ImageView mImageViewLogo;
	public ImageView mImageViewMore;
	public TextView mTextViewTitle;
	public TextView mTextViewDetails;
	public CheckBox mCheckBox;
}
