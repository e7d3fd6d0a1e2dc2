/*
 * Checks whether a towing vehicle and trailer may be driven with licence class B, with B plus code
 * 96 or BE, or with B plus BE, and shows the result in a dialog. onCreate reads options and user
 * settings from the shared application object and builds the screen through PaintScreen. A global
 * layout listener later resizes and rescales the background image. onClick reads the input views
 * through the ID_ constants, checks the values in a fixed order, and shows either the first error
 * or the licence result.
 */
package at.dorvimex.SchwedenApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

public class QRIDActivity extends Activity implements View.OnClickListener {

	private GlobalMethods mGlobal;
	private ImageView mHeaderImage;
	private ImageView mFooterImage;
	EditText ET_a_hg;
	EditText ET_a_mg;
	EditText ET_z_al;
	EditText ET_z_eg;
	EditText ET_z_hg;
	Button ButtonAuswert;
	CheckBox CB_a_geb;
	CheckBox CB_z_gel;
	private ScrollView mScrollView;
	private RelativeLayout mContainerLayout;
	private RelativeLayout mDynamicLayout;

	/**
	 * onClick finds the input fields and checkboxes through these IDs with findViewById, so views
	 * carrying them must be inside the layout that PaintScreen builds before the button is
	 * pressed.
	 */
	public final int ID_ET_z_hg=10111;
	public final int ID_ET_z_eg=10112;
	public final int ID_ET_z_al=10113;
	public final int ID_ET_a_hg=10114;
	public final int ID_ET_a_mg=10115;
	public final int ID_CB_z_gel=10116;
	public final int ID_CB_a_geb=10117;

