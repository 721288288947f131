/*
 * A long-duration Toast with a custom view. Each constructor inflates validation_dialog, puts the
 * message in its text view with a light font from assets, then places the toast at the top,
 * stretched across the width, with an offset and text size that depend on screen density. The
 * three-argument constructor also recolours the root layout for InfoType; ErrorType and any other
 * value keep the layout's own background. setText is overridden to write into the custom text view
 * instead of the default toast text.
 */
package com.intuit.mobile.mytaxrefund;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class IRToast extends Toast {
 
    /**
     * Icon types for the three-argument constructor; only InfoType changes the background.
     */
    public static final int InfoType  = 1;

    public static final int ErrorType = 2;
 
    public IRToast(Context context, String message) {
        super(context);
        Typeface tfLight = Typeface.createFromAsset(context.getAssets(), "AvenirLTPro-Light.ttf"); 
     
        LayoutInflater toastInflater = (LayoutInflater) 
      		  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      	
       
    	// Inflated without a parent because a toast's view has no container; setView must be
    	// called before the toast is shown.
    	View toastView = toastInflater.inflate(R.layout.validation_dialog, null);
    	TextView toastTV = (TextView) toastView.findViewById(R.id.validationDialogText);
        toastTV.setText(message);
    	toastTV.setTypeface(tfLight);
    	setView(toastView);
    	setDuration(Toast.LENGTH_LONG);
     
    	setVisorOffSetAndFont(context, toastTV);
     
    }
    
	public IRToast(Context context, String message, int iconType) { 
        super(context);

        Typeface tfLight = Typeface.createFromAsset(context.getAssets(), "AvenirLTPro-Light.ttf"); 
        LayoutInflater toastInflater = (LayoutInflater) 
      		  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     
       	View toastView = toastInflater.inflate(R.layout.validation_dialog, null);
       	TextView toastTV = (TextView) toastView.findViewById(R.id.validationDialogText);
       	toastTV.setText(message);
       	toastTV.setTypeface(tfLight);
       	setView(toastView);
       	setDuration(Toast.LENGTH_LONG);

     	//Set the offset for Visor adjustments
     	setVisorOffSetAndFont(context, toastTV);	
     		
     	// Values other than the two constants match no case and change nothing.
     	switch (iconType){
     		case InfoType:
     		RelativeLayout rv = (RelativeLayout) toastView.findViewById(R.id.validationDialogRoot);
     		rv.setBackgroundColor(context.getResources().getColor(R.color.title_bg_color));
     		break;
    		case ErrorType:
     		break;
    		}
        } 
     
    /**
     * Only five densities are handled; any other densityDpi, such as XXHIGH, keeps the toast's
     * default gravity and the layout's text size. For example, a DENSITY_HIGH screen places the
     * toast 72 pixels below the top with 15sp text.
     */
    public void setVisorOffSetAndFont(Context context, TextView text){
      	//Set the offset for Visor adjustments
      	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      	int dens=metrics.densityDpi;
      	switch (dens) {
      		case DisplayMetrics.DENSITY_LOW:
      			setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 35);
      			text.setTextSize(12);
      		break;
    		case DisplayMetrics.DENSITY_MEDIUM:
    			setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 48);
    			text.setTextSize(15);
    		break;
    		case DisplayMetrics.DENSITY_TV:
    			setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 75);
    			text.setTextSize(12);
    		break;
     		case DisplayMetrics.DENSITY_HIGH:
     			setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 72);
     			text.setTextSize(15);
     		break;
     		case DisplayMetrics.DENSITY_XHIGH:
     			setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 95);
     			text.setTextSize(16);
     		break;
    	}
    }
       
 
        
    @Override
    public void setText(CharSequence s) {
        View rootView = getView();
 
        // Looks up the view set in the constructor; if that id is missing, the new text is
        // silently dropped.
        TextView tv = (TextView)rootView.findViewById(R.id.validationDialogText);
        if (tv != null) {
            tv.setText(s);
        }
    }
 
 
}
