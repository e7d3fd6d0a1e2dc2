/*
 * Runs the app's start screen: onCreate loads options and settings through the shared
 * GlobalMethods application object, then paints either the logged-in user layout or the default
 * main layout into a container, and sets up push messaging and runtime permissions. The IsUser
 * flag decides which settings set, UserSettings or MainSettings, every later repaint, branch
 * choice and button dispatch reads. Painted buttons report clicks through onClick to
 * ButtonClickDispatcher, which maps a button's Icon code to an intent, a sub-activity or a dialog.
 * Login runs on a background task and, on success, sets IsUser and repaints; scan results come
 * back through onActivityResult.
 */
package at.dorvimex.SchwedenApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.dorvimex.SchwedenApp.globals.GlobalMethods;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Application object cast in onCreate; it holds the settings, options, folders and fixed view
	 * ids that every method here reads.
	 */
	private GlobalMethods mGlobal;
	/**
	 * Parent layout that receives the painted screen; DoRePaint empties it before adding a new
	 * one, so only one painted layout is ever attached.
	 */
	private RelativeLayout mContainerLayout;
	/**
	 * Layout last returned by PaintScreen; a null result means painting failed and the previous
	 * layout stays in place.
	 */
	private RelativeLayout mDynamicLayout;
	private ScrollView mScrollView;
	private ImageView mHeaderImage;
	private ImageView mFooterImage;

	/**
	 * Context used to build the login progress dialog; it is set to this activity in onCreate, so
	 * DoLoginThreaded relies on onCreate having run.
	 */
	private Context PDContext;
	/**
	 * Login progress dialog; dismissed in onPostExecute and again in onDestroy so it is not left
	 * attached to a destroyed window.
	 */
	private ProgressDialog PD;
	/**
	 * True once the user settings are read and painted, or after a successful login; false after
	 * logout or when only main settings are shown.
	 */
	private Boolean IsUser;
	/**
	 * Radio index in the settings dialog, 0 for the integrated browser and 1 for the standard
	 * browser; a field because the list listener and the OK listener both need it.
	 */
	private int ShowSettingsSelected;
	private static final String TAG = "MainActivity";
	/**
	 * Request code attached to the single combined runtime permission request at the end of
	 * onCreate.
	 */
	private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;


	/**
	 * Builds the screen in a fixed order: data folder and options first, then the settings-driven
	 * layout, the layout listener, push setup, an optional jump to messages from the launch intent
	 * and last the permission request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		mContainerLayout = findViewById(R.id.rlContent);
		mHeaderImage = findViewById(R.id.ivHeader);
		mFooterImage = findViewById(R.id.ivFooter);

		mScrollView = findViewById(R.id.scrvContent);

		// getApplicationContext returns the app's Application instance, so this cast holds only
		// while GlobalMethods is the application class.
		mGlobal = (GlobalMethods) getApplicationContext();
		// The trailing slash lets other code append file names directly; PushregExec builds the
		// same folder path on its own.
		mGlobal.AppDataFolder = getFilesDir() + "/SchwedenApp/";
		FirebaseApp.initializeApp(this);
		File wDir = new File(mGlobal.AppDataFolder);
		if (!wDir.exists()) wDir.mkdir();
		// Asset URL prefix; here it only appears in the fatal error text.
		mGlobal.ProgramFolder = "file:///android_asset/";
		PDContext = this;

		// Options live on the application object, which outlives this activity, so they are
		// cleared and read again on every onCreate.
		mGlobal.Options.ClearOptions();
		mGlobal.Options.ReadOptions();

		// Main settings are the fallback layout; when they cannot be read nothing is painted, but
		// the layout listener, push setup and permission request below still run.
		if (!mGlobal.MainSettings.ReadSettings(false)) {
			// Erst nach der Meldung beenden
			MessageBox("Fataler Fehler", "Fataler Fehler: "+mGlobal.ProgramFolder + "AppSettings.txt konnte nicht gelesen werden, bitte installieren Sie die App erneut!").setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		} else {
			// Starts false and becomes true only when stored user settings are read and painted
			// without error.
			IsUser = false;
			if (mGlobal.UserSettings.ReadSettings(true)) {
				// Clamps the stored branch index before Branch[] is indexed on the next line; with
				// AnzBranches 3, a stored 5 or -1 both become 0.
				if (mGlobal.UserSettings.AktBranch<0) mGlobal.UserSettings.AktBranch=0;
				else if (mGlobal.UserSettings.AktBranch>=mGlobal.UserSettings.AnzBranches) mGlobal.UserSettings.AktBranch=0;
				setTitle(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].AppTitle);

				// The last argument takes the same slot DoRePaint fills with ForceRead; the
				// listener arguments are this activity, so painted buttons call onClick here.
				mDynamicLayout = mGlobal.UserSettings.PaintScreen(true, mHeaderImage, mFooterImage, mScrollView, this, this, true);
				// A null paint result is treated as unusable user data: the user files are removed
				// and the main layout below is painted instead.
				if (mDynamicLayout == null) {
					mGlobal.DeleteUserFiles();
				} else {
					IsUser = true;
					mContainerLayout.addView(mDynamicLayout);
				}
			} else {
				mGlobal.DeleteUserFiles();
			}

			if (!IsUser) {
				// With one branch or none the index is 0; with several and no stored choice (-1)
				// the index is set to 0 so Branch[] can be indexed, and the branch dialog opens.
				// The dialog does not block, so branch 0 is painted now and the user's pick later
				// repaints through DoRePaint.
				if (mGlobal.MainSettings.AnzBranches<=1) mGlobal.MainSettings.AktBranch=0;
				else if (mGlobal.MainSettings.AktBranch==(-1)) {mGlobal.MainSettings.AktBranch=0;ChooseBranch();}
				setTitle(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].AppTitle);

				mDynamicLayout = mGlobal.MainSettings.PaintScreen(false, mHeaderImage, mFooterImage, mScrollView, this, this, true);
				if (mDynamicLayout != null) mContainerLayout.addView(mDynamicLayout);
				// Moving focus to the scroll view keeps it off the painted input fields, whose
				// focus the layout listener checks.
				mScrollView.setFocusableInTouchMode(true);
				mScrollView.requestFocus();
			}
		}

		// Scrollview hints adjust
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			// Runs after every layout pass and stretches the picture view to at least the scroll
			// view's height, except while a login field has focus or in landscape. Views that the
			// painted layout lacks make the lookups throw, which is why each step sits in its own
			// try.
			@Override public void onGlobalLayout(){
				boolean DoPicVarFull = true;

				try {
					// findViewById gives null when the layout has no user name field; the call
					// then throws, the catch absorbs it and DoPicVarFull stays true.
					if (((EditText)findViewById(mGlobal.ID_ETUserName)).hasFocus()) DoPicVarFull = false;
				} catch (Exception ignored) {}

				try {
					if (((EditText)findViewById(mGlobal.ID_ETPassword)).hasFocus()) DoPicVarFull = false;
					if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) DoPicVarFull = false;
				} catch (Exception ignored) {}

				if (DoPicVarFull) {
					try {
						ImageView wImgPicVar = findViewById(mGlobal.ID_IVPicVar);
						int hMin = 0;
						// The view's tag carries a minimum height as text, converted by StL; hMin
						// is the larger of that and the scroll view height, e.g. scroll view 900
						// and tag "1200" give 1200, scroll view 1400 gives 1400.
						if (mScrollView.getHeight()>mGlobal.StL(wImgPicVar.getTag().toString())) hMin = mScrollView.getHeight();
						else hMin = mGlobal.StL(wImgPicVar.getTag().toString());
						// Setting new layout params causes another layout pass and another call of
						// this listener; the height check makes that second call a no-op and stops
						// the loop.
						if (wImgPicVar.getHeight()!=hMin) {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mGlobal.CW, hMin);
							params.setMargins(0, 0, 0, 0);
							wImgPicVar.setLayoutParams(params);
							// With a MATRIX scale type the drawable is scaled uniformly from the
							// top-left so it covers the whole padded area, overflow being cut off
							// right or bottom.
							wImgPicVar.setScaleType(ImageView.ScaleType.MATRIX);
							Matrix imageMatrix = wImgPicVar.getImageMatrix();
							int cPaddingW = wImgPicVar.getWidth() - wImgPicVar.getPaddingLeft() - wImgPicVar.getPaddingRight();
							int cPaddingH = wImgPicVar.getHeight() - wImgPicVar.getPaddingTop() - wImgPicVar.getPaddingBottom();
							int cWidth = wImgPicVar.getDrawable().getIntrinsicWidth();
							int cHeight = wImgPicVar.getDrawable().getIntrinsicHeight();
							float scale;
							// Compares aspect ratios without division. A 400x300 drawable in a
							// 1000x1200 area gives 400*1200=480000 > 300*1000=300000, so the
							// height decides: scale 1200/300=4.0, drawn 1600x1200 with the extra
							// width cropped.
							if(cWidth * cPaddingH > cHeight * cPaddingW) {
								scale = (float) cPaddingH / cHeight;
							} else {
								scale = (float) cPaddingW / cWidth;
							}
							imageMatrix.setScale(scale,scale);
							wImgPicVar.setImageMatrix(imageMatrix);
						}
					} catch (Exception ignored) {}
				}

			}
		});

		// PushNotifications
		Intent mIntent = getIntent();
		Bundle iBundle = mIntent.getExtras();
		try {
			Log.d("VendorPush:", "Start Reg");
			String channelId = getString(R.string.default_notification_channel_id);
			String channelName = getString(R.string.default_notification_channel_name);
			// Create channel to show notifications.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Notification channels exist only from Android 8.0 (O); earlier versions show
			// notifications without one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
			}
			Log.d("VendorPush:", "Post init");
			// Logs every launch extra, which is where data of a tapped push notification arrives.
			if (getIntent().getExtras() != null) {
				for (String key : getIntent().getExtras().keySet()) {
					Log.d("VendorPush", "Key: " + key + " Value: " + getIntent().getExtras().get(key));
				}
			}
			// Subscribes to a fixed topic on every onCreate; the completion callback shows OK or
			// NOK as a toast and in the log.
			FirebaseMessaging.getInstance().subscribeToTopic("fsvw1").addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					String msg = "NOK";
					if (task.isSuccessful()) {
						msg = "OK";
					}
					Log.d("VendorPush:", msg);
					Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception err){
			// Any failure in push setup is only logged, and the screen stays usable.
			err.printStackTrace();
		}
		// A launch extra "Move" equal to "message" opens the messages screen; when the key is
		// absent getString gives null and the catch absorbs the resulting exception.
		if (iBundle != null) {
			String wCallType = iBundle.getString("Move");
			try {
				if (wCallType.equals("message")) {
					CreateNachrichtenIntent();
				}
			} catch (Exception ignored){}
		}

		// Request runtime permissions
		int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int callPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

		// Collects only the permissions not yet granted and asks for them in one request; when all
		// are granted no request is made.
		List<String> listPermissionsNeeded = new ArrayList<String>();
		if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.CAMERA);
		}
		if (readPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (callPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this,
					listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
					REQUEST_ID_MULTIPLE_PERMISSIONS);
		}
	}

	/**
	 * Single-choice dialog for the browser option; the selection is written to Options and saved
	 * only on OK, while Cancel leaves Options as they were.
	 */
	public void ShowSettings() {
		// define the alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Einstellungen");
		CharSequence[] chseq = {"Integrierter Browser","Standard-Browser"};
		// Preselects the radio from the stored option each time, so a choice left by a cancelled
		// dialog is not carried over.
		if (mGlobal.Options.ExternalBrowser) ShowSettingsSelected=1; else ShowSettingsSelected=0;
		builder.setSingleChoiceItems(chseq, ShowSettingsSelected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ShowSettingsSelected = which;
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (ShowSettingsSelected == 0) {
					mGlobal.Options.ExternalBrowser = false;
				} else {
					mGlobal.Options.ExternalBrowser = true;
				}
				// Saves the choice so ReadOptions restores it on the next onCreate.
				mGlobal.Options.WriteOptions();
			}
		});
		builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {dialog.dismiss();}
		});
		// show the alert dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Menu opens the settings dialog; Back brings up the home screen instead of finishing, and
	 * returning true keeps the default back handling from closing this activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_MENU:
				ShowSettings();
				return true;
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// don't die -> call finish() if required
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Repaints from whichever settings set IsUser selects and replaces the container's content
	 * only when PaintScreen returns a layout. ForceRead is passed on to PaintScreen; any exception
	 * is logged, not shown.
	 */
	public void DoRePaint(boolean ForceRead){
		try {
			if (IsUser) {
				setTitle(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].AppTitle);
				mDynamicLayout = mGlobal.UserSettings.PaintScreen(true, mHeaderImage, mFooterImage, mScrollView, this, this, ForceRead);
				if (mDynamicLayout == null) {
					mGlobal.DoLog("DoRePaint.PaintScreen==null");
				} else {
					mContainerLayout.removeAllViews();
					mContainerLayout.addView(mDynamicLayout);
					mContainerLayout.invalidate();
				}
			} else {
				setTitle(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].AppTitle);
				// UserSettings are cleared on every main-mode repaint, including the one that
				// follows a logout.
				mGlobal.UserSettings.ClearSettings();
				mDynamicLayout = mGlobal.MainSettings.PaintScreen(false, mHeaderImage, mFooterImage, mScrollView, this, this, ForceRead);
				if (mDynamicLayout==null) {
					mGlobal.DoLog("DoRePaint.PaintScreen==null");
				} else {
					mContainerLayout.removeAllViews();
					mContainerLayout.addView(mDynamicLayout);
					mContainerLayout.invalidate();
				}
			}
			// Registers for push after each repaint, so the registration carries the user name
			// current at that moment.
			PushregExec();
		} catch (Exception pe) {
			mGlobal.DoLog("DoRePaint exception: "+pe.getLocalizedMessage()+" / "+pe.getMessage());
		}
	}

	/**
	 * Lists the Bez of each branch of the active settings set; a pick within range is stored as
	 * AktBranch, saved through WriteBranchChosen with the flag matching user or main mode, and
	 * repainted without forced reading. Only the user dialog vibrates on a pick.
	 */
	public void ChooseBranch() {
		int i;

		if (IsUser) {
			String[] wBranchList = new String[mGlobal.UserSettings.AnzBranches];
			for (i = 0; i < mGlobal.UserSettings.AnzBranches; i++) wBranchList[i] = mGlobal.UserSettings.Branch[i].Bez;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(mGlobal.UserSettings.BranchBez);
			builder.setItems(wBranchList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					BtnVibrate();
					if (which >= 0 && which < mGlobal.UserSettings.AnzBranches) {
						mGlobal.UserSettings.AktBranch = which;
						mGlobal.UserSettings.WriteBranchChosen(true);
						DoRePaint(false);
					}
				}
			});
			builder.show();
		} else {
			// main branches
			String[] wBranchList = new String[mGlobal.MainSettings.AnzBranches];
			for (i = 0; i < mGlobal.MainSettings.AnzBranches; i++) wBranchList[i] = mGlobal.MainSettings.Branch[i].Bez;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(mGlobal.MainSettings.BranchBez);
			builder.setItems(wBranchList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which >= 0 && which < mGlobal.MainSettings.AnzBranches) {
						mGlobal.MainSettings.AktBranch = which;
						mGlobal.MainSettings.WriteBranchChosen(false);
						DoRePaint(false);
					}
				}
			});
			// create and show the alert dialog
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}


	/**
	 * Short 25 ms buzz as click feedback; a failure, such as a missing vibrator service, is logged
	 * and the click proceeds.
	 */
	public void BtnVibrate(){
		try {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(25);
		} catch (Exception mExc) {
			mGlobal.DoLog("Vibrate on ButtonPress Exception: " + mExc.getLocalizedMessage());
		}
	}

	/**
	 * PaintScreen receives this activity as click listener, so every painted button arrives here
	 * with its view id.
	 */
	public void onClick(View v) {
		BtnVibrate();
		ButtonClickDispatcher(v.getId());
	}

	/**
	 * Returns false on any failure to build or start the intent, which lets callers try an
	 * alternative; MustOK decides whether the user also sees an error dialog. ACTION_CALL without
	 * the phone permission fails here too.
	 */
	public boolean CreateStdIntent(String Action, String Uri, boolean MustOK) {
		Intent intent;
		try {
			intent = new Intent(Action, android.net.Uri.parse(Uri));
			startActivity(intent);
		} catch (Exception cExc) {
			if (MustOK) MessageBox("Fehler","Systemaufruf nicht erfolgreich, Daten: "+Uri+", Action:"+Action);
			return false;
		}
		return true;
	}

	/**
	 * The login flag travels to the scanner, and onActivityResult reads "scanIsLogin" back from
	 * the result intent to decide between logging in and opening the link.
	 */
	public void CreateQRIntent(boolean IsLogin){
		try {
			Intent wIntent = new Intent(this, ScanActivity.class);
			wIntent.putExtra("scanIsLogin", IsLogin);
			startActivityForResult(wIntent, 0);
		} catch (Exception cExc) {
			MessageBox("Fehler","QR-Code Scanner konnte nicht aufgerufen werden, Daten: "+cExc.getMessage());
		}
	}
	/**
	 * All sub-activities start with request code 0; onActivityResult tells their results apart by
	 * extras only.
	 */
	public void CreateAnhaengerIntent(){
		try {
			Intent wIntent = new Intent(this, AnhaengerActivity.class);
			startActivityForResult(wIntent, 0);
		} catch (Exception cExc) {
			MessageBox("Fehler","Anhänger-Berechnung konnte nicht aufgerufen werden, Daten: "+cExc.getMessage());
		}
	}
	public void CreateQRIDIntent(){
		try {
			Intent wIntent = new Intent(this, QRIDActivity.class);
			startActivityForResult(wIntent, 0);
		} catch (Exception cExc) {
			MessageBox("Fehler","QRID konnte nicht aufgerufen werden, Daten: "+cExc.getMessage());
		}
	}
	public void CreateNachrichtenIntent(){
		try {
			Intent wIntent = new Intent(this, NachrichtenActivity.class);
			startActivityForResult(wIntent, 0);
		} catch (Exception cExc) {
			MessageBox("Fehler","Nachrichten konnten nicht aufgerufen werden, Daten: "+cExc.getMessage());
		}
	}
	public void CreateFBuchIntent(){
		try {
			Intent wIntent = new Intent(this, FBuchActivity.class);
			startActivityForResult(wIntent, 0);
		} catch (Exception cExc) {
			MessageBox("Fehler","Fahrtenbuch konnte nicht aufgerufen werden, Daten: "+cExc.getMessage());
		}
	}
	public void CreateWebViewIntent(String Data){
		CreateWebViewIntent(Data, null);
	}
	public void CreateWebViewIntent(String Data, String PostData){
		// PostData: Zugangsdaten, die per POST im integrierten Browser mitgehen und nicht im Link stehen
		String tData = Data;
		boolean dStdIntent=false;
		if (!tData.startsWith("https://")){
			if (!tData.contains("qr.vendor.example")) dStdIntent=true;
			else {
				tData = tData.substring(tData.indexOf("qr"));
				tData = "https://" + tData;
			}
		}
		// A POST body always forces the integrated browser, since the system browser cannot be
		// handed one; without a body the stored option or a foreign link picks the system browser.
		if ((mGlobal.Options.ExternalBrowser || dStdIntent) && PostData == null){
			CreateStdIntent(Intent.ACTION_VIEW, tData, true);
		} else {
			try {
				Intent wIntent = new Intent(this, WebViewActivity.class);
				wIntent.putExtra("webviewLink", tData);
				wIntent.putExtra("webviewPost", PostData);
				startActivityForResult(wIntent, 0);
			} catch (Exception cExc) {
				mGlobal.DoLog("WebViewer Activity Aufruf Fehler");
				// If the web view activity cannot start, the link opens in the system browser
				// without the POST data.
				CreateStdIntent(Intent.ACTION_VIEW, tData, true);
			}
		}
	}

	/**
	 * "page/123" keeps Data and gives page name "123"; plain "123" becomes "page/123" with page
	 * name "123". The Facebook app scheme is tried first without an error dialog, and only if that
	 * fails the web page opens with one.
	 */
	public final void CreateFacebookIntent(String Data){
		String fbPageName = Data;
		if (Data.indexOf('/')>=0) fbPageName=Data.substring(Data.indexOf('/') + 1);
		if (!Data.startsWith("p")) Data = "page/"+Data;
		if (!CreateStdIntent(Intent.ACTION_VIEW, "fb://"+Data, false)){
			CreateStdIntent(Intent.ACTION_VIEW, "http://www.facebook.com/" + fbPageName, true);
		}
	}

	/**
	 * Hides the keyboard only while an EditText has focus; any view of the window supplies a
	 * usable token. The context must be an Activity for the casts to work.
	 */
	public static void hideSoftKeyboard(Context context, EditText textEdit) {
		if(((Activity)context).getCurrentFocus() != null && ((Activity) context).getCurrentFocus() instanceof EditText) {
			InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
		}
	}
	/**
	 * Fixed ids from mGlobal are tested first, so they must never equal a button index; any other
	 * id of 0 or more indexes Buttons of the current branch, and unmatched negative ids do
	 * nothing.
	 */
	public void ButtonClickDispatcher(int Id){
		if (Id==mGlobal.ID_Logout) {
			// Logout deletes the stored user data and forces a repaint, which then takes the main
			// path.
			mGlobal.DeleteUserFiles();
			IsUser = false;
			DoRePaint(true);
			return;
		} else if (Id==mGlobal.ID_End) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return;
		} else if (Id==mGlobal.ID_Settings){
			ShowSettings();
			return;
		} else if (Id==mGlobal.ID_ChooseBranch) {
			ChooseBranch();
			return;
		} else if (Id==mGlobal.ID_Login) {
			hideSoftKeyboard(this, (EditText)findViewById(mGlobal.ID_ETPassword));
			// Both fields must be non-empty before login; an empty one shows a message and takes
			// focus. The server argument stays empty for a typed login.
			if (((EditText)findViewById(mGlobal.ID_ETUserName)).getText().toString().equals("")) {
				MessageBox("Benutzername", "Bitte geben Sie den Benutzernamen ein!");
				findViewById(mGlobal.ID_ETUserName).requestFocus();
			} else if (((EditText)findViewById(mGlobal.ID_ETPassword)).getText().toString().equals("")) {
				MessageBox("Passwort", "Bitte geben Sie das Passwort ein!");
				findViewById(mGlobal.ID_ETPassword).requestFocus();
			} else {
				DoLoginThreaded("", ((EditText)findViewById(mGlobal.ID_ETUserName)).getText().toString(), ((EditText)findViewById(mGlobal.ID_ETPassword)).getText().toString());
			}
			return;
		} else if (Id==mGlobal.ID_LoginQR) {
			CreateQRIntent(true);
			return;
		}
		if (Id>=0) {
			if (IsUser) {
				// OptOvrBrowser 1 forces the system browser and 2 the integrated one; other values
				// keep the user's choice. The override changes Options in memory only and is not
				// saved.
				if (mGlobal.UserSettings.OptOvrBrowser==1) mGlobal.Options.ExternalBrowser = true;
				else if (mGlobal.UserSettings.OptOvrBrowser==2) mGlobal.Options.ExternalBrowser = false;
				// Icon codes: 1 mail, 2 and 9 link, 3 call, 4 SMS, 5 server login, 6 login at the
				// button's link, 7 map, 8 QR scan, 10 message only, 11 Facebook, 14, 15, 17 and 18
				// sub-screens; other codes do nothing.
				if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 1) {
					// email address
					CreateStdIntent(Intent.ACTION_SENDTO, "mailto:" + mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Data, true);
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 2) {
					CreateWebViewIntent(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Data);
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 3) {
					// Phone
					CreateStdIntent(Intent.ACTION_CALL, "tel:" + mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Data, true);
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 4) {
					// SMS
					CreateStdIntent(Intent.ACTION_VIEW, "sms:" + mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Data, true);
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 5) {
					// User name and password are URL-encoded into a POST body, which forces the
					// integrated browser.
					CreateWebViewIntent(mGlobal.UserSettings.Server + "/", "txtName=" + android.net.Uri.encode(mGlobal.UserSettings.UserName) + "&txtPW=" + android.net.Uri.encode(mGlobal.UserSettings.Passwort) + "&auto=1");
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 6) {
					CreateWebViewIntent(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Data + "/", "txtName=" + android.net.Uri.encode(mGlobal.UserSettings.UserName) + "&txtPW=" + android.net.Uri.encode(mGlobal.UserSettings.Passwort) + "&auto=1");
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 7) {
					// Map
					CreateStdIntent(Intent.ACTION_VIEW, "http://maps.google.com/maps?q=" + mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Data, true);
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 8) {
					// QRCode read
					CreateQRIntent(false);
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 9) {
					CreateWebViewIntent(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Data);
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 10) {
					MessageBox("RDP starten (not implemented): " + mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Data);
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 11) {
					// facebook
					CreateFacebookIntent(mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Data);
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 14) {
					// Anhänger-Berechnung
					CreateAnhaengerIntent();
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 15) {
					// erweitertes Fahrtenbuch
					CreateFBuchIntent();
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 17) {
					// Nachrichten
					CreateNachrichtenIntent();
				} else if (mGlobal.UserSettings.Branch[mGlobal.UserSettings.AktBranch].Buttons[Id].Icon == 18) {
					// QRID
					CreateQRIDIntent();
				}
			} else {
				// Main mode mirrors the user codes except 18, which has no case here.
				if (mGlobal.MainSettings.OptOvrBrowser==1) mGlobal.Options.ExternalBrowser = true;
				else if (mGlobal.MainSettings.OptOvrBrowser==2) mGlobal.Options.ExternalBrowser = false;
				if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 1) {
					// email address
					CreateStdIntent(Intent.ACTION_SENDTO, "mailto:" + mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Data, true);
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 2) {
					CreateWebViewIntent(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Data);
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 3) {
					// Phone
					CreateStdIntent(Intent.ACTION_CALL, "tel:" + mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Data, true);
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 4) {
					// SMS
					CreateStdIntent(Intent.ACTION_VIEW, "sms:" + mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Data, true);
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 5) {
					// In main mode the credentials go into the link's query string with no POST
					// body, so these links follow the normal browser choice.
					CreateWebViewIntent(mGlobal.MainSettings.Server + "/?txtName=" + mGlobal.MainSettings.UserName + "&txtPW=" + mGlobal.MainSettings.Passwort + "&auto=1");
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 6) {
					CreateWebViewIntent(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Data + "/?txtName=" + mGlobal.MainSettings.UserName + "&txtPW=" + mGlobal.MainSettings.Passwort + "&auto=1");
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 7) {
					// Map
					CreateStdIntent(Intent.ACTION_VIEW, "http://maps.google.com/maps?q=" + mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Data, true);
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 8) {
					// QRCode read
					CreateQRIntent(false);
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 9) {
					CreateWebViewIntent(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Data);
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 10) {
					MessageBox("RDP starten (not implemented): " + mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Data);
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 11) {
					// facebook
					CreateFacebookIntent(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Data);
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 14) {
					// Anhänger-Berechnung
					CreateAnhaengerIntent();
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 15) {
					// erweitertes Fahrtenbuch
					CreateFBuchIntent();
				} else if (mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Buttons[Id].Icon == 17) {
					// Nachrichten
					CreateNachrichtenIntent();
				}
			}
			return;
		}
	}

	/**
	 * DoLogin runs on a background thread while onPreExecute and onPostExecute run on the UI
	 * thread. The Cancel button cancels the dialog, whose cancel listener cancels the task; a
	 * cancelled task skips onPostExecute, so its result is then ignored.
	 */
	public void DoLoginThreaded(final String Server, final String UserName, final String PW){
		// Run background
		AsyncTask<Void, Void, Integer> LoginThread = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return mGlobal.DoLogin(Server, UserName, PW);
			}
			@Override
			protected void onPreExecute() {
				PD = new ProgressDialog(PDContext);
				PD.setTitle("Anmeldung läuft");
				PD.setMessage("Bitte warten...");
				PD.setIndeterminate(true);
				// Not cancelable blocks Back and outside taps, leaving the Cancel button as the
				// only way out.
				PD.setCancelable(false);
				PD.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
				PD.setButton(ProgressDialog.BUTTON_NEGATIVE, "Abbrechen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				PD.show();
			}
			@Override
			protected void onPostExecute(Integer Ret) {
				if (PD!=null) PD.dismiss();
				// 0 is success and 1 to 7 map to error messages; other values show nothing.
				switch(Ret){
					case 0:
						IsUser = true;
						int i;
						// After login one branch means index 0; with no stored choice the user
						// branch whose Bez equals the current main branch is taken, the last match
						// winning, e.g. main "B" with user branches ["A","B"] gives 1. Without a
						// match it is 0 and the branch dialog opens.
						if (mGlobal.UserSettings.AnzBranches <= 1) mGlobal.UserSettings.AktBranch = 0;
						else if (mGlobal.UserSettings.AktBranch == (-1)) {
							// try to keep the main branch and search it in the user branches
							if ((mGlobal.MainSettings.AktBranch>=0)&&(!mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Bez.equals(""))) {
								for (i = 0; i < mGlobal.UserSettings.AnzBranches; i++) {
									if (mGlobal.UserSettings.Branch[i].Bez.equals(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].Bez)) mGlobal.UserSettings.AktBranch = i;
								}
							}
							if (mGlobal.UserSettings.AktBranch == (-1)) {mGlobal.UserSettings.AktBranch = 0;	ChooseBranch();}
						}
						// Reload user data and paint screen
						DoRePaint(true);
						break;
					case 1:
						MessageBox("Konfiguration nicht gefunden, bitte kontaktieren Sie Beispielfirma!");
						break;
					case 2:
						MessageBox("Benutzername konnte nicht gefunden werden!");
						break;
					case 3:
						MessageBox("Das Passwort ist nicht korrekt!");
						break;
					case 4:
						MessageBox("Fehler beim speichern der Daten, bitte versuchen Sie es erneut!");
						break;
					case 5:
						MessageBox("Unerwartete Antwort vom Server, bitte versuchen Sie es erneut!");
						break;
					case 6:
						MessageBox("Konnte Einstellungen nicht lesen, bitte melden Sie sich erneut an!");
						break;
					case 7:
						MessageBox("Fehler beim Laden weiterer Daten vom Server!");
						break;
				}
			}
		};
		LoginThread.execute();
	}

	/**
	 * Only results with extras are handled: "scanData" on success and "cancelMessage" on cancel.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode==Activity.RESULT_OK){
			if (intent != null) {
				if (intent.getExtras().containsKey("scanData")){
					String Data, Server="", Name="", PW="";
					boolean isData=false, isLogin=false, isOK=true;
					Data = intent.getExtras().getString("scanData");
					if (Data!=null){
						isData=true;
					}
					if (isData){
						isLogin = intent.getBooleanExtra("scanIsLogin", false);
						if (isLogin==true){
							// the scanned data is not always structured as server, txtName, txtPW
							if (Data.indexOf("/?")>=0){
								Server = Data.substring(0, Data.indexOf("/?"));
							} else if (Data.indexOf("?")>=0){
								Server = Data.substring(0, Data.indexOf("?"));
							}
							if (Data.indexOf("txtName")>=0) {
								Data = Data.substring(Data.indexOf("txtName") + 8);
								if (Data.indexOf("&")>=0) {
									Name = Data.substring(0, Data.indexOf("&")).trim();
									Data = Data.substring(Data.indexOf("&") + 1);
									if (Data.indexOf("txtPW")>=0) {
										Data = Data.substring(Data.indexOf("txtPW") + 6);
										if (Data.indexOf("&")>=0) PW = Data.substring(0, Data.indexOf("&")).trim();
										else PW = Data.trim();
									} else isOK=false;
								} else isOK=false;
							} else isOK=false;
							if ((isOK)&&(!Server.equals(""))&&(!Name.equals(""))&&(!PW.equals(""))) isLogin=true;
							else isLogin=false;
							// Only when all three parts are non-empty does it log in; otherwise
							// the scan opens in the web view, taken afresh from the extras because
							// Data has been cut down by the parsing.
							if (isLogin){
								// Login and repaint on success
								DoLoginThreaded(Server, Name, PW);
							} else{
								// Open Data directly in webviewer
								CreateWebViewIntent(intent.getExtras().getString("scanData"));
							}
						} else {
							// Open Data directly in webviewer
							CreateWebViewIntent(Data);
						}
					}
				}
			}
		} else if (resultCode==Activity.RESULT_CANCELED) {
			if (intent != null) {
				// A sub-activity closed with plain Back returns no intent, so no message appears.
				if (intent.getExtras().containsKey("cancelMessage")) {
					String wMsg;
					wMsg = intent.getExtras().getString("cancelMessage");
					if (wMsg!=null) MessageBox("Scan fehlgeschlagen", wMsg);
				}
			}
		}
	}


	/**
	 * Both overloads share one builder; the dialogs do not block and callers continue at once.
	 */
	public void MessageBox(String Msg){
		showMessageBox(null, Msg);
	}
	/**
	 * Returns the dialog so a caller can attach a dismiss listener, as onCreate does before
	 * finishing.
	 */
	public AlertDialog MessageBox(String Title, String Msg){
		return showMessageBox(Title, Msg);
	}
	private AlertDialog showMessageBox(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Dismissing the progress dialog here keeps a login still running at destroy time from
		// leaving a leaked window.
		if (PD!=null) PD.dismiss();
		super.onDestroy();
	}

	/**
	 * Reads the first line of the push registration file and posts it with the user name and
	 * customer values: the user's when UserSettings.UserName is set, otherwise "LEER" with the
	 * main customer. Failures such as a missing file are logged, and the returned status is only
	 * logged.
	 */
	public void PushregExec(){
		new AsyncTask<Void,Void,String>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected String doInBackground(Void... arg0) {
				String st = "";
				try {
					File tmpFile = new File(getFilesDir() + "/SchwedenApp/" + mGlobal.PushRegFile);
					BufferedReader pReader = new BufferedReader(new FileReader(tmpFile));
					String PushID =pReader.readLine();
					pReader.close();
					Log.d("VendorPush:","token:"+PushID);
					String PAdr = "LEER";
					String PKunde = mGlobal.MainSettings.PushKunde;
					if (!mGlobal.UserSettings.UserName.equals("")){
						PAdr = mGlobal.UserSettings.UserName;
						PKunde = mGlobal.UserSettings.PushKunde;
					}
					String PostStr="action=register&user="+android.net.Uri.encode(PAdr)+"&os=AN&regid="+PushID+"&cust="+PKunde+"&mcust="+mGlobal.MainSettings.PushKunde;
					st = mGlobal.INSimpleWebPOSTRequest("https://push20.vendor.example/push/PushTest.php", PostStr, 3000);
					Log.d("VendorPush:","regstatus:"+st);
				} catch (Exception ex) {
					Log.d("Err",ex.toString());
				}
				return st;
			}
		}.execute();
	}

}
