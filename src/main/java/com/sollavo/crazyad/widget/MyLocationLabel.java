/*
 * Two-line label inflated from a layout; its title and address text can be set separately.
 */
package com.sollavo.crazyad.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.crazyad.R;

public class MyLocationLabel extends LinearLayout{
	private TextView title,address;
	
	public MyLocationLabel(Context context)
	{
		super(context);
		LayoutInflater.from(context).inflate(R.layout.my_location_label, this);
		init();
	}
	
	private void init()
	{
		// Both ids must exist in my_location_label, or the setters throw on a null view.
		address = (TextView)findViewById(R.id.address);
		title = (TextView)findViewById(R.id.title);
	}
	public void setAddress(String str)
	{
		address.setText(str);
	}
	public void setTitle(String str)
	{
		title.setText(str);
	}
}
