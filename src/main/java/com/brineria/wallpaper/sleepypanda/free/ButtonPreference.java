/*
 * Builds a settings dialog that lists four rows, each an image beside a button, and opens a store
 * details page for another app when a button is tapped. The constructor reads two attributes from
 * the preference XML and turns off persistence, so the preference stores no value.
 * onCreateDialogView puts the rows in a vertical layout inside a ScrollView. Every click handler
 * launches its intent through parentSettings, which must hold a WallpaperSettings before any tap.
 */
package com.brineria.wallpaper.sleepypanda.free;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ButtonPreference extends DialogPreference{
	
	   private static final String androidns="http://schemas.android.com/apk/res/android";

	    private Button button1;
	    private Button button2;
	    private Button button3;
	    private Button button4;

	    private Context mContext;
	    private String mDialogMessage;
	    private String mText;

	    /**
	     * Every button click calls startActivity on this field, so it must point to a live
	     * WallpaperSettings before the dialog's buttons are used.
	     */
	    WallpaperSettings parentSettings;

	    public ButtonPreference(Context context, AttributeSet attrs) { 
	        super(context,attrs); 
	        mContext = context;
	        // Nothing is saved to shared preferences; the dialog only launches intents.
	        setPersistent(false);
	        // getAttributeValue returns null when the attribute is absent from the XML, so either
	        // string may be null.
	        mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");
	        mText = attrs.getAttributeValue(androidns,"text");
	    }

	    @Override 
	    protected View onCreateDialogView() {
	        // The ScrollView lets the four rows scroll when the dialog is shorter than their
	        // combined height.
	        ScrollView scrollView = new ScrollView(mContext);

	        LinearLayout layout = new LinearLayout(mContext);
	        layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(6, 6, 6, 6);

	        LinearLayout row1 = new LinearLayout(mContext);
	        row1.setOrientation(LinearLayout.HORIZONTAL);
	        
	        // Game image
	        ImageView image1 = new ImageView(mContext);
	        image1.setBackgroundResource(R.drawable.galaxybowlmini);
	        row1.addView(image1);
	        
	        // Game button
	        button1 = new Button(mContext);
	        button1.setText("Galaxy Bowl");
	        // A wrap_content width with weight 1 makes each button fill the row width left after
	        // its image. The same params object is reused for all four buttons.
	        ViewGroup.LayoutParams buttonParams = new LinearLayout.LayoutParams(
	        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        button1.setLayoutParams(buttonParams);
	        button1.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v) {
	            	// A market URI with a details id opens the store listing for that package.
	            	// ACTION_VIEW lets the system choose the app that handles it.
	            	Uri uri = Uri.parse("market://details?id="+"com.brineria.galaxybowl.free");
	            	Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
	            	// If no installed app handles the market scheme, startActivity throws
	            	// ActivityNotFoundException, and nothing here catches it.
	            	parentSettings.startActivity(myIntent);
	            }
	        });
	        
	        row1.addView(button1);
	        
	        // Game row
	        LinearLayout row2 = new LinearLayout(mContext);
	        row2.setOrientation(LinearLayout.HORIZONTAL);
	        
	        // Game image
	        ImageView image2 = new ImageView(mContext);
	        image2.setBackgroundResource(R.drawable.starlightmini);
	        row2.addView(image2);
	        
	        // Game button
	        button2 = new Button(mContext);
	        button2.setText("Starlight Live Wallpaper");
	        button2.setLayoutParams(buttonParams);
	        button2.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v) {
	            	Uri uri = Uri.parse("market://details?id="+"com.brineria.wallpaper.starlight.free");
	            	Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
	            	parentSettings.startActivity(myIntent);
	            }
	        });
	        row2.addView(button2);
	        
	        // Game row
	        LinearLayout row3 = new LinearLayout(mContext);
	        row3.setOrientation(LinearLayout.HORIZONTAL);
	        
	        // Game image
	        ImageView image3 = new ImageView(mContext);
	        image3.setBackgroundResource(R.drawable.nightfallmini);
	        row3.addView(image3);
	        
	        // Game button
	        button3 = new Button(mContext);
	        button3.setText("Nightfall Live Wallpaper");
	        button3.setLayoutParams(buttonParams);
	        button3.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v) {
	            	Uri uri = Uri.parse("market://details?id="+"com.brineria.wallpaper.nightfall.free");
	            	Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
	            	parentSettings.startActivity(myIntent);
	            }
	        });
	        row3.addView(button3);
	        
	        // Game row
	        LinearLayout row4 = new LinearLayout(mContext);
	        row4.setOrientation(LinearLayout.HORIZONTAL);
	        
	        // Game image
	        ImageView image4 = new ImageView(mContext);
	        image4.setBackgroundResource(R.drawable.bobblemini);
	        row4.addView(image4);
	        
	        // Game button
	        button4 = new Button(mContext);
	        button4.setText("Panda Bobble");
	        button4.setLayoutParams(buttonParams);
	        button4.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v) {
	            	Uri uri = Uri.parse("market://details?id="+"com.endpermian.wallpaper.bobblepanda.free");
	            	Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
	            	parentSettings.startActivity(myIntent);
	            }
	        });
	        row4.addView(button4);

	        // The rows are added in this order, so the dialog shows them from top to bottom in the
	        // same sequence.
	        layout.addView(row1);
	        layout.addView(row2);
	        layout.addView(row3);
	        layout.addView(row4);

	        // A ScrollView takes a single direct child, so all the rows sit inside one vertical
	        // layout.
	        scrollView.addView(layout);
	        
	        return scrollView;
	    }

	    @Override
	    protected void onBindDialogView(View v) {
	        // This only delegates to the base class, because onCreateDialogView already creates
	        // every view and sets every listener.
	        super.onBindDialogView(v);

	    }

	    @Override
	    protected void onSetInitialValue(boolean restore, Object defaultValue) {
	        // This only delegates to the base class. With persistence off, this preference has no
	        // stored value to restore.
	        super.onSetInitialValue(restore, defaultValue);
	    }
	}
