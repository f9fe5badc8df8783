/*
 * Reads the default display's pixel size and density once, then converts sizes drawn for a 720 by
 * 1200 design into sizes for the actual screen. getInstance builds one shared instance from the
 * first Context it receives; later calls return that instance and ignore their argument. Almost
 * every getter multiplies a design pixel value by getScreenWidthScale, so heights follow the width
 * ratio too and the design proportions are kept. On a 1080 pixel wide screen the scale is 1.5, so
 * the 607 by 82 search button becomes 910 by 123.
 */
package jp.co.elrelin.smt.remote03.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

public class PhoneScreenAdpt {
	private static PhoneScreenAdpt mScreenAdpt;
	private float mdensity = 0f;
	private int densityDpi = 0;

	public int mScreeWidth  ;   
	public int mScreeHeigth  ;
	public int normalWidth = 720;
	public int normalHeigth = 1200;	
	
	private int search_button_width = 607;
	private int search_button_heigth = 82;
	
	private int search_blutooth_heigth = 178;
	private int search_edit_heigth = 190;
	private int search_blutooth_font_size = 22;
	private int search_blutooth_font_color = Color.WHITE;
	private int control_blutooth_font_size = 22;

	private int answer_blutooth_heigth = 180;
	
	private float titleSize = 50;
	
	private Context context;

	/**
	 * Width, height and density are read only here and never refreshed, so a later rotation or
	 * display change keeps the values from first use.
	 */
	protected PhoneScreenAdpt(Context context) {
		this.context = context;

		DisplayMetrics  dm = getPhoneScreen();
		mScreeWidth = dm.widthPixels;
		mScreeHeigth = dm.heightPixels;
		mdensity = dm.density;
		densityDpi = dm.densityDpi;

	}
    
    /**
     * The Context passed on the first call is kept for every later resource lookup by the shared
     * instance.
     */
    public static PhoneScreenAdpt getInstance(Context context) {
        if (mScreenAdpt == null) {
            mScreenAdpt = new PhoneScreenAdpt(context);
        }
        return mScreenAdpt;
    }
    