	public boolean iscanceld = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrid);

		mContainerLayout = findViewById(R.id.rlContent);
		mHeaderImage = findViewById(R.id.ivHeader);
		mFooterImage = findViewById(R.id.ivFooter);
		mScrollView = findViewById(R.id.scrvContent);


		// The cast only works if the manifest declares GlobalMethods, or a subclass of it, as the
		// Application class; otherwise it throws ClassCastException here.
		mGlobal = (GlobalMethods) getApplicationContext();

		// Set before the settings are read, because the error text below also uses this prefix.
		mGlobal.ProgramFolder="file:///android_asset/";

		mGlobal.Options.ClearOptions();
		mGlobal.Options.ReadOptions();

		// On this path mDynamicLayout stays null and no content is added, but the layout listener
		// below is still registered; its exceptions are swallowed.
		if(!mGlobal.UserSettings.ReadSettings(false))
		{
			// Erst nach der Meldung beenden
			MessageBox("Fataler Fehler","Fataler Fehler: " + mGlobal.ProgramFolder + "UserSettings.txt konnte nicht gelesen werden, bitte installieren Sie die App erneut!").setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface pDialogInterface) {
					finish();
				}
			});
		}
		else
		{
			// The title comes from the branch entry at index AktBranch.
			setTitle(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].AppTitle);

			// pReadFile true makes PaintScreen decode the header and background bitmaps from the
			// assets. A null result means it failed and logged the error, so nothing is added.
			mDynamicLayout = PaintScreen(false,mHeaderImage,mFooterImage,mScrollView,this,this,true);
			if(mDynamicLayout!=null)	mContainerLayout.addView(mDynamicLayout);
			// Puts the focus on the scroll view rather than on one of the input fields.
			mScrollView.setFocusableInTouchMode(true);
			mScrollView.requestFocus();
		}

		// Runs after every layout pass, once the scroll view has a real height. It fits the
		// background created in PaintScreen to the visible area.
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				try{
					ImageView tViewBackground;
					try{
						int tIntSize= mScrollView.getHeight();
						// Hintergrundbild, das in PaintScreen angelegt wird
						tViewBackground = findViewById(mGlobal.ID_IVPicVar);
						// The target height is the larger of the scroll view height and the value
						// stored as the view's tag. Example: a height of 1200 with tag "900" gives
						// 1200, and a height of 700 gives 900.
						if(tIntSize> mGlobal.StL(tViewBackground.getTag().toString()))tIntSize= mScrollView.getHeight();
						else tIntSize= mGlobal.StL(tViewBackground.getTag().toString());

						// Changing the layout params causes another layout pass, which calls this
						// listener again. The equality check ends that loop once the height
						// matches.
						if(tViewBackground.getHeight() != tIntSize) {
							RelativeLayout.LayoutParams tRLL = new  RelativeLayout.LayoutParams(mGlobal.CW,tIntSize);
							tRLL.setMargins(0,0,0,0);
							tViewBackground.setLayoutParams(tRLL);
							tViewBackground.setScaleType(ImageView.ScaleType.MATRIX);   //required
							Matrix matrix = tViewBackground.getImageMatrix();
							int imageWidth = tViewBackground.getWidth() - tViewBackground.getPaddingLeft()- tViewBackground.getPaddingRight();
							int imageHeight = tViewBackground.getHeight() - tViewBackground.getPaddingTop() - tViewBackground.getPaddingBottom();
							int imageSourceWidth =tViewBackground.getDrawable().getIntrinsicWidth();
							int imageSourceHeight = tViewBackground.getDrawable().getIntrinsicHeight();
							float imageScale;
							// The comparison cross-multiplies the two aspect ratios to avoid
							// dividing. A relatively wider source is scaled to the view height,
							// and any other source to the width, so the image always covers the
							// view from its top-left corner. Example: a 1000x500 source in a
							// 500x800 view gives 800000 > 250000, so the scale is 800/500 = 1.6
							// and the image becomes 1600x800.
							if(imageSourceWidth * imageHeight > imageSourceHeight * imageWidth) {
								imageScale = (float) imageHeight / imageSourceHeight;
							} else {
								imageScale = (float) imageWidth / imageSourceWidth;
							}
							matrix.setScale(imageScale, imageScale);
							tViewBackground.setImageMatrix(matrix);

						}
					} catch(Exception ex){
					}
				} catch(Exception ex){
				}
			}
		});

	}

    /**
     * Builds a new RelativeLayout with the card content from QRCard and an optional background,
     * and sizes the header and footer images to the width CW. tTop starts at CH, and the header
     * and footer heights are subtracted from it, leaving the space the background should at least
     * fill. Any exception is logged and makes the method return null.
     */
    public RelativeLayout PaintScreen(boolean pNoProgress, ImageView pHeaderImage, ImageView pFooterImage, ScrollView pScrollView, Context pContext, View.OnClickListener pView, boolean pReadFile)
    {
    	try{
			int tTop=mGlobal.CH;
			RelativeLayout tRL=new RelativeLayout(pContext);
			mGlobal.UserSettings.AktTop=0;

			if(!mGlobal.UserSettings.PicFix) {
				pHeaderImage.setImageDrawable(null);
			}else{
				// With pReadFile false, the bitmap decoded by an earlier call and kept in MyBmpFix
				// is reused, so it must already be set.
				if(pReadFile){
					try{
						InputStream tIS= getAssets().open("AppFix.jpg");
						BitmapFactory.Options tOpt = new BitmapFactory.Options();
						tOpt.inSampleSize = 1;
						mGlobal.MyBmpFix = BitmapFactory.decodeStream(tIS, null, tOpt);
						tIS.close();
					} catch(Exception ex){
						mGlobal.DoLog("exception 7");
					}
				}
				int height = mGlobal.MyBmpFix.getHeight();
				int width = mGlobal.MyBmpFix.getWidth();
				pHeaderImage.setImageBitmap(mGlobal.MyBmpFix);
				ViewGroup.LayoutParams tVGL = pHeaderImage.getLayoutParams();
				// The height keeps the image's aspect ratio at width CW, and the float cast keeps
				// the fraction until rounding. Example: a 1080x270 image with CW 720 gives
				// 270*720/1080 = 180.
				tVGL.height= Math.round(((float) height * mGlobal.CW)/ width);
				tTop-=Math.round(((float) height * mGlobal.CW)/ width);
				pHeaderImage.setLayoutParams(tVGL);
			}

			if(!mGlobal.UserSettings.PicBot){
				pFooterImage.setImageDrawable(null);
			}else{

				// If the footer asset can't be read, width and height stay 0. The division then
				// yields NaN, which Math.round turns into 0, so the footer gets height 0.
				int height=0;
				int width=0;
				Drawable tDrawable=null;
				try{
					// Unlike the header, the footer is read on every call regardless of pReadFile
					// and is not kept in the global object.
					InputStream tIS= getAssets().open("AppBot.jpg");
					tDrawable= Drawable.createFromStream(tIS, null);
					tIS.close();
					width = tDrawable.getIntrinsicWidth();
					height = tDrawable.getIntrinsicHeight();

					try{
						pFooterImage.setImageDrawable(tDrawable);
					} catch(Exception ex){}
				} catch(Exception ex){}

				ViewGroup.LayoutParams tVGL = pFooterImage.getLayoutParams();
				tVGL.height= Math.round(((float) height * mGlobal.CW)/ width);
				tTop-=Math.round(((float) height * mGlobal.CW)/ width);
				pFooterImage.setLayoutParams(tVGL);
			}

			mGlobal.UserSettings.QRCard(pContext,tRL);
			if(mGlobal.UserSettings.PicVar) {
				if(pReadFile){
					try{
						InputStream tIS= getAssets().open("AppVar.jpg");
						BitmapFactory.Options tOpt = new BitmapFactory.Options();
						// A sample size of 2 decodes the background at half width and half height,
						// one quarter of the pixels; the header above uses full size.
						tOpt.inSampleSize = 2;
						mGlobal.MyBmpVar = BitmapFactory.decodeStream(tIS, null, tOpt);
						tIS.close();
					} catch(Exception ex){
						mGlobal.DoLog("exception 7");
					}
				}

				ImageView tViewBackground=new ImageView(pContext);
				tViewBackground.setId(mGlobal.ID_IVPicVar);
				tViewBackground.setImageBitmap(mGlobal.MyBmpVar);
				// The tag keeps AktTop as QRCard left it, before the increase below. The layout
				// listener in onCreate uses it as the minimum background height.
				tViewBackground.setTag(mGlobal.UserSettings.AktTop);

				// The background is as tall as the space left by header and footer, or one pixel
				// taller than AktTop if the content reaches further. Example: CH 1280 minus 180
				// and 100 gives tTop 1000; with AktTop 800 the height is 1000, and with AktTop
				// 1100 it is 1101.
				if(tTop> mGlobal.UserSettings.AktTop){
					mGlobal.UserSettings.AktTop= tTop;
				}else{
					mGlobal.UserSettings.AktTop++;
				}
				RelativeLayout.LayoutParams tRLL = new  RelativeLayout.LayoutParams(mGlobal.CW,mGlobal.UserSettings.AktTop);
				tRLL.setMargins(0,0,0,0);
				tViewBackground.setLayoutParams(tRLL);
				tViewBackground.setScaleType(ImageView.ScaleType.MATRIX);   //required
				Matrix matrix = tViewBackground.getImageMatrix();
				int imageWidth = tViewBackground.getWidth() - tViewBackground.getPaddingLeft()-tViewBackground.getPaddingRight();
				int imageHeight = tViewBackground.getHeight() - tViewBackground.getPaddingTop() - tViewBackground.getPaddingBottom();
				int imageSourceWidth =tViewBackground.getDrawable().getIntrinsicWidth();
				int imageSourceHeight = tViewBackground.getDrawable().getIntrinsicHeight();
				float imageScale;
				if(imageSourceWidth * imageHeight > imageSourceHeight * imageWidth) {
					imageScale = (float) imageHeight / imageSourceHeight;
				} else {
					imageScale = (float) imageWidth / imageSourceWidth;
				}
				matrix.setScale(imageScale, imageScale);
				tViewBackground.setImageMatrix(matrix);
				// Index 0 puts the background first, behind the views QRCard already added to tRL.
				tRL.addView(tViewBackground,0);
			}

			return tRL;
		} catch(Exception ex){
			mGlobal.DoLog("PaintScreen Exception: " + ex.getLocalizedMessage());
			return null;
		}
	}

    /**
     * Back opens MainActivity instead of closing this screen. Returning true stops the default
     * back handling; other keys go to the superclass.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			iscanceld=true;
			try{
				Intent mIntent = new Intent(this, MainActivity.class);
				startActivityForResult(mIntent, 0);
			}catch(Exception E){

			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}


	/**
	 * The layout is built by UserSettings.PaintScreen. If that returns null, the current content
	 * is kept and the failure is logged. removeAllViews runs first so only one dynamic layout is
	 * ever in the container.
	 */
	public void DoRePaint(boolean pReadFile) {
		try	{
			setTitle(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].AppTitle);
			mDynamicLayout = mGlobal.UserSettings.PaintScreen(false,mHeaderImage,mFooterImage,mScrollView,this,this,pReadFile);
			if(mDynamicLayout==null){
				mGlobal.DoLog("DoRePaint.PaintScreen==null");
			}else{
				mContainerLayout.removeAllViews();
				mContainerLayout.addView(mDynamicLayout);
				mContainerLayout.invalidate();
			}
		} catch(Exception ex){
			mGlobal.DoLog("DoRePaint exception: " + ex.getLocalizedMessage() + " / " + ex.getMessage());
		}
	}

	public void MessageBox(String pMessage) {
		showMessageBox(null, pMessage);
	}
	/**
	 * The dialog is returned so callers can attach listeners, as onCreate does with its dismiss
	 * listener; it is already shown at that point.
	 */
	public AlertDialog MessageBox(String pTitle, String pMessage) {
		return showMessageBox(pTitle, pMessage);
	}

	private AlertDialog showMessageBox(String pTitle, String pMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A null title leaves the dialog without a title bar.
		if (!(pTitle == null))
			builder.setTitle(pTitle);
		builder.setMessage(pMessage);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface pDialogInterface,
							int pWhich) {
						pDialogInterface.dismiss();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}


    /**
     * Every value is read from the views on each click, so the fields must exist even when only
     * one of them is invalid.
     */
    public void onClick(View pView) {
		int tInt=0;
		int zulGewicht_ZF=0;
		int EigenGewicht_ZF=0;
		int anhaengerlast_ZF=0;
		int zulGewicht_AH=0;
		int tatsächlGewicht_AH=0;
		boolean gebremst_AH=false;
		boolean erfüllt = false;
		boolean gelaendegaengig_ZF=false;

		EditText tETc;
		//Zul. Gesamtgewicht ZF:
		tETc = findViewById(ID_ET_z_hg);
		zulGewicht_ZF=mGlobal.StL(tETc.getText().toString());
		//Eigengewicht ZF:
		tETc = findViewById(ID_ET_z_eg);
		EigenGewicht_ZF=mGlobal.StL(tETc.getText().toString());
		//Anhängerlast ZF:
		tETc = findViewById(ID_ET_z_al);
		anhaengerlast_ZF=mGlobal.StL(tETc.getText().toString());
		//Zul. Gesamtgewicht AH  (hg):
		tETc = findViewById(ID_ET_a_hg);
		zulGewicht_AH=mGlobal.StL(tETc.getText().toString());
		//Tatsächliches Gesamtgewicht AH (mg):
		tETc = findViewById(ID_ET_a_mg);
		tatsächlGewicht_AH=mGlobal.StL(tETc.getText().toString());

		CheckBox tCBc;
		//Checkbox Zugfahrzeug (gel):
		tCBc = findViewById(ID_CB_z_gel);
		gelaendegaengig_ZF=tCBc.isChecked();
		//Checkbox Anhänger (geb):
		tCBc = findViewById(ID_CB_a_geb);
		gebremst_AH=tCBc.isChecked();

		// Err holds a validation message first and later the result code. It stays empty only if
		// every check below passes.
		String Err="";
		//Check Zulässiges Gesamtgewicht des Zugfahrzeuges: :
		if(zulGewicht_ZF <=0){
			Err="Bitte geben Sie einen gültigen Wert für das höchstzulässige Gesamtgewicht des Zugfahrzeuges an!";
			tETc = findViewById(ID_ET_z_hg);
			tETc.requestFocus();
		} else if(zulGewicht_ZF >3500){
			Err="Mit dem B-Führerschein dürfen Sie nur Kraftfahrzeuge bis max. 3500 kg höchstes zulässiges Gesamtgewicht lenken!";
			tETc = findViewById(ID_ET_z_hg);
			tETc.requestFocus();
		} else if(EigenGewicht_ZF <=0){
			Err="Bitte geben Sie einen gültigen Wert für das Eigengewicht des Zugfahrzeuges an!";
			tETc = findViewById(ID_ET_z_eg);
			tETc.requestFocus();
		} else if(EigenGewicht_ZF >=zulGewicht_ZF){
			Err="Das Eigengewicht des Zugfahrzeuges muss kleiner sein als das höchstzulässige Gesamtgewicht des Zugfahrzeuges!";
			tETc = findViewById(ID_ET_z_eg);
			tETc.requestFocus();
		} else if(zulGewicht_AH <=0){
			Err="Bitte geben Sie einen gültigen Wert für das höchstzulässige Gesamtgewicht des Anhängers an!";
			tETc = findViewById(ID_ET_a_hg);
			tETc.requestFocus();
		} else if(zulGewicht_AH >3500){
			Err="Mit Führerschein B / BE / Code 96 dürfen Sie keine Anhänger ziehen, die ein höchstes zulässiges Gesamtgewicht von mehr als 3500 kg haben!";
			tETc = findViewById(ID_ET_a_hg);
			tETc.requestFocus();
		} else if(tatsächlGewicht_AH <=0){
			Err="Bitte geben Sie einen gültigen Wert für das tatsächliche (momentane) Gesamtgewicht des Anhängers an!";
			tETc = findViewById(ID_ET_a_mg);
			tETc.requestFocus();
		} else if(tatsächlGewicht_AH >zulGewicht_AH){
			Err="Das tatsächliche (momentane) Gesamtgewicht des Anhängers muss kleiner sein als das höchstzulässige Gesamtgewicht des Anhängers!";
			tETc = findViewById(ID_ET_a_mg);
			tETc.requestFocus();
		} else if(anhaengerlast_ZF <tatsächlGewicht_AH){
			Err="Das tatsächliche (momentane) Gesamtgewicht des Anhängers muss kleiner sein als die höchstzulässige Anhängelast des Zugfahrzeuges!";
			tETc = findViewById(ID_ET_a_mg);
			tETc.requestFocus();
		}

		if(Err.equals("")) {
			// Ohne passenden Fall bleibt Err leer: Kombination nicht zulässig
			erfüllt=true;
			if( zulGewicht_AH  <= 750){
                // Light trailer: braked and no heavier than the towing vehicle's permitted weight,
                // or braked with an off-road vehicle and 3*ZF >= 2*trailer, which means up to 1.5
                // times. Unbraked: own weight plus 75 must exceed twice the actual weight.
                // Example: own weight 1300 gives 1375, which beats 1200 for a 600 kg trailer but
                // not 1400 for 700 kg.
                if( ( gebremst_AH && (zulGewicht_ZF>=tatsächlGewicht_AH) ) || ( gebremst_AH && gelaendegaengig_ZF && ((zulGewicht_ZF*3 - tatsächlGewicht_AH*2)>=0) ) ){
					Err="B";
                }else{
                    if( gebremst_AH==false ){
						tInt=EigenGewicht_ZF+75;
						if( tInt > (tatsächlGewicht_AH * 2) ){
							Err="B";
                        }
                    }
                }
            }else if(zulGewicht_AH > 750){
                // && binds tighter than ||, so this reads braked && (ZF >= trailer || (3*ZF -
                // 2*trailer >= 0 && off-road)). An unbraked trailer over 750 kg never sets Err and
                // ends as not allowed.
                if( gebremst_AH && ((zulGewicht_ZF>=tatsächlGewicht_AH)||((zulGewicht_ZF*3 - tatsächlGewicht_AH*2)>=0)&&gelaendegaengig_ZF) ){
                    // The sum of both permitted weights selects the class. Example: 2500 + 1500 =
                    // 4000 gives "BE", and 3000 + 1500 = 4500 gives "B+BE".
                    if( (zulGewicht_ZF+zulGewicht_AH)<=3500 ){
						Err="B";
                    }else{
                        if( zulGewicht_ZF+zulGewicht_AH<=4250 ){
							Err="BE";
                        }else{
							Err="B+BE";
                        }
                    }
                }
            }
		} else {
			// erfüllt stays false on this path, so only this error dialog is shown.
			MessageBox("Fehler", Err);
		}
		if(erfüllt) {
			// Any Err value not matched here, including the empty string, shows "not allowed".
			switch(Err){
				case "B":
					MessageBox("B", "Für diese Fahrzeugkombination ist der Führerschein der Klasse B ausreichend.");
					break;
				case "BE":
					MessageBox("B + Code 96 oder BE", "Für diese Fahrzeugkombination benötigen Sie den Führerschein Klasse B und Code 96 oder BE.");
					break;
				case "B+BE":
					MessageBox("B + BE", "Für diese Fahrzeugkombination benätigen Sie den Führerschein der Klassen B und BE.");
					break;
				default:MessageBox("Nicht zulässig", "Diese Fahrzeugkombination ist nicht zulässig!");
			}
		}
	}

}
