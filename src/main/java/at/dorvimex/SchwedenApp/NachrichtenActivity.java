/*
 * Shows a scrolling list of push messages that are kept in a local text file. onCreate loads the
 * options and settings, reads the file into MessageList, and builds the screen through
 * PaintScreen. getMessages posts the stored registration id to a push server on a background
 * thread and appends any non-empty reply to the message file. While the activity is visible, it
 * then marks the messages read, cancels notification 1 and rebuilds the screen through DoRePaint.
 * A local "MessageSync" broadcast starts the same fetch, and messagechecker can repeat it every
 * five seconds until the back key sets iscanceld.
 */
package at.dorvimex.SchwedenApp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.dorvimex.SchwedenApp.globals.GlobalMethods;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NachrichtenActivity extends Activity implements View.OnClickListener {


    private RelativeLayout mContainerLayout;
    private RelativeLayout mDynamicLayout;
    private ImageView mHeaderImage;
    private ImageView mFooterImage;
    private ScrollView mScrollView;
    private GlobalMethods mGlobal;
    public  int AktTop;
    public int AktCol;
    public boolean IsUser;
    /**
     * Holds up to MaxMessages lines of the message file, oldest at index 0, with "" marking an
     * unused slot; PaintScreen walks it from the top index down, so the newest lines are shown
     * first.
     */
    public String[] MessageList;
    public final int MaxMessages=100;
    /**
     * Screen size in pixels, taken from the display metrics in onCreate.
     */
    public int CW,CH;
    /**
     * CW / 100 is an integer division done before the widening to float, so a width of 1080 gives
     * 10.0, not 10.8.
     */
    public float ATOM;

    /**
     * When process is true, fetches at once. Then, unless iscanceld is set, it starts a task that
     * sleeps on a worker thread, fetches again on the UI thread and calls this method with false.
     * This repeats about every five seconds until the back key sets iscanceld.
     */
    public void messagechecker(boolean process) {

        if (process) {
            getMessages();
        }

        if (!iscanceld) {
            Logger.getLogger("BGTaskLaunch").log(Level.SEVERE,"!iscanceld");

            AsyncTask<Void, Void, String> BgLoopTask = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... voids) {
                    Logger.getLogger("BGTask").log(Level.SEVERE,"preWhile");


                    // The sleep runs inside doInBackground, so the five-second wait never blocks
                    // the UI thread.
                    SystemClock.sleep(5000);
                    Logger.getLogger("BGTask").log(Level.SEVERE,"Executed");


                    return "1";
                }

                @Override
                protected void onPostExecute(final String loopAlive) {
                    Logger.getLogger("BGTask").log(Level.SEVERE,"PostExec");

                    // onPostExecute runs on the UI thread. Passing false on the next round avoids
                    // a second fetch, since getMessages has just been called.
                    getMessages();
                    messagechecker(false);

                }

            };
            BgLoopTask.execute();
        }
    }







    /**
     * Registered for the local "MessageSync" action at the end of onCreate and removed in
     * onDestroy; each broadcast starts one background fetch.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            getMessages();

        }
    };

    /**
     * Set only by the back key; messagechecker reads it before scheduling the next polling round,
     * so an already sleeping round still finishes its fetch.
     */
    public boolean iscanceld = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                iscanceld = true;
                try {
                    Intent intent = new Intent(NachrichtenActivity.this, MainActivity.class);
                    startActivityForResult(intent, 0);
                } catch (Exception ex) {
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    protected void onStart() {
        super.onStart();
        // isActive is true only between onStart and onStop. It is static, so every instance shares
        // it, and getMessages reads it to decide whether to repaint.
        isActive = true;
    }

    protected void onStop() {
        super.onStop();
        isActive = false;
    }
    static boolean isActive = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nachrichten);

        // Every slot gets "" rather than null, so the equals checks in PaintScreen can run on
        // slots the file never fills.
        MessageList=new String[MaxMessages];
        for (int ixmsg = 0; ixmsg < MaxMessages; ixmsg++) {
            MessageList[ixmsg]="";

        }


        DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
        CW = mDisplayMetrics.widthPixels;
        CH = mDisplayMetrics.heightPixels;
        ATOM = CW / 100;


        mContainerLayout = findViewById(R.id.rlContent);
        mHeaderImage = findViewById(R.id.ivHeader);
        mFooterImage = findViewById(R.id.ivFooter);
        mScrollView = findViewById(R.id.scrvContent);

        mGlobal = (GlobalMethods) getApplicationContext();
        // Messages, the registration file and user images all live under this folder; mkdir
        // creates only its last level, which is enough because getFilesDir already exists.
        mGlobal.AppDataFolder = getFilesDir() + "/SchwedenApp/";
        File AppFolder = new File(mGlobal.AppDataFolder);
        if (!AppFolder.exists()) {

            AppFolder.mkdir();
        }
        mGlobal.ProgramFolder = "file:///android_asset/";

        // Options are cleared before reading, so values from an earlier read do not survive.
        mGlobal.Options.ClearOptions();
        mGlobal.Options.ReadOptions();


        // Without main settings the activity finishes; the rest of the setup runs only when they
        // load.
        if (!mGlobal.MainSettings.ReadSettings(false)) {
            finish();
        } else {
            IsUser = false;
            // When user settings load, AktBranch is forced into 0..AnzBranches-1: with 3 branches,
            // a stored 5 or -1 both become 0. IsUser then makes PaintScreen use the user settings
            // and the images in the data folder.
            if (mGlobal.UserSettings.ReadSettings(true)) {


                if (mGlobal.UserSettings.AktBranch < 0) {
                    mGlobal.UserSettings.AktBranch = 0;
                }
                if (mGlobal.UserSettings.AktBranch >= mGlobal.UserSettings.AnzBranches) {
                    mGlobal.UserSettings.AktBranch = 0;

                }
                IsUser = true;

            }

            // If reading throws, every slot is reset to "", so the screen shows no messages rather
            // than a mix of old and new ones.
            try {
                ReadMessages();
                Logger.getLogger("ReadMSG").log(Level.SEVERE, "Kein Crash");
            } catch (Exception ex) {
                Logger.getLogger("ReadMSG").log(Level.SEVERE, ex.getLocalizedMessage());
                Logger.getLogger("ReadMSG").log(Level.SEVERE, ex.getMessage());
                for(int ix=0;ix<MaxMessages;ix++){
                    MessageList[ix]="";
                }
            }



            // The title always comes from the main settings' current branch, even when IsUser is
            // true.
            setTitle(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].AppTitle);

            // PaintScreen returns null when it fails, and in that case nothing is added to the
            // container.
            mDynamicLayout = PaintScreen(IsUser, mHeaderImage, mFooterImage, mScrollView, this, this, true);
            if (mDynamicLayout != null) {
                mContainerLayout.addView(mDynamicLayout);
            }
            mScrollView.setFocusableInTouchMode(true);
            mScrollView.requestFocus();


        }


        // On each layout pass this stretches the background image to the larger of the scroll view
        // height and the value StL gives for the image's tag, then rescales its bitmap.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Any exception is ignored, including the case where no view with ID_IVPicVar
                // exists because PicVar was off.
                try {
                    int newMyMaxHeight = 0;
                    // ID_IVPicVar is the id of the variable background image created in PaintScreen
                    ImageView ivTemp = findViewById(mGlobal.ID_IVPicVar);
                    if ((mScrollView.getHeight() > mGlobal.StL(ivTemp.getTag().toString()))) {
                        newMyMaxHeight = mScrollView.getHeight();
                    } else {
                        newMyMaxHeight = mGlobal.StL(ivTemp.getTag().toString());
                    }

                    // Resizing only when the height differs matters because setting layout params
                    // starts a new layout pass; once the heights match, the listener stops
                    // changing the view.
                    if (ivTemp.getHeight() != newMyMaxHeight) {

                        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(mGlobal.CW, newMyMaxHeight);
                        layoutParams3.setMargins(0, 0, 0, 0);
                        ivTemp.setLayoutParams(layoutParams3);

                        // setImageMatrix only affects drawing when the scale type is MATRIX.
                        ivTemp.setScaleType(ImageView.ScaleType.MATRIX);   //required
                        Matrix matrix = ivTemp.getImageMatrix();
                        // These sizes are the ones from the latest layout, measured before the new
                        // layout params take effect.
                        int imageWidth = ivTemp.getWidth() - ivTemp.getPaddingLeft() - ivTemp.getPaddingRight();
                        int imageHeight = ivTemp.getHeight() - ivTemp.getPaddingTop() - ivTemp.getPaddingBottom();
                        int srcWidth = ivTemp.getDrawable().getIntrinsicWidth();
                        int srcHeight = ivTemp.getDrawable().getIntrinsicHeight();
                        float scale;
                        // Picks the larger scale factor so the bitmap covers the whole view,
                        // cross-multiplying instead of dividing. A 400x300 bitmap in a 1080x1920
                        // view gives 400*1920 > 300*1080, so scale = 1920/300 = 6.4 and the width
                        // becomes 2560, which covers 1080.
                        if (srcWidth * imageHeight > srcHeight * imageWidth)
                            scale = (float) imageHeight / srcHeight;
                        else
                            scale = (float) imageWidth / srcWidth;
                        matrix.setScale(scale, scale);
                        ivTemp.setImageMatrix(matrix);

                    }


                } catch (Exception ex) {

                }
            }
        });

        try {
            Logger.getLogger("BGTaskLaunch").log(Level.SEVERE,"preLaunched");

            // Fetches once at start and reports the stored messages as read; a failure in either
            // step is only logged.
            getMessages();
            Logger.getLogger("BGTaskLaunch").log(Level.SEVERE,"postLaunched");
            SetMessagesRead();
        } catch (Exception ex2) {
            Logger.getLogger("BGTaskLaunch").log(Level.SEVERE,"Exception");

        }
        // Must stay paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("MessageSync"));
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown so that no broadcast reaches a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Appends myString followed by "\n\r" to myFile, creating the file first if needed. Returns
     * true on success and false after an IOException or NullPointerException. Because
     * BufferedReader treats the lone "\r" as its own line end, each call adds an empty line after
     * the text, and PaintScreen skips those empty slots.
     */
    protected boolean StringToFile(String myFile, String myString) {
        try {

            File myMessageFile = new File(myFile);
            if (!myMessageFile.exists()) {
                myMessageFile.createNewFile();
            }
            // Append mode keeps the messages already stored; the file only grows.
            FileWriter fw = new FileWriter(myFile, true); //the true will append the new data
            fw.append(myString + "\n\r");
            fw.flush();
            fw.close();
            return true;
        } catch (IOException ex) {
            Log.e("RegTask", Log.getStackTraceString(ex));
        } catch (NullPointerException e) {
            Log.e("RegTask", Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Reads the first line of the registration file and, if it is not empty, posts
     * action=setMessagesRead with that id on a background thread. The request result is ignored.
     */
    public void SetMessagesRead() {
        String myReg = "";
        String myRegFile = getFilesDir() + "/SchwedenApp/" + mGlobal.PushRegFile;
        File REGSTR = new File(myRegFile);


        try {
            InputStream instream = new BufferedInputStream(new FileInputStream(REGSTR));
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);

            myReg = buffreader.readLine();
            // readLine gives null for an empty file; mapping it to "" makes the check below skip
            // the request. A missing file throws, is logged, and also leaves "".
            if (myReg == null) {
                myReg = "";
            };
            buffreader.close();
            instream.close();


        } catch (Exception ex) {

            Logger.getLogger("MSGSetread").log(Level.SEVERE, "Read Exception");
        }


        if (!myReg.equals("")) {
            final String RegID = myReg;
             AsyncTask<Void, Void, Integer> RegTask = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected void onPreExecute() {

                }

                @Override
                protected Integer doInBackground(Void... voids) {


                    String myURL = "https://push20.vendor.example/push/PushTest.php";


                    String myData = "action=setMessagesRead&regid=" + RegID;


                    // Passed 3000 as its third argument, where getMessages passes 1000.
                    mGlobal.INSimpleWebPOSTRequest(myURL, myData, 3000);


                    return 0;
                }


                @Override
                protected void onPostExecute(final Integer error) {

                }

            };

            RegTask.execute();

        }
    }

    /**
     * Builds 0 to 11 characters, since nextInt(12) can return 0, so the result may be empty.
     */
    public static String random() {
        Random r = new Random();
        StringBuilder sb = new StringBuilder();
        int cnt = r.nextInt(12);
        for (int i = 0; i < cnt; i++) {
            // characters from ASCII 32 to 127
            int rndNo = r.nextInt(96) + 32;
            char c = (char) rndNo;
            sb.append(c);
        }
        return sb.toString();
    }


    /**
     * Reads the registration id in doInBackground, posts action=getMessage with it and a random
     * suffix, and hands the reply to onPostExecute on the UI thread.
     */
    public void getMessages() {
        AsyncTask<Void, Void, String> RegTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(Void... voids) {
                String myReg = "";
                String myRegFile = mGlobal.AppDataFolder+mGlobal.PushRegFile;
                File REGSTR = new File(myRegFile);

                // With no registration file, myReg stays "" and the request is still sent.
                if (REGSTR.exists()) {
                    try {
                        FileReader READFile = new FileReader(REGSTR);
                        BufferedReader READBuff = new BufferedReader(READFile);
                        myReg = READBuff.readLine();
                        READBuff.close();
                    } catch (IOException mye) {
                        myReg = "";
                    }

                }


                String myURL = "https://push20.vendor.example/push/PushTest.php";


                // The random() suffix makes the request body differ from call to call.
                String myData = "action=getMessage&regid=" + myReg          + "&random="+random();


                String strResult = mGlobal.INSimpleWebPOSTRequest(myURL, myData, 1000);


                return strResult;
            }


            @Override
            protected void onPostExecute(final String returnstring) {

                String myNEWMessages = "";


                try {
                    // The reply is URL-decoded as UTF-8; if that encoding is unsupported, the
                    // reply is treated as empty.
                    myNEWMessages = URLDecoder.decode(returnstring, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    myNEWMessages = "";
                    e.printStackTrace();
                }
                // Every "</body>" becomes a space, so a reply made only of that tag turns into " "
                // and fails the check below.
                myNEWMessages = myNEWMessages.replace("</body>", " ");
                if ((!myNEWMessages.equals("</body>")) && (!myNEWMessages.equals("")) && !(myNEWMessages.equals(" "))) {
                    // The message is saved even when the activity is not visible, so it appears
                    // the next time the file is read.
                    StringToFile(mGlobal.AppDataFolder + mGlobal.messagefile, myNEWMessages);
                    // Only a visible activity marks messages read, cancels notification id 1 and
                    // rebuilds the screen.
                    if(isActive) {
                        SetMessagesRead();
                        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(1);
                        DoRePaint(true);
                    }
                }
            }

        };

        RegTask.execute();
    }

    /**
     * Re-reads the message file into MessageList, rebuilds the layout with PaintScreen and swaps
     * it into the container. Any exception is only written through DoLog, and the old view stays
     * in place.
     */
    public void DoRePaint(boolean bgcall) {
        try {


            try {
                ReadMessages();
                Logger.getLogger("ReadMSG").log(Level.SEVERE, "Kein Crash");
            } catch (Exception ex) {
                Logger.getLogger("ReadMSG").log(Level.SEVERE, ex.getLocalizedMessage());
                Logger.getLogger("ReadMSG").log(Level.SEVERE, ex.getMessage());
                for(int ix=0;ix<MaxMessages;ix++){
                    MessageList[ix]="";
                }
            }


            if (IsUser) {
                setTitle(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].AppTitle);

                mDynamicLayout = PaintScreen(IsUser, mHeaderImage, mFooterImage, mScrollView, this, this, true);
                if (mDynamicLayout != null) {
                    // Removing the old children first stops repeated repaints from stacking
                    // layouts on top of each other.
                    mContainerLayout.removeAllViews();
                    mContainerLayout.addView(mDynamicLayout);
                    mContainerLayout.invalidate();
                } else {
                    mGlobal.DoLog("DoRePaint.PaintScreen==null");
                }
            } else {
                setTitle(mGlobal.MainSettings.Branch[mGlobal.MainSettings.AktBranch].AppTitle);

                mDynamicLayout = PaintScreen(IsUser, mHeaderImage, mFooterImage, mScrollView, this, this, true);
                if (mDynamicLayout != null) {
                    mContainerLayout.removeAllViews();
                    mContainerLayout.addView(mDynamicLayout);
                    mContainerLayout.invalidate();
                } else {
                    mGlobal.DoLog("DoRePaint.PaintScreen==null");
                }
            }
        } catch (Exception ex) {
            mGlobal.DoLog("DoRePaint exception: " + ex.getLocalizedMessage() + " / " + ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nachrichten, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without doing anything else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Reads the message file line by line into MessageList from slot 0 up, trimming each line.
     * Returns true only if the whole file was read; on any exception, such as a missing file, it
     * logs and returns false, leaving slots already filled as they are.
     */
    public boolean ReadMessages() {
        String AppDataFolderLocalFile = mGlobal.AppDataFolder + mGlobal.messagefile;
        File MSGfile = new File(AppDataFolderLocalFile);
        InputStream instream = null;
        InputStreamReader inputreader = null;
        BufferedReader buffreader = null;
        String line = null;


        boolean ok = false;
        Logger.getLogger("Read").log(Level.SEVERE, AppDataFolderLocalFile);
        Logger.getLogger("Read").log(Level.SEVERE, "Exists");

        try {
            instream = new BufferedInputStream(new FileInputStream(MSGfile));
            inputreader = new InputStreamReader(instream);
            buffreader = new BufferedReader(inputreader);
            line = buffreader.readLine();



            int loopcnt = 0;
            while (line != null) {

                line = line.trim();
                line = line.replace("\n","").replace("\r","");
                Logger.getLogger("ReadStr").log(Level.SEVERE, line);
                if (loopcnt >= MaxMessages) {
                    // Liste voll: die älteste Zeile fällt heraus, die neuesten bleiben
                    System.arraycopy(MessageList, 1, MessageList, 0, MaxMessages - 1);
                    loopcnt = MaxMessages - 1;
                }

                    MessageList[loopcnt] = line;

                line = buffreader.readLine();
                loopcnt++;
            }

            // The streams are closed only on the success path; after an exception they are left to
            // the catch.
            buffreader.close();
            instream.close();


            ok = true;
        }
        // Catch input stream exceptions
        catch (Exception exception) {
            Logger.getLogger("Read").log(Level.SEVERE, "Read Exception");

        }
        return ok;
    }

    // Does the file exist?
    private boolean fileExists(File filePath, boolean fromLocal) {
        // When fromLocal is true, checks the path on disk. Otherwise it looks for the bare file
        // name among the top-level asset names, ignoring the rest of the path. An IOException from
        // listing the assets is logged and gives false.
        try {

            if (fromLocal) {
                if (filePath.exists()) {
                    return true;
                }
            } else {
                String filename = filePath.getName();
                AssetManager myAssetManager = getResources().getAssets();
                String assets[] = myAssetManager.list("");
                if (assets != null && assets.length > 0) {

                    for (String asset : assets) {
                        if (filename.equals(asset)) {
                            return true;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            Log.e("GlobalMethods", Log.getStackTraceString(ex));
        }
        return false;
    }

    /**
     * Builds a new RelativeLayout holding a "Nachrichten" label, one label for each non-blank
     * message with the newest first, and an optional background image. It also sets the header and
     * footer images and their heights. MaxCursor starts at mGlobal.CH and loses the scaled header
     * and footer heights. Any exception is logged through DoLog and gives null.
     */
    public RelativeLayout PaintScreen(boolean IsUser, ImageView ivHeader, ImageView ivFooter, ScrollView scrollView, Context myContext, View.OnClickListener Mylis, boolean doload) {
        try {
            int VarFactor = 2;
            int myFixHeight = 0;
            int myBotHeight = 0;
            RelativeLayout rlZen = new RelativeLayout(myContext);
            int MaxCursor = mGlobal.CH;
            GlobalMethods.TSettings mSettings = null;
            // IsUser picks which settings object draws the elements and whether the header and
            // background images come from the data folder or from the assets.
            if (IsUser) {
                mSettings = mGlobal.UserSettings;
            } else {
                mSettings = mGlobal.MainSettings;
            }
            // AktTop is reset before the elements are painted; the value the paint calls leave in
            // it is read again at the background image.
            mSettings.AktTop = 0;
            String myPicFix = "AppFix.jpg";
            String myPicBot = "AppBot.jpg";
            String myPicVar = "AppVar.jpg";

            //Fix
            if (mSettings.PicFix) {
                // The old bitmap reference is dropped first. The header is then decoded at full
                // size, from AppFix.jpg in the data folder for users or from the assets otherwise.
                // A failed decode is silently ignored.
                if (doload) {
                    if (mGlobal.MyBmpFix != null) {
                        try {
                            ivHeader.setImageBitmap(null);
                            mGlobal.MyBmpFix = null;
                        } catch (Exception ex2) {
                        }
                    }


                    BitmapFactory.Options o = null;
                    try {

                        if (IsUser) {
                            File myPreFixPic = new File(mGlobal.AppDataFolder + myPicFix);


                            if (myPreFixPic.exists()) {
                                o = new BitmapFactory.Options();
                                o.inSampleSize = 1;

                                mGlobal.MyBmpFix = BitmapFactory.decodeFile(myPreFixPic.getAbsolutePath(), o);
                            }
                        } else {
                            AssetManager manager = getAssets();
                            InputStream isFix = manager.open(myPicFix);
                            o = new BitmapFactory.Options();
                            o.inSampleSize = 1;

                            mGlobal.MyBmpFix = BitmapFactory.decodeStream(isFix, null, o);
                            isFix.close();
                        }


                    } catch (Exception ex2) {

                    }
                }

                myFixHeight = mGlobal.MyBmpFix.getHeight();
                int myFixWidth = mGlobal.MyBmpFix.getWidth();
                ivHeader.setImageBitmap(mGlobal.MyBmpFix);
                ViewGroup.LayoutParams oldSetts = ivHeader.getLayoutParams();
                // The height keeps the bitmap's aspect ratio at width mGlobal.CW: with mGlobal.CW
                // of 1080, an 800x200 bitmap gives 1080*200/800 = 270.
                oldSetts.height = Math.round(mGlobal.CW * (float) myFixHeight / myFixWidth);

                int myBMPDinHeight = Math.round((float) myFixHeight * mGlobal.CW / myFixWidth);

                // Removes the same scaled header height from the space left for the background
                // image.
                MaxCursor = MaxCursor - myBMPDinHeight;


                ivHeader.setLayoutParams(oldSetts);

            } else {
                ivHeader.setImageDrawable(null);
            }

            //Fuss
            if (mSettings.PicBot) {
                // The footer always comes from AppBot.jpg in the assets, whichever settings are
                // used, and gets the same aspect-ratio sizing as the header.
                Drawable myBot = null;
                int myBotWidth = 0;
                try {
                    InputStream isBot = getAssets().open(myPicBot);
                    myBot = Drawable.createFromStream(isBot, null);
                    isBot.close();
                    myBotWidth = myBot.getIntrinsicWidth();

                    myBotHeight = myBot.getIntrinsicHeight();
                    ivFooter.setImageDrawable(myBot);
                } catch (Exception ex3) {
                }

                ViewGroup.LayoutParams oldSetts = ivFooter.getLayoutParams();
                oldSetts.height = Math.round(mGlobal.CW * (float) myBotHeight / myBotWidth);

                int myBMPDinHeight = Math.round((float) myBotHeight * mGlobal.CW / myBotWidth);

                MaxCursor = MaxCursor - myBMPDinHeight;


                ivFooter.setLayoutParams(oldSetts);

            } else {
                ivFooter.setImageDrawable(null);
            }

            //Elements
            mSettings.PaintSeparator();
            mSettings.PaintStdLabel(myContext, rlZen, "Nachrichten", true, mSettings.StdLabelColor);
            mSettings.PaintSeparator();

            // Starts at the top index so that the newest lines appear first; "" slots and leftover
            // "</body>" lines are skipped.
            int loopcnt = (MaxMessages-1);
            try {
                while ((loopcnt >= 0)) {
                    if ((!MessageList[loopcnt].equals("")) && (!MessageList[loopcnt].equals("</body>"))) {
                        mSettings.PaintStdMessageLabel(myContext, rlZen, MessageList[loopcnt], false, mSettings.StdLabelColor);
                    }
                    loopcnt=loopcnt-1;
                }
            } catch (Exception ex) {
                Logger.getLogger("MSGPaintScreen").log(Level.SEVERE, "Loop Crash" + ex.getMessage()+ " " +ex.getLocalizedMessage());
            }

            if (mSettings.PicVar) {
                // AppVar.jpg is decoded with inSampleSize 2, which halves each side: a 2000x3000
                // file becomes a 1000x1500 bitmap, a quarter of the pixels.
                if (doload) {
                    if (mGlobal.MyBmpVar != null) {
                        try {
                            mGlobal.MyBmpVar = null;
                        } catch (Exception ex2) {
                        }
                    }


                    BitmapFactory.Options o = null;
                    try {

                        if (IsUser) {
                            File myPreVarPic = new File(mGlobal.AppDataFolder + myPicVar);


                            if (myPreVarPic.exists()) {
                                o = new BitmapFactory.Options();
                                o.inSampleSize = VarFactor;

                                mGlobal.MyBmpVar = BitmapFactory.decodeFile(myPreVarPic.getAbsolutePath(), o);
                            }
                        } else {
                            AssetManager manager = getAssets();
                            InputStream isVar = manager.open(myPicVar);
                            o = new BitmapFactory.Options();
                            o.inSampleSize = VarFactor;

                            mGlobal.MyBmpVar = BitmapFactory.decodeStream(isVar, null, o);
                            isVar.close();
                        }


                    } catch (Exception ex2) {

                    }
                }

                final ImageView newImage = new ImageView(myContext);
                // This id is how the layout listener in onCreate finds the image again.
                newImage.setId(mGlobal.ID_IVPicVar);


                newImage.setImageBitmap(mGlobal.MyBmpVar);

                // The tag stores AktTop as it was before the update below, boxed as an Integer;
                // the layout listener later compares it with the scroll view height.
                newImage.setTag(mSettings.AktTop);

                // The height becomes MaxCursor when that is larger, otherwise AktTop + 1: with
                // MaxCursor 1500, an AktTop of 900 gives 1500, while an AktTop of 2000 gives 2001.
                if ((MaxCursor > mSettings.AktTop)) {
                    mSettings.AktTop = MaxCursor;
                } else {
                    mSettings.AktTop = mSettings.AktTop + 1;
                }


                RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(mGlobal.CW, mSettings.AktTop);
                layoutParams3.setMargins(0, 0, 0, 0);
                newImage.setLayoutParams(layoutParams3);

                newImage.setScaleType(ImageView.ScaleType.MATRIX);   //required
                Matrix matrix = newImage.getImageMatrix();
                int imageWidth = newImage.getWidth() - newImage.getPaddingLeft() - newImage.getPaddingRight();
                int imageHeight = newImage.getHeight() - newImage.getPaddingTop() - newImage.getPaddingBottom();
                int srcWidth = newImage.getDrawable().getIntrinsicWidth();
                int srcHeight = newImage.getDrawable().getIntrinsicHeight();
                float scale;
                // Uses the same cover rule as the layout listener in onCreate, taking the larger
                // factor of view height to bitmap height and view width to bitmap width.
                if (srcWidth * imageHeight > srcHeight * imageWidth)
                    scale = (float) imageHeight / srcHeight;
                else
                    scale = (float) imageWidth / srcWidth;
                matrix.setScale(scale, scale);
                newImage.setImageMatrix(matrix);


                // Index 0 puts the image first among the children, so it is drawn beneath the
                // labels.
                rlZen.addView(newImage, 0);
            }

            return rlZen;
        } catch (Exception ex) {
            mGlobal.DoLog("PaintScreen Exception: " + ex.getLocalizedMessage());
            // Callers check for null and keep their current view when it is returned.
            return null;
        }
    }

}
