/*
 * Answers the question shown on screen, which driver's licence classes a towing vehicle and
 * trailer combination needs, from weights the user types in. onCreate reads options and settings
 * through the shared application object and builds the form in code with PaintScreen. It tries the
 * user settings first and falls back to the main settings, then puts the returned layout into the
 * container. A layout listener keeps the optional variant image at least as tall as the scroll
 * view, but only while no weight field has focus. onClick finds the five weight fields and two
 * checkboxes by their fixed ids, checks them in a fixed order and shows the resulting licence
 * class in a dialog.
 */
package at.dorvimex.SchwedenApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import at.dorvimex.SchwedenApp.globals.GlobalMethods;

import java.io.InputStream;

/**
 * The activity is itself the click listener, so the evaluate button created in PaintScreen reports
 * to onClick below.
 */
public class AnhaengerActivity extends Activity implements View.OnClickListener {
	
	private RelativeLayout mContainerLayout;
	private ImageView mHeaderImage;
	private ImageView mFooterImage;
	private ScrollView mScrollView;
	private RelativeLayout mDynamicLayout;
	
	/**
	 * Holds the application object cast in onCreate; settings, decoded bitmaps, size values and
	 * the StL parser are all reached through it.
	 */
	private GlobalMethods mGlobal;
	
	Button ButtonAuswert;
	CheckBox CB_a_geb;
	CheckBox CB_z_gel;
	EditText ET_a_hg;
	EditText ET_a_mg;
	EditText ET_z_al;
	EditText ET_z_eg;
	EditText ET_z_hg;
	/**
	 * Becomes true only when the user settings were read and PaintScreen built a layout from them;
	 * while false, onCreate paints the main-settings form instead.
	 */
	private Boolean IsUser;
	