    private DisplayMetrics getPhoneScreen(){
 	     DisplayMetrics dm = new DisplayMetrics();
 	     ((WindowManager)(this.context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getMetrics(dm);
    	return dm;
    }
    
	/**
	 * The 1.f forces float division: 540/720 gives 0.75 instead of the integer 0.
	 */
	public float getScreenWidthScale(){
		return mScreeWidth*1.f/normalWidth;
	}
	public float getScreenHeightScale(){
		return mScreeHeigth*1.f/normalHeigth;
	}	

	// Scales the resource by the width ratio on both axes, keeping the aspect ratio
	public Bitmap getBitmapDrawable(int id) {
        // openRawResource fills value.density with the resource's own density, and using it as the
        // target density keeps the decoder from rescaling, so the Matrix below is the only scaling
        // applied.
        TypedValue value = new TypedValue();  
        this.context.getResources().openRawResource(id, value);  
        BitmapFactory.Options opts = new BitmapFactory.Options();      
        opts.inTargetDensity = value.density;      
        Bitmap bmptest=BitmapFactory.decodeResource(context.getResources(), id,opts);
		int bmpWidth=bmptest.getWidth();  
		int bmpHeight=bmptest.getHeight();  
		
		Matrix m = new Matrix();
		m.postScale(getScreenWidthScale(), getScreenWidthScale());
		Bitmap dstbmp = Bitmap.createBitmap(bmptest, 0, 0, bmpWidth, bmpHeight, m, true);  
		
		// Tags the scaled bitmap with the device dpi so it is treated as native to this screen.
		dstbmp.setDensity(this.densityDpi);

		if(bmptest != null && bmptest.isRecycled()){
			bmptest.recycle();
		}
		return dstbmp;
	}
	
	public Drawable getDrawable(int id){
		Drawable drawable = new BitmapDrawable(getBitmapDrawable(id));
		return drawable;
	}

	// Decodes the resource with a sample size derived from the screen width scale
	public Drawable getNewDrawableTwo(int id){
	    // First pass decodes only the bounds: outWidth and outHeight are filled and no pixels are
	    // loaded.
	    BitmapFactory.Options options = new BitmapFactory.Options();    
	    options.inJustDecodeBounds = true;  
	    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);  
	    
	    int bitmapWidth = options.outWidth;   
	    int bitmapHeight = options.outHeight;   
	 
	    options.inDither = false;        
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;    


	    options.inSampleSize = 1;   
	    int mywidth = (int) (getScreenWidthScale()*bitmapWidth);      
	    int myheight = (int) (bitmapHeight*getScreenWidthScale());      
	    // The guard prevents division by zero when the scaled size truncates to 0. At scale 0.5 a
	    // 200 by 100 image gives (2+2)/2 = 2, decoding at half size; at scale 1 or above each
	    // ratio is 0 or 1, giving a sample size of 0 or 1, which the decoder treats as full size.
	    if (bitmapWidth != 0 && bitmapHeight != 0 && mywidth != 0 && myheight != 0) { 
	        int sampleSize = (bitmapWidth / mywidth + bitmapHeight  
	                / myheight) / 2;  
	        options.inSampleSize = sampleSize;  
	    } 
	               
	    // Second pass, with the sample size set, loads the real pixels.
	    options.inJustDecodeBounds = false;    
	    bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);    
	 
	 
	    BitmapDrawable bd = new BitmapDrawable(bitmap);      
	    return bd;       
	}
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
	 * 0.5 = 5.
	 */
	public int dip2px(float dipValue) { 
        final float scale = context.getResources().getDisplayMetrics().density; 
        return (int) (dipValue * scale + 0.5f); 
    } 

	/**
	 * Divides by the display density, not the user's font scale, and rounds to nearest the same
	 * way as dip2px.
	 */
	public int px2sp(float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().density; 
        return (int) (pxValue / fontScale + 0.5f); 
	}
	
	/**
	 * 408 is the dialog's width in design pixels.
	 */
	public int getdialog_width(){
		return (int) (408*getScreenWidthScale());
	}
	public int get_search_button_with(){
		return (int) (search_button_width*getScreenWidthScale());
	}
	public int get_search_button_height(){
		return (int) (search_button_heigth*getScreenWidthScale());
	}	
	
	/**
	 * The font size is added to the row height before scaling: at scale 1.5, (178 + 22) x 1.5 =
	 * 300.
	 */
	public int get_search_blutooth_heigth(){
		return (int) ((search_blutooth_heigth+search_blutooth_font_size)*getScreenWidthScale());
	}
	public int get_search_edit_heigth(){
		return (int) (search_edit_heigth*getScreenWidthScale());
	}	
	
	/**
	 * At scale 1.5 and density 3: 22 x 1.5 = 33 px, then 33 / 3 + 0.5 = 11.5, cast to 11.
	 */
	public float get_search_blutooth_font_size(){
		return px2sp(search_blutooth_font_size*getScreenWidthScale());
	}	
	public int get_search_blutooth_font_color(){
		return search_blutooth_font_color;
	}	
	
	/**
	 * Unlike the other font getters this skips px2sp and returns scaled pixels: 22 x 1.5 = 33.
	 */
	public float get_bluetooth_control_font_size(){
		return (control_blutooth_font_size*getScreenWidthScale());
	}	

	public int get_answer_blutooth_heigth(){
		return (int) (answer_blutooth_heigth*getScreenWidthScale());
	}	
	
	/**
	 * At scale 1.5 and density 3: 50 x 1.5 = 75, then 75 / 3 + 0.5 = 25.5, cast to 25.
	 */
	public float getView_title_font_size(){
		return px2sp(titleSize*getScreenWidthScale());
	}	
	
}
