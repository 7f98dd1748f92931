/*
 * Builds one list row for a Device entirely in code: a horizontal LinearLayout whose first child
 * is a logo picked from the device's type string, and whose second child is a vertical panel with
 * a bold name line above a smaller size line. All the work happens in the constructor, which reads
 * the device's ID, type, name and size once while it assembles the views.
 */
package com.alravik.ncorebrowser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class CustomAdapterView extends LinearLayout {
	//row view showing the torrent type logo, name and size
public	CustomAdapterView(Context context, Device device) 
		{
			super(context);
			// Gives the row the device's ID as its view id, so getId() on the row returns that ID;
			// two devices with the same ID give two rows with the same view id.
			this.setId(device.getDeviceID());
			this.setOrientation(LinearLayout.HORIZONTAL);
			// Top and bottom padding are 6 pixels each; left and right are 0 because the logo's
			// side margins supply the horizontal spacing.
			this.setPadding(0, 6, 0, 6);
			//create parameters for iamge 
			LayoutParams logoParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The 6 pixels on each side of the logo separate it from the row edge and from the
			// text panel.
			logoParams.setMargins(6, 0, 6, 0);
			//create image
			ImageView ivLogo = new ImageView(context);
			// Lowercasing and trimming make the matches below ignore case and surrounding spaces,
			// so " DVD9 " selects the dvd9 logo; a null type string would throw here.
			String deviceTypeStr = device.getDeviceStrType().toLowerCase().trim();
			//choose correct image acording to type
			if(deviceTypeStr.equals("clip"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoclip));
			
			// The tests from "clip" onward are independent and their strings are all distinct, so
			// at most one drawable is set. A type outside this list leaves the ImageView empty,
			// but it is still added with its margins.
			if(deviceTypeStr.equals("console"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoconsole));
			
			if(deviceTypeStr.equals("dvd"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logodvd));
			
			if(deviceTypeStr.equals("dvd9"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logodvd9));
			
			if(deviceTypeStr.equals("dvd9_hun"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logodvd9_hun));
			
			if(deviceTypeStr.equals("dvd_hun"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logodvd_hun));
			
			if(deviceTypeStr.equals("dvdser"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logodvdser));
			
			if(deviceTypeStr.equals("dvdser_hun"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logodvdser_hun));
			
			if(deviceTypeStr.equals("ebook"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoebook));
			
			if(deviceTypeStr.equals("ebook_hun"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoebook_hun));
			
			if(deviceTypeStr.equals("game_iso"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logogame_iso));
			
			if(deviceTypeStr.equals("game_rip"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logogame_rip));
			
			if(deviceTypeStr.equals("hd"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logohd));
			
			if(deviceTypeStr.equals("hd_hun"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logohd_hun));
			
			if(deviceTypeStr.equals("hdser"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logohdser));
			
			if(deviceTypeStr.equals("hdser_hun"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logohdser_hun));
			
			if(deviceTypeStr.equals("iso"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoiso));
			
			if(deviceTypeStr.equals("lossless"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logolossless));
			
			if(deviceTypeStr.equals("lossless_hun"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logolossless_hun));

			if(deviceTypeStr.equals("misc"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logomisc));
			
			if(deviceTypeStr.equals("mobil"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logomobil));
			
			if(deviceTypeStr.equals("mp3"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logomp3));

			if(deviceTypeStr.equals("mp3_hun"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logomp3_hun));
			
			if(deviceTypeStr.equals("xvid"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoxvid));
			
			if(deviceTypeStr.equals("xvid_hun"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoxvid_hun));
			
			if(deviceTypeStr.equals("xvidser"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoxvidser));
			
			if(deviceTypeStr.equals("xvidser_hun"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoxvidser_hun));
			
			if(deviceTypeStr.equals("xxx_dvd"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoxxx_dvd));
			
			if(deviceTypeStr.equals("xxx_hd"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoxxx_hd));
			
			if(deviceTypeStr.equals("xxx_imageset"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoxxx_imageset));
			
			if(deviceTypeStr.equals("xxx_xvid"))
				ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logoxxx_xvid));
			
			//add image to row
			addView(ivLogo, logoParams);
			//create parameters for text view
			LayoutParams panelParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			//create linear view
			LinearLayout PanelV = new LinearLayout(context);
			//set parameters
			PanelV.setOrientation(LinearLayout.VERTICAL);
			// Pushes the two text lines to the bottom of the panel when the row is taller than
			// they are, for example when the logo is taller.
			PanelV.setGravity(Gravity.BOTTOM);
			//create textview for torent name
			TextView textName = new TextView(context);
			// Plain numbers passed to setTextSize are in scaled pixels: 14 for the name and 12 for
			// the size below it.
			textName.setTextSize(14);
			textName.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
			textName.setTextColor(Color.parseColor("#E7E7E7"));
			// The name is shown exactly as the device returns it, with no formatting here.
			textName.setText(device.getDeviceName());
			textName.setSingleLine(true);
			// Together with single-line mode, a name too long for the available width is cut off
			// and ends with an ellipsis instead of wrapping.
			textName.setEllipsize(TextUtils.TruncateAt.END);
			PanelV.addView(textName);
			//create text view for torent size
			TextView textSize = new TextView(context);
			textSize.setTextSize(12);
			textSize.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
			textSize.setText(device.getDeviceSize());
			// The size line is a darker grey than the name, so the name stands out.
			textSize.setTextColor(Color.parseColor("#CECECE"));
			//add view to all
			textName.setSingleLine(true);
			// Children of the vertical panel stack in the order they are added, so the size line
			// appears under the name.
			PanelV.addView(textSize);
			// MATCH_PARENT width lets the panel take the row width left over after the logo, and
			// that width is what the name's ellipsis is measured against.
			addView(PanelV, panelParams);
		}
}