	/**
	 * Fixed ids given to the views created at runtime. onClick and the layout listener look the
	 * views up by these ids rather than through the fields, so each id must differ from the others
	 * and from mGlobal.ID_IVPicVar.
	 */
	public final int ID_ET_z_hg=10111;
	public final int ID_ET_z_eg=10112;
	public final int ID_ET_z_al=10113;
	public final int ID_ET_a_hg=10114;
	public final int ID_ET_a_mg=10115;
	public final int ID_CB_z_gel=10116;
	public final int ID_CB_a_geb=10117;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anhaenger);
		
		mContainerLayout = findViewById(R.id.rlContent);
		mHeaderImage	 = findViewById(R.id.ivHeader);
		mFooterImage 	 = findViewById(R.id.ivFooter);
		mScrollView   	 = findViewById(R.id.scrvContent);

		
		
		// The cast succeeds only if the app's Application class is GlobalMethods; otherwise it
		// throws ClassCastException.
		mGlobal = (GlobalMethods) getApplicationContext();

		// Set before any settings are read; the fatal error text below also builds the
		// AppSettings.txt path from this value.
		mGlobal.ProgramFolder = "file:///android_asset/";
		mGlobal.Options.ClearOptions();
		mGlobal.Options.ReadOptions();

		// AppSettings einlesen
		if (mGlobal.MainSettings.ReadSettings(false) != true) {
			// Erst nach der Meldung beenden
			MessageBox("Fataler Fehler", "Fataler Fehler: " + mGlobal.ProgramFolder+"AppSettings.txt konnte nicht gelesen werden, bitte installieren Sie die App erneut!").setOnDismissListener(new DialogInterface.OnDismissListener() {
				// The activity ends only once the user dismisses the message, so the error stays
				// readable instead of closing at once.
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		} else {
			IsUser=false;
			// Gibt es einen Benutzer der App?
			if (mGlobal.UserSettings.ReadSettings(true)==true){
				// A null result means PaintScreen caught an exception while building from the user
				// settings; the user files are then deleted and IsUser stays false.
				mDynamicLayout = PaintScreen(true, mHeaderImage, mFooterImage, mScrollView, this, this, true); 
				if (mDynamicLayout==null){
					mGlobal.DeleteUserFiles();
				} else {
					IsUser=true;
					mContainerLayout.addView(mDynamicLayout);
				}
			} else{
				mGlobal.DeleteUserFiles();
			}
				
			// Fallback to the main settings. Focus goes to the scroll view so that no weight field
			// holds focus at start, which lets the layout listener resize the image.
			if (IsUser==false){
					mDynamicLayout = PaintScreen(false, mHeaderImage, mFooterImage, mScrollView, this, this, true); 
					if (mDynamicLayout!=null){
						mContainerLayout.addView(mDynamicLayout);
					}
					mScrollView.setFocusableInTouchMode(true);
					mScrollView.requestFocus();
				}
			}
		
		// Varianten-Bild an die Höhe anpassen, solange kein Eingabefeld den Fokus hat
		ViewTreeObserver.OnGlobalLayoutListener MyLayoutListener=new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override 
			public void onGlobalLayout() {
				// Runs on every layout pass of the scroll view's tree, including those caused by
				// the keyboard opening or closing.
				int int_pic_hoehe;
				boolean bool_pic_anpassen;
				ImageView iv1;
				
				bool_pic_anpassen=true;
		    	// Each lookup sits in its own try: if the form was never built, findViewById
		    	// returns null, the NullPointerException is swallowed, and that field counts as
		    	// unfocused.
		    	try{
		    		if (((EditText)(findViewById(ID_ET_z_hg))).hasFocus()){bool_pic_anpassen=false;}
		    	} catch(Exception ex){}
		    	try{
		    		if (((EditText)(findViewById(ID_ET_z_eg))).hasFocus()){bool_pic_anpassen=false;}
		    	} catch(Exception ex){}
		    	try{
		    		if (((EditText)(findViewById(ID_ET_z_al))).hasFocus()){bool_pic_anpassen=false;}
		    	} catch(Exception ex){}
		    	try{
		    		if (((EditText)(findViewById(ID_ET_a_hg))).hasFocus()){bool_pic_anpassen=false;}
		    	} catch(Exception ex){}
		    	try{
		    		if (((EditText)(findViewById(ID_ET_a_mg))).hasFocus()){bool_pic_anpassen=false;}
		    	} catch(Exception ex){}
		    	// The image tag holds the AktTop value from when PaintScreen created it. The
		    	// target height is the larger of that and the scroll view height: with a tag of
		    	// 1200, a 900 view gives 1200 and a 1400 view gives 1400.
		    	if (bool_pic_anpassen==true){
		    		try{
		    			iv1 = findViewById(mGlobal.ID_IVPicVar);
		    			if (mScrollView.getHeight()>mGlobal.StL(iv1.getTag().toString()))
		    				{int_pic_hoehe=mScrollView.getHeight();} else
		    				{int_pic_hoehe=mGlobal.StL(iv1.getTag().toString());}
		    			// Setting layout params requests another layout pass, which calls this
		    			// listener again; re-laying out only when the height differs keeps that
		    			// from repeating without end.
		    			if (iv1.getHeight()!=int_pic_hoehe){
		    			    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mGlobal.CW,int_pic_hoehe);
		    			    lp.setMargins(0, 0, 0, 0);
		    			    iv1.setLayoutParams(lp);
		    			    iv1.setScaleType(ImageView.ScaleType.MATRIX);
		    				Matrix matrix = iv1.getImageMatrix();
		    				int imageWidth = iv1.getWidth() - iv1.getPaddingLeft() - iv1.getPaddingRight();
		    				int imageHeight = iv1.getHeight() - iv1.getPaddingTop() - iv1.getPaddingBottom();
		    				int drawableWidth = iv1.getDrawable().getIntrinsicWidth();
		    				int drawableHeight = iv1.getDrawable().getIntrinsicHeight();
		    				float mScaleFactor;
		    				// The aspect ratios are compared by cross-multiplying rather than
		    				// dividing. For a 1000x500 drawable in a 400x800 view, 1000*800 >
		    				// 500*400, so the scale is 800/500 = 1.6. The image is drawn at
		    				// 1600x800 and overflows the width rather than leaving a gap.
		    				if (drawableWidth*imageHeight>drawableHeight*imageWidth){
		    					mScaleFactor = (float)imageHeight / drawableHeight;
		    				} else {
		    					mScaleFactor = (float)imageWidth / drawableWidth;
		    				}
		    				matrix.setScale(mScaleFactor, mScaleFactor);
		    				iv1.setImageMatrix(matrix);
		    			}
		    		}catch(Exception ex){}
		    	}
		    }
			    
		};
		// The listener is never removed, so it runs for as long as the activity's view tree
		// exists.
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(MyLayoutListener);
		
	}

	// ***************************************************************************************************

	public RelativeLayout PaintScreen( boolean _isUser, ImageView mHeader, ImageView mFooter, ScrollView mSc, Context con,
			View.OnClickListener listener, boolean _newpics){
		// Builds a new RelativeLayout from UserSettings when _isUser is true, else from
		// MainSettings; both branches paint the same controls. It also sets the header and footer
		// images and reassigns the activity's checkbox, edit and button fields. _newpics chooses
		// between decoding the header and variant bitmaps again and reusing those already held in
		// mGlobal. Any exception leads to null, which callers treat as failure.
		ImageView iv1;
		GlobalMethods.TSettings lSettings;
		RelativeLayout.LayoutParams lp;
		// Starts at mGlobal.CH and is reduced by the scaled header and footer heights; what is
		// left becomes the minimum height of the variant image.
		float heightmax_tot;
		int int_MyPicHeight_fix=0;
		int int_MyPicWidth_bot=0;
		
		int int_hoehe=0;
		Drawable dr;
		
		
		try{
			heightmax_tot   = mGlobal.CH;
		
				
			if (_isUser==true){
				RelativeLayout mUserLayout = new RelativeLayout(con);
				lSettings=mGlobal.UserSettings;
				// AktTop is reset before painting. Its value after the controls are painted is
				// stored in the image tag and feeds the image height.
				lSettings.AktTop=0;
				
				// -------------------------------------------------------------------------
				// Header/Footer
				
				if (lSettings.PicFix==true){
					// With _newpics false, the bitmap decoded on an earlier call is reused; if
					// none exists, getHeight throws and the outer catch returns null.
					if (_newpics==true){
						try{
							InputStream img = getAssets().open("AppFix.jpg");
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 1;
							mGlobal.MyBmpFix = BitmapFactory.decodeStream(img, null, options);
							img.close();
						} catch(Exception ex){mGlobal.DoLog("exception 7");}
					}
					int_MyPicHeight_fix=mGlobal.MyBmpFix.getHeight();
					int bwidth = mGlobal.MyBmpFix.getWidth();
					mHeader.setImageBitmap(mGlobal.MyBmpFix);
					ViewGroup.LayoutParams params = mHeader.getLayoutParams();
					// Keeps the header's aspect ratio at a width of mGlobal.CW: a 1080x270 bitmap
					// with CW 720 gets 720*270/1080 = 180. The same amount is taken off
					// heightmax_tot.
					params.height = Math.round(mGlobal.CW*(float)int_MyPicHeight_fix/bwidth);
					heightmax_tot -= Math.round((float)int_MyPicHeight_fix*mGlobal.CW/bwidth);
					mHeader.setLayoutParams(params);
				} else {
					mHeader.setImageDrawable(null);
				}
				
				if (lSettings.PicBot==true){
					try {
						// The footer is decoded on every call, whatever _newpics says. If the
						// asset cannot be opened, the exception is swallowed and both sizes stay
						// 0. The division below is then 0f/0 = NaN, which Math.round turns into 0,
						// so the footer gets height 0 and heightmax_tot is unchanged.
						InputStream img = getAssets().open("AppBot.jpg");
						dr=Drawable.createFromStream(img, null);
						img.close();
						int_MyPicWidth_bot = dr.getIntrinsicWidth();
						int_hoehe = dr.getIntrinsicHeight();
						mFooter.setImageDrawable(dr);
					} catch(Exception ex){}
					ViewGroup.LayoutParams params = mFooter.getLayoutParams();
					params.height = Math.round(mGlobal.CW*(float)int_hoehe/int_MyPicWidth_bot);
					heightmax_tot -= Math.round((float)int_hoehe*mGlobal.CW/int_MyPicWidth_bot);
					mFooter.setLayoutParams(params);
				} else {
					mFooter.setImageDrawable(null);
				}
				
				// -------------------------------------------------------------------------
				// Menu-Mitte
				
				
				mGlobal.UserSettings.PaintSeparator();
			
			// ----------------------------------------------
			// Startbildschirm

			lSettings.PaintStdLabel(con, mUserLayout,"Welche F\u00fchrerscheinklassen ben\u00f6tige ich?", true,lSettings.StdLabelColor);
			
			lSettings.PaintStdLabel(con, mUserLayout,"Zugfahrzeug:", true,lSettings.StdLabelColor);
			// Each input gets its fixed id here, which is how onClick and the layout listener find
			// it again.
			CB_z_gel = lSettings.PaintStdCheckBox(con, mUserLayout,"Gel\u00e4ndeg\u00e4ngig (\"G\" in Zeile \"J\")", false); CB_z_gel.setId(ID_CB_z_gel);
			
			lSettings.PaintStdLabel(con, mUserLayout,"H\u00f6chstzul. Gesamtgewicht (Zeile \"F2\"):", false,lSettings.StdLabelColor);
			// TYPE_CLASS_NUMBER without sign or decimal flags asks for a digits-only keyboard, so
			// whole kilogram values are expected.
			ET_z_hg=lSettings.PaintStdEdit(con, mUserLayout); ET_z_hg.setId(ID_ET_z_hg); ET_z_hg.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			lSettings.PaintStdLabel(con, mUserLayout,"Eigengewicht in kg (Zeile \"G\"):", false,lSettings.StdLabelColor);
			ET_z_eg=lSettings.PaintStdEdit(con, mUserLayout); ET_z_eg.setId(ID_ET_z_eg); ET_z_eg.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			lSettings.PaintStdLabel(con, mUserLayout,"Anh\u00e4ngelast in kg  (Zeile \"O1 / O2\"):", false,lSettings.StdLabelColor);
			ET_z_al=lSettings.PaintStdEdit(con, mUserLayout); ET_z_al.setId(ID_ET_z_al); ET_z_al.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			lSettings.PaintSeparator();
			lSettings.PaintStdLine(con, mUserLayout, Color.BLACK);
			
			lSettings.PaintStdLabel(con, mUserLayout,"Anh\u00e4nger:", true,lSettings.StdLabelColor);
			CB_a_geb = lSettings.PaintStdCheckBox(con, mUserLayout,"Anh\u00e4nger ist (auflauf)gebremst", false); CB_a_geb.setId(ID_CB_a_geb);
			
			lSettings.PaintStdLabel(con, mUserLayout,"H\u00f6chstzul. Gesamtgewicht (Zeile \"F2\"):", false,lSettings.StdLabelColor);
			ET_a_hg=lSettings.PaintStdEdit(con, mUserLayout); ET_a_hg.setId(ID_ET_a_hg); ET_a_hg.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			lSettings.PaintStdLabel(con, mUserLayout,"Tats\u00e4chliches Gewicht in kg:", false,lSettings.StdLabelColor);
			ET_a_mg=lSettings.PaintStdEdit(con, mUserLayout); ET_a_mg.setId(ID_ET_a_mg); ET_a_mg.setInputType(InputType.TYPE_CLASS_NUMBER);

			lSettings.PaintSeparator();

			ButtonAuswert=lSettings.PaintStdSimpleButton(con, mUserLayout,"Auswerten");
			ButtonAuswert.setOnClickListener(this);
			// Enter on the last field triggers the same evaluation as the button. Checking
			// ACTION_DOWN makes one key press evaluate once, and returning true consumes the key.
			ET_a_mg.setOnKeyListener(new View.OnKeyListener() {
			    @Override
			    public boolean onKey(View v, int keyCode, KeyEvent event) {
			        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			        	ButtonAuswert.performClick();
			            return true;
			        }
			        return false;
			    }
			});
			
			

			// -------------------------------------------------------------------------
			// Varianten-Bild
			
			if (lSettings.PicVar==true){
				iv1 = new ImageView(con);
				if (_newpics==true){
					try{
						InputStream img = getAssets().open("AppVar.jpg");
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A sample size of 2 decodes the image at half width and half height, a
						// quarter of the pixels; the header above is decoded at full size.
						options.inSampleSize = 2;
						mGlobal.MyBmpVar = BitmapFactory.decodeStream(img, null, options);
						img.close();
					} catch(Exception ex){mGlobal.DoLog("exception 7");}
				}
				iv1.setId(mGlobal.ID_IVPicVar);
				iv1.setImageBitmap(mGlobal.MyBmpVar);
				// Stored as the AktTop value before it is raised below; the layout listener in
				// onCreate reads it back as the minimum height.
				iv1.setTag(lSettings.AktTop);
				// The image height is the remaining height if that exceeds AktTop, else AktTop +
				// 1. With 1500 left and AktTop 900 it is 1500; with 800 left it is 901. AktTop
				// then takes that value.
				int_hoehe=Math.round(heightmax_tot);
				if (int_hoehe>lSettings.AktTop)
					{lSettings.AktTop=int_hoehe;} else
					{lSettings.AktTop+=1;}
			    lp = new RelativeLayout.LayoutParams(mGlobal.CW,lSettings.AktTop);
			    lp.setMargins(0, 0, 0, 0);
			    iv1.setLayoutParams(lp);
			    // CENTER_CROP fills the view until the layout listener in onCreate switches the
			    // image to MATRIX with its own scale.
			    iv1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Matrix matrix = iv1.getImageMatrix();
				int imageWidth = iv1.getWidth() - iv1.getPaddingLeft() - iv1.getPaddingRight();
				int imageHeight = iv1.getHeight() - iv1.getPaddingTop() - iv1.getPaddingBottom();
				int drawableWidth = iv1.getDrawable().getIntrinsicWidth();
				int drawableHeight = iv1.getDrawable().getIntrinsicHeight();
				float mScaleFactor;
				if (drawableWidth*imageHeight>drawableHeight*imageWidth){
					mScaleFactor = (float)imageHeight / drawableHeight;
				} else {
					mScaleFactor = (float)imageWidth / drawableWidth;
				}
				matrix.setScale(mScaleFactor, mScaleFactor);
				iv1.setImageMatrix(matrix);
				// Inserted at index 0 so it is the first child; RelativeLayout draws children in
				// index order, so the image lies beneath the controls.
				mUserLayout.addView(iv1,0);
			}

			
			
			return mUserLayout;
						
			} else {
				// Mirrors the user branch step for step, but paints from MainSettings.
				RelativeLayout mBranchLayout = new RelativeLayout(con);
				lSettings=mGlobal.MainSettings;
				lSettings.AktTop=0;
				
				// -------------------------------------------------------------------------
				// Header/Footer
				
				if (lSettings.PicFix==true){
					if (_newpics==true){
						try{
							InputStream img = getAssets().open("AppFix.jpg");
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 1;
							mGlobal.MyBmpFix = BitmapFactory.decodeStream(img, null, options);
							img.close();
						} catch(Exception ex){mGlobal.DoLog("exception 7");}
					}
					int_MyPicHeight_fix=mGlobal.MyBmpFix.getHeight();
					int bwidth = mGlobal.MyBmpFix.getWidth();
					mHeader.setImageBitmap(mGlobal.MyBmpFix);
					ViewGroup.LayoutParams params = mHeader.getLayoutParams();
					params.height = Math.round(mGlobal.CW*(float)int_MyPicHeight_fix/bwidth);
					heightmax_tot -= Math.round((float)int_MyPicHeight_fix*mGlobal.CW/bwidth);
					mHeader.setLayoutParams(params);
				} else {
					mHeader.setImageDrawable(null);
				}
				
				if (lSettings.PicBot==true){
					try {
						InputStream img = getAssets().open("AppBot.jpg");
						dr=Drawable.createFromStream(img, null);
						img.close();
						int_MyPicWidth_bot = dr.getIntrinsicWidth();
						int_hoehe = dr.getIntrinsicHeight();
						mFooter.setImageDrawable(dr);
					} catch(Exception ex){}
					ViewGroup.LayoutParams params = mFooter.getLayoutParams();
					params.height = Math.round(mGlobal.CW*(float)int_hoehe/int_MyPicWidth_bot);
					heightmax_tot -= Math.round((float)int_hoehe*mGlobal.CW/int_MyPicWidth_bot);
					mFooter.setLayoutParams(params);
				} else {
					mFooter.setImageDrawable(null);
				}
				
				// -------------------------------------------------------------------------
				// Menu-Mitte
				
				
				mGlobal.MainSettings.PaintSeparator();
			
			// ----------------------------------------------
			// Startbildschirm

			lSettings.PaintStdLabel(con, mBranchLayout,"Welche F\u00fchrerscheinklassen ben\u00f6tige ich?", true,lSettings.StdLabelColor);
			
			lSettings.PaintStdLabel(con, mBranchLayout,"Zugfahrzeug:", true,lSettings.StdLabelColor);
			CB_z_gel = lSettings.PaintStdCheckBox(con, mBranchLayout,"Gel\u00e4ndeg\u00e4ngig (\"G\" in Zeile \"J\")", false); CB_z_gel.setId(ID_CB_z_gel);
			
			lSettings.PaintStdLabel(con, mBranchLayout,"H\u00f6chstzul. Gesamtgewicht (Zeile \"F2\"):", false,lSettings.StdLabelColor);
			ET_z_hg=lSettings.PaintStdEdit(con, mBranchLayout); ET_z_hg.setId(ID_ET_z_hg); ET_z_hg.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			lSettings.PaintStdLabel(con, mBranchLayout,"Eigengewicht in kg (Zeile \"G\"):", false,lSettings.StdLabelColor);
			ET_z_eg=lSettings.PaintStdEdit(con, mBranchLayout); ET_z_eg.setId(ID_ET_z_eg); ET_z_eg.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			lSettings.PaintStdLabel(con, mBranchLayout,"Anh\u00e4ngelast in kg  (Zeile \"O1 / O2\"):", false,lSettings.StdLabelColor);
			ET_z_al=lSettings.PaintStdEdit(con, mBranchLayout); ET_z_al.setId(ID_ET_z_al); ET_z_al.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			lSettings.PaintSeparator();
			lSettings.PaintStdLine(con, mBranchLayout, Color.BLACK);
			
			lSettings.PaintStdLabel(con, mBranchLayout,"Anh\u00e4nger:", true,lSettings.StdLabelColor);
			CB_a_geb = lSettings.PaintStdCheckBox(con, mBranchLayout,"Anh\u00e4nger ist (auflauf)gebremst", false); CB_a_geb.setId(ID_CB_a_geb);
			
			lSettings.PaintStdLabel(con, mBranchLayout,"H\u00f6chstzul. Gesamtgewicht (Zeile \"F2\"):", false,lSettings.StdLabelColor);
			ET_a_hg=lSettings.PaintStdEdit(con, mBranchLayout); ET_a_hg.setId(ID_ET_a_hg); ET_a_hg.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			lSettings.PaintStdLabel(con, mBranchLayout,"Tats\u00e4chliches Gewicht in kg:", false,lSettings.StdLabelColor);
			ET_a_mg=lSettings.PaintStdEdit(con, mBranchLayout); ET_a_mg.setId(ID_ET_a_mg); ET_a_mg.setInputType(InputType.TYPE_CLASS_NUMBER);

			lSettings.PaintSeparator();

			ButtonAuswert=lSettings.PaintStdSimpleButton(con, mBranchLayout,"Auswerten");
			ButtonAuswert.setOnClickListener(this);
			ET_a_mg.setOnKeyListener(new View.OnKeyListener() {
			    @Override
			    public boolean onKey(View v, int keyCode, KeyEvent event) {
			        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			        	ButtonAuswert.performClick();
			            return true;
			        }
			        return false;
			    }
			});
			
			

			// -------------------------------------------------------------------------
			// Varianten-Bild
			
			if (lSettings.PicVar==true){
				iv1 = new ImageView(con);
				if (_newpics==true){
					try{
						InputStream img = getAssets().open("AppVar.jpg");
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 2;
						mGlobal.MyBmpVar = BitmapFactory.decodeStream(img, null, options);
						img.close();
					} catch(Exception ex){mGlobal.DoLog("exception 7");}
				}
				iv1.setId(mGlobal.ID_IVPicVar);
				iv1.setImageBitmap(mGlobal.MyBmpVar);
				iv1.setTag(lSettings.AktTop);
				int_hoehe=Math.round(heightmax_tot);
				if (int_hoehe>lSettings.AktTop)
					{lSettings.AktTop=int_hoehe;} else
					{lSettings.AktTop+=1;}
			    lp = new RelativeLayout.LayoutParams(mGlobal.CW,lSettings.AktTop);
			    lp.setMargins(0, 0, 0, 0);
			    iv1.setLayoutParams(lp);
			    iv1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Matrix matrix = iv1.getImageMatrix();
				int imageWidth = iv1.getWidth() - iv1.getPaddingLeft() - iv1.getPaddingRight();
				int imageHeight = iv1.getHeight() - iv1.getPaddingTop() - iv1.getPaddingBottom();
				int drawableWidth = iv1.getDrawable().getIntrinsicWidth();
				int drawableHeight = iv1.getDrawable().getIntrinsicHeight();
				float mScaleFactor;
				if (drawableWidth*imageHeight>drawableHeight*imageWidth){
					mScaleFactor = (float)imageHeight / drawableHeight;
				} else {
					mScaleFactor = (float)imageWidth / drawableWidth;
				}
				matrix.setScale(mScaleFactor, mScaleFactor);
				iv1.setImageMatrix(matrix);
				mBranchLayout.addView(iv1,0);
			}
				
			return mBranchLayout;

			
			}
		}catch (Exception ex) {
			mGlobal.DoLog("PaintScreen Exception: "+ ex.getLocalizedMessage());
		}			
		return null;
	}
	
	
	
	// ***************************************************************************************************

	public void DoRePaint(boolean _changepic){
		// Rebuilds through mGlobal.MainSettings.PaintScreen, not this activity's PaintScreen,
		// always with the main settings. When that returns null, the old layout stays on screen
		// and only a log line is written.
		try {
			// The title comes from the branch at index AktBranch; an index out of range throws,
			// and the catch below only logs it.
			setTitle(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].AppTitle); 
			mDynamicLayout = mGlobal.MainSettings.PaintScreen(false, mHeaderImage, mFooterImage, mScrollView, this, this, _changepic); 
			if (mDynamicLayout==null){
				mGlobal.DoLog("DoRePaint.PaintScreen==null");
			} else {
				mContainerLayout.removeAllViews();
				mContainerLayout.addView(mDynamicLayout);
				mContainerLayout.invalidate();
				
		}
		} catch (Exception ex) {
			mGlobal.DoLog("DoRePaint exception: "+ ex.getLocalizedMessage() + " / "+ ex.getMessage());
		}
	}
	
	// ***************************************************************************************************
	
	public void MessageBox(String message) {
		// Shows an untitled dialog and discards it, for callers that need no dismiss handling.
		showMessageBox(null, message);
	}

	/**
	 * Returns the dialog so callers can attach a dismiss listener, as the fatal-error path in
	 * onCreate does.
	 */
	public AlertDialog MessageBox(String title, String message) {
		return showMessageBox(title, message);
	}

	private AlertDialog showMessageBox(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		// OK only dismisses, so any dismiss listener set by the caller still runs afterwards.
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
	
	
	// ***************************************************************************************************	
	
	@Override
	public void onClick(View view) {
		String str_fehler;
		int zfw,zffw,zfvs,azfw,amfw,szfw,int_klasse;

		// zfw, zffw and zfvs come from the towing vehicle's gross weight, own weight and towing
		// load fields; azfw and amfw come from the trailer's gross weight and actual weight
		// fields.
		zfw=mGlobal.StL(((EditText)findViewById(ID_ET_z_hg)).getText().toString()); 
		zffw=mGlobal.StL(((EditText)findViewById(ID_ET_z_eg)).getText().toString()); 
		zfvs=mGlobal.StL(((EditText)findViewById(ID_ET_z_al)).getText().toString()); 
		
		azfw=mGlobal.StL(((EditText)findViewById(ID_ET_a_hg)).getText().toString()); 
		amfw=mGlobal.StL(((EditText)findViewById(ID_ET_a_mg)).getText().toString());

		CheckBox mCheckBox;
		boolean bool_geld=false;
		boolean bool_bremse=false;
		mCheckBox=((CheckBox)findViewById(ID_CB_z_gel)); if (mCheckBox.isChecked()==true){bool_geld=true;}
		mCheckBox=((CheckBox)findViewById(ID_CB_a_geb)); if (mCheckBox.isChecked()==true){bool_bremse=true;}
		
		
		// Only the first failing check sets a message and moves focus to its field, and each later
		// check assumes the earlier ones passed. After these checks amfw is at most azfw and at
		// most zfvs, and an actual weight equal to either passes.
		str_fehler="";
		if (zfw<=0)                                      {str_fehler="Bitte geben Sie einen g\u00fcltigen Wert f\u00fcr das h\u00f6chstzul\u00e4ssige Gesamtgewicht des Zugfahrzeuges an!";							((EditText)findViewById(ID_ET_z_hg)).requestFocus();}
		else if (zfw>3500)                               {str_fehler="Mit dem B-F\u00fchrerschein d\u00fcrfen Sie nur Kraftfahrzeuge bis max. 3500 kg h\u00f6chstes zul\u00e4ssiges Gesamtgewicht lenken!";	((EditText)findViewById(ID_ET_z_hg)).requestFocus();}
		else if (zffw<=0)                                {str_fehler="Bitte geben Sie einen g\u00fcltigen Wert f\u00fcr das Eigengewicht des Zugfahrzeuges an!";									((EditText)findViewById(ID_ET_z_eg)).requestFocus();}
		else if (zffw>=zfw)                              {str_fehler="Das Eigengewicht des Zugfahrzeuges muss kleiner sein als das h\u00f6chstzul\u00e4ssige Gesamtgewicht des Zugfahrzeuges!";		((EditText)findViewById(ID_ET_z_eg)).requestFocus();}
		else if (azfw<=0)                                {str_fehler="Bitte geben Sie einen g\u00fcltigen Wert f\u00fcr das h\u00f6chstzul\u00e4ssige Gesamtgewicht des Anh\u00e4ngers an!";						((EditText)findViewById(ID_ET_a_hg)).requestFocus();} 
		else if (azfw>3500)                              {str_fehler="Mit F\u00fchrerschein B / BE / Code 96 d\u00fcrfen Sie keine Anh\u00e4nger ziehen, die ein h\u00f6chstes zul\u00e4ssiges Gesamtgewicht von mehr als 3500 kg haben!";	((EditText)findViewById(ID_ET_a_hg)).requestFocus();}
		else if (amfw<=0)                                {str_fehler="Bitte geben Sie einen g\u00fcltigen Wert f\u00fcr das tats\u00e4chliche (momentane) Gesamtgewicht des Anh\u00e4ngers an!";							((EditText)findViewById(ID_ET_a_mg)).requestFocus();}
		else if (amfw>azfw)                              {str_fehler="Das tats\u00e4chliche (momentane) Gesamtgewicht des Anh\u00e4ngers muss kleiner sein als das h\u00f6chstzul\u00e4ssige Gesamtgewicht des Anh\u00e4ngers!";		((EditText)findViewById(ID_ET_a_mg)).requestFocus();}
		else if (zfvs<amfw)                              {str_fehler="Das tats\u00e4chliche (momentane) Gesamtgewicht des Anh\u00e4ngers muss kleiner sein als die h\u00f6chstzul\u00e4ssige Anh\u00e4ngelast des Zugfahrzeuges!";					((EditText)findViewById(ID_ET_a_mg)).requestFocus();}
		if (str_fehler.equals("")==true){                                                                                                                                       
			// 5 is the not-permitted result and stays unless a rule below changes it. Code 1 means
			// B + BE, 2 means B, 4 means B + Code 96 or BE, and anything else falls to default.
			int_klasse=5;
			// Unbraked light trailer: B only if own weight plus 75 exceeds twice the actual
			// trailer weight. Own weight 1500 gives 1575 against 2*700 = 1400, so B. Own weight
			// 600 gives 675 against 2*400 = 800, so not permitted.
			if (azfw<=750){
				
				if (bool_bremse==false){
					szfw=zffw+75;
					if (szfw>2*amfw){int_klasse=2;}
				} else {   
					// Braked light trailer: B if the vehicle's gross weight reaches the trailer's
					// actual weight, or, when off-road capable, if the trailer weighs at most one
					// and a half times that gross weight.
					if ((zfw>=amfw) || (bool_geld==true && 3*zfw>=2*amfw)){int_klasse=2;}
				}
			} else if ((azfw>750) && (bool_bremse==true)){
				// The first test is the opposite of the braked light-trailer rule. When the
				// combination passes it, the sum of both gross weights decides: 1800 + 1500 = 3300
				// gives B, 2000 + 2000 = 4000 gives code 4, and 2500 + 2000 = 4500 gives B + BE.
				if ((zfw<amfw) && (bool_geld==false || 3*zfw<2*amfw)){int_klasse=5;} else {
					if ((zfw+azfw)>3500){
						if ((zfw+azfw)>4250){int_klasse=1;} else {int_klasse=4;}
					} else {
						int_klasse=2;
					}
				}
			}
			
			switch (int_klasse){
				case 1: MessageBox("B + BE","F\u00fcr diese Fahrzeugkombination ben\u00e4tigen Sie den F\u00fchrerschein der Klassen B und BE.");break;
				case 2: MessageBox("B","F\u00fcr diese Fahrzeugkombination ist der F\u00fchrerschein der Klasse B ausreichend."); break;
				case 4: MessageBox("B + Code 96 oder BE","F\u00fcr diese Fahrzeugkombination ben\u00f6tigen Sie den F\u00fchrerschein Klasse B und Code 96 oder BE."); break;
				default: MessageBox("Nicht zul\u00e4ssig", "Diese Fahrzeugkombination ist nicht zul\u00e4ssig!"); break;
			}
		} else {
			// Shows the first validation message; the field it concerns already has focus.
			MessageBox("Fehler",str_fehler);
		}
	}

}
