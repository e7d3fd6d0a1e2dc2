/*
 * Serves as the app's Application object: on start it measures the screen, preloads the menu icons
 * and creates two settings objects, one for the bundled main configuration and one for the
 * per-user configuration. DoLogin drives TryLogin, which posts credentials over HTTPS, stores the
 * returned settings text, parses it through TSettings.ReadSettings and downloads the pictures it
 * names. TSettings then builds menus. PaintScreen resets a shared layout cursor (AktTop, AktCol,
 * IconHeight), and each Paint helper advances that cursor as it adds views from top to bottom.
 * TOptions keeps one browser flag, and getMessages appends fetched push text to a local file.
 */
package at.dorvimex.SchwedenApp.globals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.dorvimex.SchwedenApp.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Globale Application-Klasse mit Einstellungen und Hilfsfunktionen.
 */
public class GlobalMethods extends Application {

    /**
     * Layout unit of one hundredth of the screen width. onCreate divides as int before storing the
     * result, so a 1080 px wide screen gives 10.0 and a 720 px screen gives 7.0. Nearly every
     * margin, height and text size below is a multiple of it.
     */
    public float ATOM;
    /**
     * Prefix for every file the app writes. It is joined to file names by plain string
     * concatenation, so it must end with a path separator. onCreate does not assign it, so it has
     * to be set before any file method runs.
     */
    public String AppDataFolder;
    /**
     * Screen height in pixels, taken once at start. PaintScreen starts from it to work out how
     * much room is left for the background picture.
     */
    public int CH;
    /**
     * Screen width in pixels. It gives the width of nearly every view, and a width of 600 px or
     * less makes icon decoding use half resolution.
     */
    public int CW;
    /**
     * Configuration parsed from the bundled AppSettings.txt asset. TryLogin also adds the extra
     * servers that a server reports, and DoLogin then tries those servers in order.
     */
    public TSettings MainSettings;
    public TOptions Options;
    /**
     * Prefix of the main settings path. fileExists only compares the bare file name for assets, so
     * this folder part does not change the lookup.
     */
    public String ProgramFolder;
    /**
     * Configuration received at login and read back from UserSettings.txt in the data folder.
     */
    public TSettings UserSettings;

    /**
     * Highest button index per branch. Arrays are sized one larger, so each branch holds slots 0
     * to 20, which is 21 buttons.
     */
    public final int MaxSettingsButtons = 20;
    /**
     * Highest server index. ServerList therefore has 21 entries, and an empty string marks a free
     * one.
     */
    public final int MaxSettingsServerList = 20;
    /**
     * Highest branch index. Branch arrays have 21 slots, and ReadSettings caps the branch count at
     * this value.
     */
    public final int MaxSettingsBranches = 20;
    /**
     * Highest icon code a Btn= line may set. Larger codes are turned into 0, and the separator
     * codes 98 and 99 are set only by their own keywords.
     */
    public final int MaxIcon = 18;

    /**
     * File in AppDataFolder that TryLogin writes and ReadSettings(true) parses. DeleteUserFiles
     * removes it after a failed login.
     */
    public final String UserSettingsFile = "UserSettings.txt";
    /**
     * Asset name of the main configuration. ReadSettings(false) opens it from the root of the
     * assets.
     */
    public final String MainSettingsFile = "AppSettings.txt";
    /**
     * One-line file holding 0 or 1 for TOptions.ExternalBrowser.
     */
    public final String OptionsFile = "Options.txt";
    /**
     * These two files store the index of the last chosen branch, one file per settings object, so
     * the main menu and the user menu each remember their own choice.
     */
    public final String BranchChosenMainFile = "BranchChosenMain.txt";
    public final String BranchChosenUserFile = "BranchChosenUser.txt";
    /**
     * Its first line holds the push registration id that getMessages sends with each request.
     */
    public final String PushRegFile = "PushReg.txt";
    /**
     * Asset folder prefix used for all standard icons.
     */
    public final String MainIcons60 = "Icons/";
    /**
     * Local file that getMessages appends received message text to.
     */
    public final String messagefile = "messages.txt";
    /**
     * Holds the same file name as PushRegFile.
     */
    public final String pushregfile = "PushReg.txt";

    /**
     * View ids for the fixed menu entries. They lie far above the button indexes 0 to 20, which
     * PaintButton also uses as view ids, so PaintButton can tell both kinds apart by value alone.
     */
    public final int ID_Logout = 10001;
    public final int ID_End = 10002;
    public final int ID_ChooseBranch = 10003;
    public final int ID_Login = 10004;
    public final int ID_LoginQR = 10005;
    public final int ID_Settings = 10006;
    /**
     * Ids for the login edit fields and the background picture view, so screens can look these
     * views up with findViewById.
     */
    public final int ID_ETUserName = 10011;
    public final int ID_ETPassword = 10012;
    public final int ID_IVPicVar = 10013;

    /**
     * Background picture behind the menu. PaintScreen decodes it on demand and recycles the old
     * one before each reload.
     */
    public Bitmap MyBmpVar = null;
    /**
     * Header picture from AppFix.jpg. It has the same reload and recycle handling in PaintScreen
     * as MyBmpVar.
     */
    public Bitmap MyBmpFix = null;
    /**
     * Standard icons decoded once in onCreate, which PaintStdButton picks by file name. Each one
     * stays null if its asset failed to load.
     */
    public Bitmap MyBmpLogin = null;
    public Bitmap MyBmpLogout = null;
    public Bitmap MyBmpMail = null;
    public Bitmap MyBmpMaps = null;
    public Bitmap MyBmpPhone = null;
    public Bitmap MyBmpQR = null;
    public Bitmap MyBmpQuit = null;
    public Bitmap MyBmpOptions = null;
    public Bitmap MyBmpSMS = null;
    public Bitmap MyBmpStandort = null;
    public Bitmap MyBmpTrainer = null;
    public Bitmap MyBmpVerwaltung = null;
    public Bitmap MyBmpWeb = null;
    public Bitmap MyBmpFB = null;
    public Bitmap MyBmpAnhaenger = null;
    public Bitmap MyBmpFBuch = null;
    public Bitmap MyBmpNachricht = null;
    public Bitmap MyBmpQRID = null;


    /**
     * Opens the Icons folder plus the given name from the assets and decodes it. On screens up to
     * 600 px wide each side is halved (inSampleSize 2), so a 120x120 icon becomes 60x60. Any
     * failure is written to the debug log and returns null, and setImageBitmap then gets null.
     */
    public Bitmap PreLoadIconFromAssets(String aFN) {
        // Funktion zum laden von Icons

        try {
            InputStream inputstream = getAssets().open(MainIcons60 + aFN);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            if (CW<=600)
                opt.inSampleSize = 2;

            Bitmap res = BitmapFactory.decodeStream(inputstream, null, opt);
            inputstream.close();

            return res;
        }
        catch (Exception e) {
            DoLog("Preload exception 7, FileName:" + aFN);
            return null;
        }
    }


    // Kleine helferfunktionen für die ganze Verbindung //////////////////////////////////////////////////////////////


    public int StL(String aString) {
        // String To Long, wenn der String keine Zahl beinhaltet wird 0 zurückgegeben
        try {
            // parseInt accepts only a whole int. Null, empty text, trailing characters such as
            // "12a" and values outside the int range all throw and come back as 0, so a caller
            // cannot tell a real 0 from bad input.
            return Integer.parseInt(aString);
        }
        catch (Exception e) {
            return 0;
        }
    } // StringToLong


    /**
     * Runs once when the process starts, before any activity. The screen size is captured here and
     * never refreshed, so all later layout math uses the size the device had at start.
     */
    @Override
    public void onCreate() {
        // Eigene Application-Klasse: Initialisierung

        super.onCreate();


        DisplayMetrics metrics = getResources().getDisplayMetrics();
        CW = metrics.widthPixels;
        CH = metrics.heightPixels;
        // Integer division happens before the float store: 1080 gives 10.0 and 1079 gives 10.0 as
        // well, because the remainder is dropped.
        ATOM = CW / 100;

        // The constructors only allocate branch and button slots and leave their strings null. The
        // equals("") checks in PaintButton and TryLogin therefore need ClearSettings or
        // ReadSettings to have run first.
        MainSettings = new TSettings();
        UserSettings = new TSettings();
        Options = new TOptions();

        // Each standard icon is decoded once here, so every repaint in PaintStdButton reuses the
        // same bitmaps without opening the assets again. The header and background pictures are
        // not loaded here.
        MyBmpLogin = PreLoadIconFromAssets("Login.png");
        MyBmpLogout = PreLoadIconFromAssets("Logout.png");
        MyBmpMail = PreLoadIconFromAssets("Mail.png");
        MyBmpMaps = PreLoadIconFromAssets("Maps.png");
        MyBmpPhone = PreLoadIconFromAssets("Phone.png");
        MyBmpQR = PreLoadIconFromAssets("QR.png");
        MyBmpQuit = PreLoadIconFromAssets("Quit.png");
        MyBmpOptions = PreLoadIconFromAssets("Options.png");
        MyBmpSMS = PreLoadIconFromAssets("SMS.png");
        MyBmpStandort = PreLoadIconFromAssets("Standort.png");
        MyBmpTrainer = PreLoadIconFromAssets("Trainer.png");
        MyBmpVerwaltung = PreLoadIconFromAssets("Verwaltung.png");
        MyBmpWeb = PreLoadIconFromAssets("Web.png");
        MyBmpFB = PreLoadIconFromAssets("FB.png");
        MyBmpAnhaenger = PreLoadIconFromAssets("Anhaenger.png");
        MyBmpFBuch = PreLoadIconFromAssets("FBuch.png");
        MyBmpNachricht = PreLoadIconFromAssets("Nachricht.png");
        MyBmpQRID = PreLoadIconFromAssets("QRID.png");
    }

    // Dateioptionen  /////////////////////////////////////////////////////////////////////////////


    public void DeleteUserFiles() {
        // Funktion zum Löschen aller benutzerbezogenen Dateien
        File lFile = new File(AppDataFolder + UserSettingsFile);
        // File.delete just returns false for a missing file, and the result is ignored, so calling
        // this with nothing stored has no effect. The main branch file, Options.txt and Log.txt
        // are kept.
        lFile.delete();
        lFile = new File(AppDataFolder + "AppFix.jpg");
        lFile.delete();
        lFile = new File(AppDataFolder + "AppVar.jpg");
        lFile.delete();
        lFile = new File(AppDataFolder + "AppBot.jpg");
        lFile.delete();
        lFile = new File(AppDataFolder + BranchChosenUserFile);
        lFile.delete();
    }


    /**
     * When OnDisk is true it checks the real path. Otherwise only the file name is compared with
     * the entries at the root of the assets, so any folder part is ignored and asset subfolders
     * are not searched. An IOException from listing the assets is logged and reported as false.
     */
    public boolean fileExists(File file, boolean OnDisk) {
        // Funktion zur Prüfung, ob die Datei existiert.
        // OnDisk gibt an, ob die Datei direkt in dem Ordner liegt oder ob es sich um einen Assets-Ordner handelt.

        try {
            if (OnDisk) {
                // Test direkt in einem Ordner
                if (file.exists())
                    return true;
            } else {
                // Test von Assets aus
                String fil = file.getName();
                String[] list = getResources().getAssets().list("");
                if (list != null && list.length > 0) {
                    for (String file2 : list) {
                        if (fil.equals(file2))
                            return true;
                    }
                }
            }
        } catch (IOException e) {
            Log.e("GlobalMethods", Log.getStackTraceString(e));
        }
        return false;

    } // fileExists


/// Check Login /////////////////////////////////////////////////////////////////////////////////


    private boolean GetPicture(String aServer, String aUserName, String aPW, String aFN) {
        // Funktion zum Nachladen einer Grafik über Datenbankschnittstelle

        try {
            // Zugangsdaten per POST, nicht im Link
            URL url = new URL(aServer + "/IFX.php");
            // setDoOutput makes the connection send a POST body. The body carries inst=2, the
            // encoded credentials and the file name, and the whole response body is taken as the
            // picture data.
            URLConnection conexion = url.openConnection();
            conexion.setDoOutput(true);
            OutputStream os = conexion.getOutputStream();
            os.write(("inst=2&auth_usr=" + Uri.encode(aUserName) + "&auth_pwd=" + Uri.encode(aPW) + "&fn=" + aFN + "&version=2").getBytes("UTF-8"));
            os.close();
            // The response is copied in 1 KB chunks into the data folder under the requested name,
            // replacing an older copy. try-with-resources closes both streams even when a read
            // fails.
            try (InputStream input = new BufferedInputStream(conexion.getInputStream(), 8192);
                 OutputStream output = new FileOutputStream(GlobalMethods.this.AppDataFolder + aFN)) {
                byte data[] = new byte[1024];
                int count;
                while ((count=input.read(data))!=-1)
                    output.write(data, 0, count);
                output.flush();
            }
            return true;
        } catch (Exception e) {
            // Nur die Art des Fehlers protokollieren
            Log.e("Error: ", "GetPicture " + aFN + ": " + e.getClass().getName());
            // Any failure, from building the URL to writing the file, returns false, and TryLogin
            // turns that into result 7. Only the exception class name is logged, so no credentials
            // reach the log.
            return false;
        }
    } // GetPicture


    /**
     * Appends one line per call to Log.txt in the data folder and creates the file on first use.
     * The stamp is year, month, day, an underscore, then hour, minute and second. Errors go to
     * logcat only, so logging never throws into the caller.
     */
    public void DoLog(String aText) {
        // Funktion zur Debug-Protokollierung

        try {
            File logFile = new File(AppDataFolder + "Log.txt");
            // The true flag opens the file in append mode, so the log grows across runs.
            FileOutputStream fout = new FileOutputStream(logFile, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fout);
            SimpleDateFormat iniDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String dtFormat = iniDateFormat.format(new Date());
            myOutWriter.append(dtFormat + ": " + aText + "\n");
            myOutWriter.close();
            fout.close();
        } catch (Exception e) {
            Log.e("GlobalMethods", Log.getStackTraceString(e));
        }
    } // DoLog


    /**
     * Writes the text as the whole new content of the file, because the stream is opened without
     * append. Returns true only when writing and closing both succeed. IO errors and a null file
     * name are logged and give false.
     */
    public boolean StringToFile(String aFileName, String aString) {
        // Eintrag in Datei machen
        try {
            File lFile = new File(aFileName);
            if (!lFile.exists()) {
                lFile.createNewFile();
            }
            FileOutputStream fout;
            fout = new FileOutputStream(lFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fout);
            myOutWriter.append(aString);
            myOutWriter.close();
            fout.close();
            return true;
        } catch (IOException e) {
            Log.e("GlobalMethods", Log.getStackTraceString(e));
        } catch (NullPointerException e) {
            Log.e("GlobalMethods", Log.getStackTraceString(e));
        }

        return false;
    } // StringToFile


    /**
     * Makes one login attempt against one server and returns one of the codes listed below. The
     * first response line is the status keyword, and the second line is skipped. Everything from
     * the third line on is either a list of further servers or the settings text. On OK the
     * settings are saved, parsed into UserSettings, and every picture and custom icon they name is
     * downloaded. The first failed download sets 7.
     */
    public int TryLogin(String aServer, String aUserName, String aPW) {
        // Anmeldung an einem Server versuchen
        // 0 = OK, 1 = keine Datei, 2 = Benutzer unbekannt, 3 = falsches Passwort,
        // 4 = Einstellungen nicht speicherbar, 5 = keine oder unbekannte Antwort,
        // 6 = Einstellungen nicht lesbar, 7 = Grafik nicht ladbar

        trustEveryone();

        // Turning each CR into LF and then collapsing doubled LF in one pass reduces CRLF endings
        // to a single LF. The index-based splitting below then works for both endings, for example
        // "OK\r\nx\r\nA" becomes "OK\nx\nA".
        String CR = Character.toString('\r');
        String LF = Character.toString('\n');
        // The read waits up to 3000 ms. A null reply stands for a network error or a status other
        // than 200.
        String response = INSimpleWebPOSTRequest(aServer + "/IFX.php", "inst=1&auth_usr=" + Uri.encode(aUserName) + "&auth_pwd=" + Uri.encode(aPW) + "&version=1", 3000);
        // res stays 7 unless the final QRID step passes. state starts at 5, so an unknown keyword,
        // or an OK reply without a third line, reports 5.
        int res = 7;
        int state = 5;

        if (response != null) {
            String answer = response.replace(CR, LF).replace(LF + LF, LF);

            if (answer.startsWith("NOFILE"))
                state = 1;
            else if (answer.startsWith("UNNOTFOUND")) {
                // Each line from the third on goes to MainSettings.AddServer, which skips
                // duplicates and ignores servers once the list is full. Code 2 keeps DoLogin's
                // loop going, so those servers get tried next.
                state = 2;
                // Liste weiterer Server übernehmen (ab der dritten Zeile)
                String rest = answer.substring(answer.indexOf(LF) + 1);
                // Example: for "UNNOTFOUND\nx\nsrvA\nsrvB\n", rest is "x\nsrvA\nsrvB\n" and
                // servers is "srvA\nsrvB\n". The loop adds srvA and then srvB, and the final
                // newline leaves an empty string that ends the loop without adding an entry.
                if (rest.indexOf(LF) >= 0) {
                    String servers = rest.substring(rest.indexOf(LF) + 1);
                    while (servers.length() > 0) {
                        if (servers.indexOf(LF) >= 0) {
                            MainSettings.AddServer(servers.substring(0, servers.indexOf(LF)));
                            servers = servers.substring(servers.indexOf(LF) + 1);
                        } else {
                            MainSettings.AddServer(servers);
                            servers = "";
                        }
                    }
                }
            }
            else if (answer.startsWith("WRONGPWD"))
                state = 3;
            else if (answer.startsWith("OK")) {
                // Benutzereinstellungen ab der dritten Zeile speichern
                String rest = answer.substring(answer.indexOf(LF) + 1);
                // The reply always ends in a newline. Appending the SRV=, UN= and PW= lines lets
                // ReadSettings restore the server and credentials later. A failed write gives 4
                // and a failed parse gives 6.
                if (rest.indexOf(LF) >= 0) {
                    String settings = rest.substring(rest.indexOf(LF) + 1);
                    if (!StringToFile(AppDataFolder + UserSettingsFile, settings + "\nSRV=" + aServer + "\nUN=" + aUserName + "\nPW=" + aPW))
                        state = 4;
                    else if (UserSettings.ReadSettings(true))
                        state = 0;
                    else
                        state = 6;
                }
            }

            // Pictures are fetched only after a clean OK. Each later download runs only while
            // state is still 0, so the first failure stops the rest.
            if (state == 0) {
                // Grafiken nachladen
                if (UserSettings.PicFix && !GetPicture(aServer, aUserName, aPW, "AppFix.jpg"))
                    state = 7;
                if (UserSettings.PicVar && state == 0 && !GetPicture(aServer, aUserName, aPW, "AppVar.jpg"))
                    state = 7;
                if (UserSettings.PicBot && state == 0 && !GetPicture(aServer, aUserName, aPW, "AppBot.jpg"))
                    state = 7;
            }

            // Eigene Icons nachladen
            for (int j = 0; j <= UserSettings.AnzBranches; j++) {
                // Custom icons named by BtnIcon= lines are saved under the same name in the data
                // folder, where PaintStdButton reads them when PicOverride is set. The branch loop
                // includes index AnzBranches, a slot ClearSettings left with empty names unless
                // the branch cap was reached.
                for (int i = 0; i <= MaxSettingsButtons; i++) {
                    if (!UserSettings.Branch[j].Buttons[i].AltIcon.equals("") && state == 0
                            && !GetPicture(aServer, aUserName, aPW, UserSettings.Branch[j].Buttons[i].AltIcon))
                        state = 7;
                }
            }

            // A second pass over the same slots repeats the custom icon downloads. It also sets
            // needQRID when any button uses icon code 18 while state is still 0.
            boolean needQRID = false;
            for (int j = 0; j <= UserSettings.AnzBranches; j++) {
                for (int i = 0; i <= MaxSettingsButtons; i++) {
                    if (!UserSettings.Branch[j].Buttons[i].AltIcon.equals("") && state == 0
                            && !GetPicture(aServer, aUserName, aPW, UserSettings.Branch[j].Buttons[i].AltIcon))
                        state = 7;
                    if (UserSettings.Branch[j].Buttons[i].Icon == 18 && state == 0)
                        needQRID = true;
                }
            }

            // This is the only place where state is copied into res. A state from 1 to 6 is
            // returned unchanged, while an OK whose QRID picture fails to download returns 7.
            if (!needQRID || GetPicture(aServer, aUserName, aPW, "QRID.png"))
                res = state;
        } else {
            // A null reply is logged and reported as 5, which lets DoLogin move on to the next
            // server.
            DoLog("TryLogin s=null!");
            res = 5;
        }

        return res;
    } // TryLogin


    /**
     * Tries the given server first, or treats an empty server name as code 2. It then walks
     * MainSettings.ServerList from index 0 while the result is 2 or 5 and the next entry is not
     * empty. Codes 0, 1, 3, 4, 6 and 7 stop the walk at once. Example: the first server answers 5
     * and the list holds A and B; A answers 0, so B is never tried.
     */
    public int DoLogin(String aServer, String aUserName, String aPW) {
        // Anmeldung, bei Bedarf über die weiteren Server der Liste

        int res;
        if (!aServer.equals(""))
            res = TryLogin(aServer, aUserName, aPW);
        else
            res = 2;

        int i = 0;
        while ((res == 2 || res == 5) && !MainSettings.ServerList[i].equals("")) {
            res = TryLogin(MainSettings.ServerList[i], aUserName, aPW);
            i++;
        }

        // Any final result other than 0 removes the stored user settings, pictures and branch
        // choice, so no user data from a failed attempt stays behind.
        if (res != 0)
            DeleteUserFiles();

        return res;
    } // DoLogin



    /**
     * One menu entry. Icon holds the kind code: 0 is an empty slot, 1 to 18 a button or text kind,
     * and 98 and 99 are separators. Bez is the caption, BezColor a color string for
     * Color.parseColor, AltIcon the file name of a downloaded icon, and Data the text after the
     * code in the Btn= line.
     */
    public class TButton {

        // Klasse mit Informationen zu einem Menü-Button
        public int Icon;
        public String Bez;
        public String BezColor;
        public String AltIcon;
        public String Data;
    } // TButton


    /**
     * One location's menu: its name from the Branch= line, its button slots, and optional captions
     * and icon files for the fixed entries, which PaintButton uses in place of the defaults when
     * they are not empty. Layout 0 draws full-width buttons. PaintStdButton treats any other value
     * as the three-column grid, while the separator helpers react only to 1.
     */
    public class TBranch {

        // Klasse mit Informationen zu einem Standort
        public String Bez;
        public String AppTitle;
        /**
         * The array covers indexes 0 through MaxSettingsButtons, and the constructor fills every
         * slot, so parsing and painting never meet a null button.
         */
        public TButton Buttons[] = new GlobalMethods.TButton[MaxSettingsButtons + 1];
        public String UserNamePrefix;
        public boolean ButtonFontBold;
        public String BtnLoginCap;
        public String BtnLogoutCap;
        public String BtnEndCap;
        public String BtnSettingsCap;
        public String BtnQRCap;
        public String BtnBranchCap;
        public String BtnLoginIcon;
        public String BtnLogoutIcon;
        public String BtnEndIcon;
        public String BtnSettingsIcon;
        public String BtnQRIcon;
        public String BtnBranchIcon;
        public int Layout;


        public TBranch() {
            for (int i = 0; i <= MaxSettingsButtons; i++)
                Buttons[i] = new GlobalMethods.TButton();
        }
    }


    /**
     * Holds one complete configuration and also draws the menu from it. Besides the parsed values
     * it keeps the layout cursor AktTop, AktCol and IconHeight. PaintScreen resets the cursor and
     * every Paint helper reads and advances it, so the helpers must run in drawing order on one
     * object during a single PaintScreen pass.
     */
    public class TSettings {

        // Klasse mit Informationen zu den Einstellungen.

        public boolean PicFix;
        public boolean PicVar;
        public boolean PicBot;
        public boolean BtnEnd;
        /**
         * Read through StL. 0 shows the options entry in PaintScreen, and any other number hides
         * it.
         */
        public int OptOvrBrowser;
        /**
         * When set, the QR login entry comes before the user name and password form instead of
         * after it.
         */
        public boolean QRLoginFirst;
        /**
         * Optional bold heading drawn just above the user name field.
         */
        public String LabelBeforeUN;
        /**
         * When set, the main menu shows no user name and password fields and no login entry.
         */
        public boolean NoUNPW;
        /**
         * Default color string for labels and entries. ClearSettings sets black, so
         * Color.parseColor has a valid value even without a LabelColor= line.
         */
        public String StdLabelColor;
        /**
         * Word shown before the current branch name on screens with several branches.
         */
        public String BranchBez;
        /**
         * These three fields come from the SRV=, UN= and PW= lines that TryLogin appends to the
         * user file.
         */
        public String Server;
        public String UserName;
        public String Passwort;
        /**
         * Fallback servers. An empty string marks a free slot, and DoLogin stops at the first
         * empty entry.
         */
        public String ServerList[] = new String[MaxSettingsServerList + 1];
        /**
         * Number of Branch= lines read, capped at MaxSettingsBranches.
         */
        public int AnzBranches;
        /**
         * During parsing, the branch that branch-level lines fill; afterwards, the branch on
         * screen. -1 means none is chosen.
         */
        public int AktBranch;
        /**
         * Pixel offset from the top of the layout where the next view is placed.
         */
        public int AktTop = 0;
        /**
         * Grid column, 0 to 2, of the next icon.
         */
        int AktCol = 0;
        /**
         * Height of one grid row, set by the last icon drawn. It moves AktTop down when a row is
         * finished.
         */
        int IconHeight;
        /**
         * The settings object whose branch data the Paint helpers read. PaintScreen sets it, so
         * PaintSeparator, PaintSeparatorSmall, PaintStdButton and PaintButton need a PaintScreen
         * call on this object first.
         */
        TSettings Settings;
        public String PushKunde;

        /**
         * The login form views are kept as fields so the key listeners created in PaintScreen can
         * move focus and trigger the login entry.
         */
        EditText EditUserName;
        EditText EditPassword;
        View ButtonLogin;

        /**
         * Holds 21 branch slots, all created by the constructor.
         */
        public TBranch Branch[] = new GlobalMethods.TBranch[MaxSettingsBranches + 1];


        public TSettings() {
            for (int i = 0; i <= MaxSettingsBranches; i++)
                Branch[i] = new GlobalMethods.TBranch();
        }


        /**
         * With zero or one branch the choice is fixed to 0. Otherwise it starts at -1 and takes
         * the number on the first line of the matching file. A value outside 0 to AnzBranches-1,
         * text that is not a number, or an empty file becomes 0. If the file does not exist,
         * AktBranch stays -1.
         */
        public void ReadBranchChosen(boolean aUserSettings) {
            // Funktion liest Angaben über den letzten Standort

            if (AnzBranches <= 1)
                AktBranch = 0;
            else {
                // mehrere Standorte
                AktBranch = -1;
                File lFile;
                if (aUserSettings)
                    lFile = new File(AppDataFolder + BranchChosenUserFile);
                else
                    lFile = new File(AppDataFolder + BranchChosenMainFile);

                if (lFile.exists()) {
                    try {
                        BufferedReader inputReader = new BufferedReader(new FileReader(lFile));
                        String inputString = inputReader.readLine();
                        AktBranch = StL(inputString);
                        if ((AktBranch < 0) || (AktBranch >= AnzBranches))
                            AktBranch = 0;

                        inputReader.close();
                    } catch (Exception e) {
                    }
                }
            }
        } // ReadBranchChosen


        /**
         * Stores AktBranch as decimal text and replaces the file, so the next ReadBranchChosen
         * with the same flag restores this choice.
         */
        public void WriteBranchChosen(boolean aUserSettings) {
            // Funktion schreibt Daten über den letzten Standort
            if (aUserSettings)
                StringToFile(AppDataFolder + BranchChosenUserFile, Integer.toString(AktBranch));
            else
                StringToFile(AppDataFolder + BranchChosenMainFile, Integer.toString(AktBranch));
        } // WriteBranchChosen


        /**
         * Puts every field ReadSettings can set back to its default, across all 21 branches and
         * all 21 buttons of each, so values from an earlier read never carry over. Strings become
         * empty rather than null, which the equals("") checks elsewhere depend on.
         */
        public void ClearSettings() {
            // Funktion loescht alle Daten

            for (int j = 0; j <= MaxSettingsBranches; j++) {
                Branch[j].Bez = "";

                for (int i = 0; i <= MaxSettingsButtons; i++) {
                    Branch[j].Buttons[i].Icon = 0;
                    Branch[j].Buttons[i].Bez = "";
                    Branch[j].Buttons[i].BezColor = "";
                    Branch[j].Buttons[i].AltIcon = "";
                    Branch[j].Buttons[i].Data = "";
                }
                Branch[j].UserNamePrefix = "";
                Branch[j].AppTitle = "";
                Branch[j].BtnLoginCap = "";
                Branch[j].BtnLogoutCap = "";
                Branch[j].BtnEndCap = "";
                Branch[j].BtnSettingsCap = "";
                Branch[j].BtnQRCap = "";
                Branch[j].BtnBranchCap = "";

                Branch[j].BtnLoginIcon = "";
                Branch[j].BtnLogoutIcon = "";
                Branch[j].BtnEndIcon = "";
                Branch[j].BtnSettingsIcon = "";
                Branch[j].BtnQRIcon = "";
                Branch[j].BtnBranchIcon = "";

                Branch[j].Layout = 0;
                Branch[j].ButtonFontBold = false;
            }

            PicFix = false;
            PicVar = false;
            PicBot = false;
            BtnEnd = false;
            OptOvrBrowser = 0;
            QRLoginFirst = false;
            LabelBeforeUN = "";
            NoUNPW = false;
            StdLabelColor = "#000000";
            BranchBez = "Standort";

            Server = "";
            UserName = "";
            Passwort = "";
            PushKunde = "";

            for (int i = 0; i <= MaxSettingsServerList; i++)
                ServerList[i] = "";

            AnzBranches = 0;
            // -1 marks that no branch is chosen yet. ReadSettings and ReadBranchChosen set the
            // real value.
            AktBranch = -1;

        } // ClearSettings


        /**
         * Parses a line-based file into this object. It clears all fields, reads the user file
         * from disk or the main file from the assets, and dispatches each trimmed line by its
         * prefix or exact text. Returns true only when the whole file was read, and
         * ReadBranchChosen then picks the branch to show.
         */
        public boolean ReadSettings(boolean aUserSettings) {

            // Funktion liest Daten aus aktuellen Dateien aus.
            // aUserSettings: Benutzereinstellungen aus dem Datenordner, sonst Haupteinstellungen aus den Assets

            ClearSettings();
            boolean res = false;
            AktBranch = -1;

            File lFile;
            if (aUserSettings)
                lFile = new File(AppDataFolder + UserSettingsFile);
            else
                lFile = new File(ProgramFolder + MainSettingsFile);

            // For user settings the path is tested on disk. For the main settings only the asset
            // name is matched.
            if (fileExists(lFile, aUserSettings)) {
                try {

                    String inputString;
                    InputStream fileInputStream1;

                    if (!aUserSettings)
                        fileInputStream1 = getResources().getAssets().open(MainSettingsFile);
                    else
                        fileInputStream1 = new BufferedInputStream(new FileInputStream(lFile));

                    InputStreamReader inputStreamReader1 = new InputStreamReader(fileInputStream1);
                    BufferedReader inputReader1 = new BufferedReader(inputStreamReader1);
                    inputString = inputReader1.readLine();

                    // ButtonNr is the slot the next button line fills in the current branch, and
                    // it restarts at 0 on each Branch= line. BtnBez=, BtnLabelColor= and BtnIcon=
                    // write to this slot, the button not yet declared, so those lines must come
                    // before the Btn= line they belong to. ServerNr counts Server= lines across
                    // the whole file.
                    int ButtonNr = 0;
                    int ServerNr = 0;

                    while (inputString != null) {
                        inputString = inputString.trim();

                        // Only trimmed lines longer than two characters that do not start with //
                        // are handled. A leading AN is removed first, so ANTitle=x and Title=x set
                        // the same field.
                        if ((inputString.length() > 2) && !(inputString.startsWith("//"))) {
                            // Kommentarzeilen überspringen

                            if (inputString.length() > 2) {
                                // Kennung "AN" entfernen
                                if (inputString.startsWith("AN"))
                                    inputString = inputString.substring(2);
                            }

                            // Each Branch= line opens a new branch: AnzBranches grows by one and
                            // AktBranch points at the new slot, so all later branch-level lines
                            // fill it. The third Branch= line gives AnzBranches 3 and AktBranch 2.
                            // Past the cap AnzBranches stays 20, and slot 19 is overwritten.
                            if (inputString.startsWith("Branch=")) {
                                // Standort
                                if (inputString.length() >= 8) {
                                    AnzBranches++;
                                    if (AnzBranches > MaxSettingsBranches)
                                        AnzBranches = MaxSettingsBranches;
                                    AktBranch = AnzBranches - 1;
                                    Branch[AktBranch].Bez = inputString.substring(7);
                                    ButtonNr = 0;
                                }
                            }
                            else if (inputString.startsWith("Btn=")) {
                                // Button
                                if (inputString.length() >= 5) {
                                    if (ButtonNr <= MaxSettingsButtons) {
                                        Branch[AktBranch].Buttons[ButtonNr].Icon = (byte) inputString.charAt(4) - '0';
                                        if (Branch[AktBranch].Buttons[ButtonNr].Icon >= 10) {
                                            // Buchstaben: A=10, B=11,...
                                            Branch[AktBranch].Buttons[ButtonNr].Icon = (byte) inputString.toUpperCase(Locale.getDefault()).charAt(4) - '7';
                                            if (Branch[AktBranch].Buttons[ButtonNr].Icon > MaxIcon)
                                                Branch[AktBranch].Buttons[ButtonNr].Icon = 0;
                                        }

                                        if ((Branch[AktBranch].Buttons[ButtonNr].Icon < 0) || (Branch[AktBranch].Buttons[ButtonNr].Icon > MaxIcon)) {
                                            // Es werden Icons von 0 bis 18 unterstützt
                                            Branch[AktBranch].Buttons[ButtonNr].Icon = 0;
                                        } else {
                                            // Icon wurde in richtigem Bereich
                                            if (inputString.length() >= 6) {
                                                // Data starts two characters after the code, so one
                                                // separator character is skipped: "Btn=3:0123" gives
                                                // code 3 and Data "0123".
                                                Branch[AktBranch].Buttons[ButtonNr].Data = inputString.substring(6);
                                            }
                                        }

                                        ButtonNr++;
                                    }
                                }
                            }
                            else if (inputString.equals("BtnSep")) {
                                // Separator breit
                                if (ButtonNr <= MaxSettingsButtons) {
                                    // Code 99 is a wide separator and 98 a narrow one. Both take a
                                    // button slot, so they keep their place in the drawing order.
                                    Branch[AktBranch].Buttons[ButtonNr].Icon = 99;
                                    ButtonNr++;
                                }
                            }
                            else if (inputString.equals("BtnSepSmall")) {
                                // Separator schmal
                                if (ButtonNr <= MaxSettingsButtons) {
                                    Branch[AktBranch].Buttons[ButtonNr].Icon = 98;
                                    ButtonNr++;
                                }
                            }
                            else if (inputString.startsWith("BtnBez=")) {
                                // Button Beschriftung
                                if (inputString.length() >= 8)
                                    Branch[AktBranch].Buttons[ButtonNr].Bez = inputString.substring(7);
                            }
                            else if (inputString.startsWith("BtnLabelColor=")) {
                                // Button Beschriftungsfarbe
                                if (inputString.length() >= 15)
                                    Branch[AktBranch].Buttons[ButtonNr].BezColor = inputString.substring(14);
                            }
                            else if (inputString.startsWith("BtnIcon=")) {
                                // Button freies Icon
                                if (inputString.length() >= 9)
                                    Branch[AktBranch].Buttons[ButtonNr].AltIcon = inputString.substring(8);
                            }
                            else if (inputString.startsWith("Server=")) {
                                // Server
                                if (inputString.length() >= 8) {
                                    // Servers fill the list from index 0 in file order. Lines
                                    // after the 21st are dropped.
                                    if (ServerNr <= MaxSettingsServerList) {
                                        ServerList[ServerNr] = inputString.substring(7);
                                        ServerNr++;
                                    }
                                }
                            }
                            else if (inputString.startsWith("UNPrefix=")) {
                                // UNPrefix
                                if (inputString.length() > 9)
                                    Branch[AktBranch].UserNamePrefix = inputString.substring(9);
                            }
                            else if (inputString.startsWith("Title=")) {
                                // Titel
                                if (inputString.length() > 6)
                                    Branch[AktBranch].AppTitle = inputString.substring(6);
                            }
                            else if (inputString.equals("AppFix.jpg")) {
                                // Grafik im Frame
                                PicFix = true;
                            }
                            else if (inputString.equals("AppVar.jpg")) {
                                // Grafik im Hintergrund gross anzeigen
                                PicVar = true;
                            }
                            else if (inputString.equals("AppBot.jpg")) {
                                // Grafik AppBot
                                PicBot = true;
                            }
                            else if (inputString.equals("BtnEnd")) {
                                // Button : Ende beim Main Menue
                                BtnEnd = true;
                            }
                            else if (inputString.startsWith("BtnLoginCap=")) {
                                // Caption overrides for the fixed entries apply to the current
                                // branch. The length test needs at least one character after the
                                // equals sign.
                                if (inputString.length() > 12)
                                    Branch[AktBranch].BtnLoginCap = inputString.substring(12);
                            }
                            else if (inputString.startsWith("BtnLogoutCap=")) {
                                if (inputString.length() > 13)
                                    Branch[AktBranch].BtnLogoutCap = inputString.substring(13);
                            }
                            else if (inputString.startsWith("BtnEndCap=")) {
                                if (inputString.length() > 10)
                                    Branch[AktBranch].BtnEndCap = inputString.substring(10);
                            }
                            else if (inputString.startsWith("BtnSettingsCap=")) {
                                if (inputString.length() > 15)
                                    Branch[AktBranch].BtnSettingsCap = inputString.substring(15);
                            }
                            else if (inputString.startsWith("BtnQRCap=")) {
                                if (inputString.length() > 9)
                                    Branch[AktBranch].BtnQRCap = inputString.substring(9);
                            }
                            else if (inputString.startsWith("BtnBranchCap=")) {
                                if (inputString.length() > 13)
                                    Branch[AktBranch].BtnBranchCap = inputString.substring(13);
                            }

                            else if (inputString.startsWith("BtnLoginIcon=")) {
                                // Icon overrides name a file. PaintButton loads that file from the
                                // data folder only when it draws the user menu.
                                if (inputString.length() > 13)
                                    Branch[AktBranch].BtnLoginIcon = inputString.substring(13);
                            }
                            else if (inputString.startsWith("BtnLogoutIcon=")) {
                                if (inputString.length() > 14)
                                    Branch[AktBranch].BtnLogoutIcon = inputString.substring(14);
                            }
                            else if (inputString.startsWith("BtnEndIcon=")) {
                                if (inputString.length() > 11)
                                    Branch[AktBranch].BtnEndIcon = inputString.substring(11);
                            }
                            else if (inputString.startsWith("BtnSettingsIcon=")) {
                                if (inputString.length() > 16)
                                    Branch[AktBranch].BtnSettingsIcon = inputString.substring(16);
                            }
                            else if (inputString.startsWith("BtnQRIcon=")) {
                                if (inputString.length() > 10)
                                    Branch[AktBranch].BtnQRIcon = inputString.substring(10);
                            }
                            else if (inputString.startsWith("BtnBranchIcon=")) {
                                if (inputString.length() > 14)
                                    Branch[AktBranch].BtnBranchIcon = inputString.substring(14);
                            }

                            else if (inputString.startsWith("Layout=")) {
                                // Parsed with StL, so a value that is not a whole number gives the
                                // single-column layout 0.
                                if (inputString.length() > 7)
                                    Branch[AktBranch].Layout = StL(inputString.substring(7));
                            }
                            else if (inputString.startsWith("OptOvrBrowser=")) {
                                // Uses the same parsing. Any non-zero number hides the options
                                // entry.
                                if (inputString.length() > 14)
                                    OptOvrBrowser = StL(inputString.substring(14));
                            }
                            else if (inputString.equals("ButtonFontBold")) {
                                // Fette Schrift für Buttons
                                Branch[AktBranch].ButtonFontBold = true;
                            }
                            else if (inputString.equals("QRLoginFirst")) {
                                // QR-Login-Button vor der Anmeldung anzeigen
                                QRLoginFirst = true;
                            }
                            else if (inputString.startsWith("LabelBeforeUN=")) {
                                if (inputString.length() > 14)
                                    LabelBeforeUN = inputString.substring(14);
                            }
                            else if (inputString.equals("NoUNPW")) {
                                // Keine Eingabefelder für Benutzername und Passwort
                                NoUNPW = true;
                            }
                            else if (inputString.startsWith("LabelColor=")) {
                                if (inputString.length() > 12)
                                    StdLabelColor = inputString.substring(11);
                            }
                            else if (inputString.startsWith("BranchBez=")) {
                                if (inputString.length() > 10)
                                    BranchBez = inputString.substring(10);
                            }
                            else if (inputString.startsWith("SRV=")) {
                                // These lines come from the block TryLogin appends, and they
                                // restore the server, user name and password.
                                if (inputString.length() > 4)
                                    Server = inputString.substring(4);
                            }
                            else if (inputString.startsWith("UN=")) {
                                if (inputString.length() > 3)
                                    UserName = inputString.substring(3);
                            }
                            else if (inputString.startsWith("PW=")) {
                                if (inputString.length() > 3)
                                    Passwort = inputString.substring(3);
                            }
                            else if (inputString.startsWith("PushKunde=")) {
                                if (inputString.length() > 10)
                                    PushKunde = inputString.substring(10);
                            }
                        }

                        inputString = inputReader1.readLine();
                    }

                    inputReader1.close();

                    if (fileInputStream1 != null)
                        fileInputStream1.close();

                    // res is set only after the whole file was read. An exception while parsing
                    // returns false, with the fields partly filled.
                    res = true;

                    // Runs last because the branch choice needs the final AnzBranches.
                    ReadBranchChosen(aUserSettings);


                } catch (Exception e) {
                    Log.e("GlobalMethods", Log.getStackTraceString(e));
                }
            }

            return res;
        } // ReadSettings


        /**
         * Puts a server into the first empty slot from index 1 on. The search stops only at an
         * empty slot with a non-zero index, because 0 also means not found, so slot 0 is never
         * filled here. The name is compared with all slots before the chosen one. Example: with
         * list [A, empty], B goes into slot 1, and a second B is ignored. A full list adds
         * nothing.
         */
        public void AddServer(String aNewServer) {
            // Funktion fügt einen Server zum speicher hinzu

            int MyServerNr = 0;
            int i = 0;
            // Erster freier Server
            while ((i <= MaxSettingsServerList) && (MyServerNr == 0)) {
                if (ServerList[i].equals(""))
                    MyServerNr = i;
                i++;
            }

            if ((MyServerNr > 0) && (MyServerNr <= MaxSettingsServerList)) {
                // Freier Servereintrag gefunden.

                // Kein Double erlaubt
                i = 0;
                boolean ServerExists = false;
                while ((i < MyServerNr) && (!ServerExists)) {
                    if (ServerList[i].equals(aNewServer))
                        ServerExists = true;
                    i++;
                }

                if (!ServerExists)
                    ServerList[MyServerNr] = aNewServer;
            }
        } // AddServer


        /**
         * Adds a bar one ATOM high, inset 3 ATOM on each side, at AktTop, and moves AktTop down by
         * that height. The int parameter is used as the color, and PaintButton passes Color.BLACK.
         */
        public View PaintStdLine(Context aCont, RelativeLayout aLay, int aIcon) {
            View Lin = new View(aCont);

            Lin.setBackgroundColor(aIcon);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CW - Math.round(ATOM * 6), Math.round(ATOM * 1));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(Math.round(ATOM * 3), AktTop, 0, 0);
            Lin.setLayoutParams(params);

            AktTop = AktTop + Math.round(ATOM * 1);
            aLay.addView(Lin);

            return Lin;
        } // PaintStdLine


        /**
         * Adds a one-line text view 7 ATOM high at AktTop, with a text size of 5 ATOM in pixels,
         * then moves AktTop down 7 ATOM. aFarbe must be a color string that Color.parseColor
         * accepts, such as #000000, or the call throws.
         */
        public TextView PaintStdLabel(Context aCont, RelativeLayout aLay, String aString, boolean aHead, String aFarbe) {
            // Shows a text label

            TextView ZeiLabel = new TextView(aCont);
            ZeiLabel.setText(aString);

            ZeiLabel.setTextColor(Color.parseColor(aFarbe));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CW - Math.round(ATOM * 6), Math.round(ATOM * 7));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(Math.round(ATOM * 3), AktTop, 0, 0);
            ZeiLabel.setLayoutParams(params);

            if (aHead)
                ZeiLabel.setTypeface(null, Typeface.BOLD);

            ZeiLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ATOM * 5);

            AktTop = AktTop + Math.round(ATOM * 7);
            aLay.addView(ZeiLabel);

            return ZeiLabel;
        } // PaintStdLabel

        /**
         * Draws one message as a box with the text on the left and a small right-aligned heading.
         * Text longer than 17 characters is split: the first 16 characters become the heading,
         * character 16 is dropped, and the rest is the message, where ## marks a line break. The
         * box grows with an estimated line count, and AktTop moves below it plus 4 px.
         */
        public TextView PaintStdMessageLabel(Context aCont, RelativeLayout aLay, String aString, boolean aHead, String aFarbe) {
            int lines=1;
            String mitte = aString;
            String rechts = "";
            int hoch = Math.round(ATOM * 12);

            if (aString.length()>17)
            {
                rechts = aString.substring(0, 16);
                mitte = aString.substring(17);

                if (mitte.contains("##")) {
                    lines = 2;
                    mitte = mitte.replace("##", "\n");
                }
            }

            int l;
            String s1 = mitte;
            l=s1.length();

            // Zeilenzahl schätzen: Umbruch am letzten Leerzeichen innerhalb von 50 Zeichen
            if (l>50) {
                if (s1.contains(" ")){
                    while (l>50) {
                        // x searches back from index 49. When it ends at 0, because the space is
                        // the first character or there is none, the cut moves to 50 so the loop
                        // always shortens the text.
                        int x=49;
                        char c = s1.charAt(x);

                        while ((x >= 0) && (c != ' ')) {
                            c = s1.charAt(x);
                            x--;
                        }
                        x = x + 1;
                        // Kein Leerzeichen nach dem Anfang: nach 50 Zeichen umbrechen
                        if (x == 0)
                            x = 50;
                        s1 = s1.substring(x);
                        l = s1.length();
                        lines = lines + 1;
                    }
                }
            }

            // Text without spaces is never cut above, so one line is added per full 50 characters:
            // 120 characters give 1 + 2 = 3 lines.
            if(!mitte.contains(" "))
            {
                lines = lines + l/50;
            }

            // Every counted line adds 6 ATOM to the base of 12 ATOM. With ATOM 10 and 3 lines the
            // box is 120 + 180 = 300 px high.
            if (lines>1)
                hoch = hoch + Math.round(ATOM * 6 * lines);


            RelativeLayout mel = new RelativeLayout(aCont);

            RelativeLayout.LayoutParams paramsm = new RelativeLayout.LayoutParams(CW - Math.round(ATOM * 6), hoch);
            paramsm.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            paramsm.setMargins(Math.round(ATOM * 3), AktTop, 0, 0);
            mel.setLayoutParams(paramsm);

            TextView ZeiLabel = new TextView(mel.getContext());
            TextView ZeiTitel = new TextView(mel.getContext());

            // A fixed line count keeps the text view as tall as the estimate. Single-line messages
            // keep the default.
            if (lines > 1) {
                ZeiLabel.setMaxLines(lines);
                ZeiLabel.setLines(lines);
                ZeiLabel.setSingleLine(false);
            }

            ZeiLabel.setText(mitte);
            ZeiTitel.setText(rechts);

            ZeiLabel.setTextColor(Color.parseColor(aFarbe));
            ZeiTitel.setTextColor(Color.parseColor(aFarbe));
            ZeiLabel.setGravity(Gravity.LEFT);
            ZeiTitel.setGravity(Gravity.RIGHT);

            // The message view fills the box minus 2 ATOM. The heading is a 7 ATOM strip below it.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CW - Math.round(ATOM * 7), Math.round(hoch - ATOM*2));
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(CW - Math.round(ATOM * 7), Math.round(ATOM * 7));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(0, 0, 0, 0);

            // The heading sits 35 px down, plus 6 ATOM per line when the message spans several
            // lines, which places it under the text.
            if (lines == 1) {
                params2.setMargins(0, 35 , 0, 0);
            } else {
                params2.setMargins(0, 35 + Math.round(ATOM * 6 * lines), 0, 0);
            }

            // Links in der Message werden automatisch als Hyperlinks erkannt
            Linkify.addLinks(ZeiLabel, Linkify.ALL);

            ZeiLabel.setLayoutParams(params);
            ZeiTitel.setLayoutParams(params2);



            if (aHead)
                ZeiLabel.setTypeface(null, Typeface.BOLD);

            ZeiLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ATOM * 5);
            ZeiTitel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ATOM * 2);

            // Without this movement method the links that Linkify marked would not react to taps.
            ZeiLabel.setMovementMethod(LinkMovementMethod.getInstance());

            AktTop = AktTop + (hoch + 4);

            // Empty input gets no background drawable, so its box stays invisible while still
            // taking 12 ATOM of height.
            if(!aString.equals(""))
            {
                Drawable d = aCont.getResources().getDrawable(R.drawable.bg_message);
                d.setAlpha(80);  //0 transparent, 255 opak
                mel.setBackground(d);
            }

            mel.addView(ZeiLabel);
            mel.addView(ZeiTitel);
            aLay.addView(mel);

            // Only the message view is returned. The heading and the box stay reachable through
            // its parent.
            return ZeiLabel;
        } // PaintStdMessageLabel


        /**
         * Placed like PaintStdLabel but 14 ATOM tall, and its text color always comes from
         * StdLabelColor.
         */
        public CheckBox PaintStdCheckBox(Context aCont, RelativeLayout aLay, String aString, boolean aHead) {
            // Shows a check box

            CheckBox ZeiLabel = new CheckBox(aCont);
            ZeiLabel.setText(aString);

            ZeiLabel.setTextColor(Color.parseColor(StdLabelColor));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CW - Math.round(ATOM * 6), Math.round(ATOM * 14));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(Math.round(ATOM * 3), AktTop, 0, 0);
            ZeiLabel.setLayoutParams(params);

            if (aHead)
                ZeiLabel.setTypeface(null, Typeface.BOLD);

            ZeiLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ATOM * 5);

            AktTop = AktTop + Math.round(ATOM * 14);
            aLay.addView(ZeiLabel);

            return ZeiLabel;
        } // PaintStdCheckBox


        /**
         * Adds an empty input field 14 ATOM tall with 6 ATOM text. PaintScreen uses it for the
         * user name and password.
         */
        public EditText PaintStdEdit(Context aCont, RelativeLayout aLay) {
            EditText ZeiEdit = new EditText(aCont);
            ZeiEdit.setText("");

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CW - Math.round(ATOM * 6), Math.round(ATOM * 14));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(Math.round(ATOM * 3), AktTop, 0, 0);
            ZeiEdit.setLayoutParams(params);

            ZeiEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ATOM * 6);

            AktTop = AktTop + Math.round(ATOM * 14);
            aLay.addView(ZeiEdit);

            return ZeiEdit;
        } // PaintStdEdit


        /**
         * Adds a full-width plain button 14 ATOM tall without any icon or grid handling.
         */
        public Button PaintStdSimpleButton(Context aCont, RelativeLayout aLay, String aString) {
            Button ForButton = new Button(aCont);
            ForButton.setText(aString);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CW - Math.round(ATOM * 6), Math.round(ATOM * 14));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(Math.round(ATOM * 3), AktTop, 0, 0);
            ForButton.setLayoutParams(params);

            ForButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ATOM * 6);

            AktTop = AktTop + Math.round(ATOM * 14);
            aLay.addView(ForButton);

            return ForButton;

        } // PaintStdSimpleButton



        /**
         * In the grid layout it first closes an unfinished row by moving down one IconHeight, so
         * the next icon starts at column 0. Then, in either layout, it leaves a 3 ATOM gap.
         */
        public void PaintSeparator() {
            // Separator breit

            if (Settings.Branch[Settings.AktBranch].Layout == 1) {
                // Spaltenanzeige
                if (AktCol != 0) {
                    AktTop = AktTop + IconHeight;
                    AktCol = 0;
                }
            }

            AktTop = AktTop + Math.round(ATOM * 3);
        } // PaintSeparator


        /**
         * In the grid layout it leaves one cell empty and moves down one row after the third
         * column. In other layouts it changes nothing.
         */
        public void PaintSeparatorSmall() {
            // Separator schmal: eine Spalte überspringen

            if (Settings.Branch[Settings.AktBranch].Layout == 1) {
                // Spaltenanzeige
                AktCol++;
                if (AktCol >= 3) {
                    AktCol = 0;
                    AktTop = AktTop + IconHeight;
                }
            }
        } // PaintSeparatorSmall


        /**
         * Adds one menu entry. Layout 0 gives a full-width button 12 ATOM tall and returns it. Any
         * other layout gives a grid cell: a square icon spaltBreite wide with a caption below, and
         * returns null. The image comes from the data folder when PicOverride is set, from a
         * preloaded bitmap matched by name, or else from the Icons asset folder.
         */
        public Button PaintStdButton(Context aCont, RelativeLayout aLay, View.OnClickListener aOCL, String aString, String aIcon, int aID, boolean PicOverride, String aTextFarbe) {
            // Shows a Button-Icon for the Main-Menu

            int spaltBreite = Math.round(CW / 5);
            // Example with CW 1080: spaltBreite is 216 and Icwi is 72, so icons start at x 72, 432
            // and 792. Each cell spans 360 px, a third of the width.
            int Icwi = Math.round(spaltBreite*2/6);
            int xPos = Icwi;

            if (Settings.Branch[Settings.AktBranch].Layout == 0) {
                // Einspaltenanzeige
                Button ForButton = new Button(aCont);
                ForButton.setOnClickListener(aOCL);
                ForButton.setText(aString);
                ForButton.setId(aID);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CW - Math.round(ATOM * 6), Math.round(ATOM * 12));
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.setMargins(Math.round(ATOM * 3), AktTop, 0, 0);
                ForButton.setLayoutParams(params);

                boolean lBold = Settings.Branch[Settings.AktBranch].ButtonFontBold;
                if (lBold)
                    ForButton.setTypeface(null, Typeface.BOLD);

                AktTop = AktTop + Math.round(ATOM * 12);
                aLay.addView(ForButton);

                return ForButton;
            } else {
                // Dreispaltenanzeige

                if (AktCol == 1)
                    xPos = xPos + spaltBreite + Icwi + Icwi;
                else if (AktCol == 2)
                    xPos = xPos + spaltBreite + Icwi + Icwi + spaltBreite + Icwi + Icwi;

                ImageView lImg = new ImageView(aCont);
                lImg.setOnClickListener(aOCL);

                // Override icons are read from the data folder, where TryLogin saved them. A
                // missing file leaves the image view empty.
                if (PicOverride) {
                    // Override-Icon
                    try
                    {
                        File lFile = new File(AppDataFolder + aIcon);

                        if (lFile.exists()) {
                            BitmapFactory.Options opt = new BitmapFactory.Options();

                            if (CW<=600)
                                opt.inSampleSize = 2;

                            Bitmap myBitmap = BitmapFactory.decodeFile(lFile.getAbsolutePath(), opt);
                            lImg.setImageBitmap(myBitmap);
                        }
                    } catch (Exception e) {
                        DoLog("exception 4");
                    }
                } else {
                    // Standard-Icon
                    if (aIcon.equals("Login.png"))
                        lImg.setImageBitmap(MyBmpLogin);
                    else if (aIcon.equals("Logout.png"))
                        lImg.setImageBitmap(MyBmpLogout);
                    else if (aIcon.equals("Mail.png"))
                        lImg.setImageBitmap(MyBmpMail);
                    else if (aIcon.equals("Maps.png"))
                        lImg.setImageBitmap(MyBmpMaps);
                    else if (aIcon.equals("Phone.png"))
                        lImg.setImageBitmap(MyBmpPhone);
                    else if (aIcon.equals("QR.png"))
                        lImg.setImageBitmap(MyBmpQR);
                    else if (aIcon.equals("Quit.png"))
                        lImg.setImageBitmap(MyBmpQuit);
                    else if (aIcon.equals("Options.png"))
                        lImg.setImageBitmap(MyBmpOptions);
                    else if (aIcon.equals("SMS.png"))
                        lImg.setImageBitmap(MyBmpSMS);
                    else if (aIcon.equals("Standort.png"))
                        lImg.setImageBitmap(MyBmpStandort);
                    else if (aIcon.equals("Trainer.png"))
                        lImg.setImageBitmap(MyBmpTrainer);
                    else if (aIcon.equals("Verwaltung.png"))
                        lImg.setImageBitmap(MyBmpVerwaltung);
                    else if (aIcon.equals("Web.png"))
                        lImg.setImageBitmap(MyBmpWeb);
                    else if (aIcon.equals("FB.png"))
                        lImg.setImageBitmap(MyBmpFB);
                    else if (aIcon.equals("Anhaenger.png"))
                        lImg.setImageBitmap(MyBmpAnhaenger);
                    else if (aIcon.equals("FBuch.png"))
                        lImg.setImageBitmap(MyBmpFBuch);
                    else if (aIcon.equals("Nachricht.png"))
                        lImg.setImageBitmap(MyBmpNachricht);
                    else if (aIcon.equals("QRID.png"))
                        lImg.setImageBitmap(MyBmpQRID);
                    else
                    {
                        // Nicht vorgeladenes Icon aus den Assets laden
                        try {

                            // Names outside the preloaded set are decoded from the asset folder on
                            // every call, with the same half-size rule for narrow screens.
                            InputStream inputstream = getAssets().open(MainIcons60 + aIcon);
                            BitmapFactory.Options opt = new BitmapFactory.Options();

                            if (CW<=600)
                                opt.inSampleSize = 2;

                            Bitmap myB = BitmapFactory.decodeStream(inputstream, null, opt);
                            inputstream.close();
                            lImg.setImageBitmap(myB);
                        }  catch (Exception e)
                        {
                            DoLog("exception 7");
                        }
                    }
                }

                // The image and the caption share aID and the same listener, so a tap on either
                // triggers the entry, and findViewById returns whichever it finds first.
                lImg.setId(aID);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(spaltBreite, spaltBreite);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.setMargins(xPos, AktTop, 0, 0);
                lImg.setLayoutParams(params);

                aLay.addView(lImg);

                TextView lText = new TextView(aCont);
                lText.setText(aString);
                lText.setTextColor(Color.parseColor(aTextFarbe));

                // The caption spans the whole cell, starting Icwi left of the icon and one ATOM
                // below it.
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(spaltBreite + Icwi + Icwi, Math.round(ATOM * 6));
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params2.setMargins(xPos - Icwi, AktTop + spaltBreite + Math.round(ATOM * 1), 0, 0);
                lText.setLayoutParams(params2);

                boolean lBold = Settings.Branch[Settings.AktBranch].ButtonFontBold;
                if (lBold)
                    lText.setTypeface(null, Typeface.BOLD);

                lText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ATOM * 4);
                lText.setGravity(Gravity.CENTER);

                lText.setId(aID);

                lText.setOnClickListener(aOCL);

                aLay.addView(lText);

                // The row height is the icon size plus 10 ATOM for the caption: 216 + 100 = 316 px
                // when CW is 1080.
                IconHeight = spaltBreite + Math.round(ATOM * 10);
                AktCol++;
                if (AktCol >= 3) {
                    AktCol = 0;
                    AktTop = AktTop + IconHeight;
                }

                // Grid cells return null, so callers must not expect a Button from this path.
                return null;
            }
        } // PaintStdButton



        /**
         * Shows the downloaded QRID.png as a square as wide as the screen, shifted right by a
         * twentieth of the width, and counts it as one grid cell. A missing file leaves the image
         * empty. It returns null.
         */
        public Button QRCard(Context aCont, RelativeLayout aLay) {
            // Shows the QR-Code picture

            int spaltBreite = Math.round(CW);
            // Icwi is one twentieth of the width, which is 54 px when CW is 1080.
            int Icwi = Math.round(spaltBreite/20);
            int xPos = Icwi;

            ImageView lImg = new ImageView(aCont);

            try
            {
                File lFile = new File(AppDataFolder + "QRID.png");

                if (lFile.exists()) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();

                    if (CW<=600)
                        opt.inSampleSize = 2;

                    Bitmap myBitmap = BitmapFactory.decodeFile(lFile.getAbsolutePath(), opt);
                    lImg.setImageBitmap(myBitmap);
                }
            } catch (Exception e) {
                DoLog("exception 4");
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(spaltBreite, spaltBreite);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(xPos, AktTop, 0, 0);
            lImg.setLayoutParams(params);

            aLay.addView(lImg);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(spaltBreite + Icwi + Icwi, Math.round(ATOM * 6));
            params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params2.setMargins(xPos - Icwi, AktTop + spaltBreite + Math.round(ATOM * 1), 0, 0);

            // Like a grid icon, it moves AktCol on, and at the third cell it moves AktTop down by
            // the square plus 10 ATOM.
            IconHeight = spaltBreite + Math.round(ATOM * 10);
            AktCol++;
            if (AktCol >= 3) {
                AktCol = 0;
                AktTop = AktTop + IconHeight;
            }

            return null;
        } // QRCard



        /**
         * Maps an id to what gets drawn. Fixed ids use the branch's caption and icon file when
         * set, and otherwise a built-in caption and standard icon. Any other id is a button index
         * in the current branch: 99 and 98 are separators, 12 and 13 text lines (13 bold), 16 a
         * black bar, and other codes a menu entry.
         */
        public void PaintButton(boolean aUserSettings, Context aCont, RelativeLayout aLay, View.OnClickListener aOCL, int aID) {
            // Einen Button in der Applikation anzeigen

            // Support für eigene Icons
            if (aID == ID_Logout) {
                // A custom icon is taken from the data folder only on the user menu. On the main
                // menu PicOverride is false even with a custom name, so the name is matched
                // against the standard icons and the asset folder.
                PaintStdButton(aCont, aLay, aOCL, (Settings.Branch[Settings.AktBranch].BtnLogoutCap.equals("") ? "Abmelden" : Settings.Branch[Settings.AktBranch].BtnLogoutCap), (Settings.Branch[Settings.AktBranch].BtnLogoutIcon.equals("") ? "Logout.png" : Settings.Branch[Settings.AktBranch].BtnLogoutIcon), aID, (Settings.Branch[Settings.AktBranch].BtnLogoutIcon.equals("") ? false : aUserSettings), StdLabelColor);
            } else if (aID == ID_End) {
                PaintStdButton(aCont, aLay, aOCL, (Settings.Branch[Settings.AktBranch].BtnEndCap.equals("") ? "Ende" : Settings.Branch[Settings.AktBranch].BtnEndCap), (Settings.Branch[Settings.AktBranch].BtnEndIcon.equals("") ? "Quit.png" : Settings.Branch[Settings.AktBranch].BtnEndIcon), aID, (Settings.Branch[Settings.AktBranch].BtnEndIcon.equals("") ? false : aUserSettings), StdLabelColor);
            } else if (aID == ID_Settings) {
                PaintStdButton(aCont, aLay, aOCL, (Settings.Branch[Settings.AktBranch].BtnSettingsCap.equals("") ? "Optionen" : Settings.Branch[Settings.AktBranch].BtnSettingsCap), (Settings.Branch[Settings.AktBranch].BtnSettingsIcon.equals("") ? "Options.png" : Settings.Branch[Settings.AktBranch].BtnSettingsIcon), aID, (Settings.Branch[Settings.AktBranch].BtnSettingsIcon.equals("") ? false : aUserSettings), StdLabelColor);
            } else if (aID == ID_ChooseBranch) {
                PaintStdButton(aCont, aLay, aOCL, (Settings.Branch[Settings.AktBranch].BtnBranchCap.equals("") ? "Standort" : Settings.Branch[Settings.AktBranch].BtnBranchCap), (Settings.Branch[Settings.AktBranch].BtnBranchIcon.equals("") ? "Standort.png" : Settings.Branch[Settings.AktBranch].BtnBranchIcon), aID, (Settings.Branch[Settings.AktBranch].BtnBranchIcon.equals("") ? false : aUserSettings), StdLabelColor);
            } else if (aID == ID_Login)
                PaintStdButton(aCont, aLay, aOCL, (Settings.Branch[Settings.AktBranch].BtnLoginCap.equals("") ? "Anmelden" : Settings.Branch[Settings.AktBranch].BtnLoginCap), (Settings.Branch[Settings.AktBranch].BtnLoginIcon.equals("") ? "Login.png" : Settings.Branch[Settings.AktBranch].BtnLoginIcon), aID, (Settings.Branch[Settings.AktBranch].BtnLoginIcon.equals("") ? false : aUserSettings), StdLabelColor);
            else if (aID == ID_LoginQR)
                PaintStdButton(aCont, aLay, aOCL, (Settings.Branch[Settings.AktBranch].BtnQRCap.equals("") ? "Login / QR Code" : Settings.Branch[Settings.AktBranch].BtnQRCap), (Settings.Branch[Settings.AktBranch].BtnQRIcon.equals("") ? "QR.png" : Settings.Branch[Settings.AktBranch].BtnQRIcon), aID, (Settings.Branch[Settings.AktBranch].BtnQRIcon.equals("") ? false : aUserSettings), StdLabelColor);
            else {
                if (Settings.Branch[Settings.AktBranch].Buttons[aID].Icon == 99)
                    // Separator breit
                    PaintSeparator();
                else if (Settings.Branch[Settings.AktBranch].Buttons[aID].Icon == 98)
                    // Separator small
                    PaintSeparatorSmall();
                else if (Settings.Branch[Settings.AktBranch].Buttons[aID].Icon == 12)
                    // Textblock (big font)
                    PaintStdLabel(aCont, aLay, Settings.Branch[Settings.AktBranch].Buttons[aID].Data, false,  ((Settings.Branch[Settings.AktBranch].Buttons[aID].BezColor.equals("")) ? StdLabelColor : Settings.Branch[Settings.AktBranch].Buttons[aID].BezColor));
                else if (Settings.Branch[Settings.AktBranch].Buttons[aID].Icon == 13)
                    // Textblock (big font / bold)
                    PaintStdLabel(aCont, aLay, Settings.Branch[Settings.AktBranch].Buttons[aID].Data, true,  ((Settings.Branch[Settings.AktBranch].Buttons[aID].BezColor.equals("")) ? StdLabelColor : Settings.Branch[Settings.AktBranch].Buttons[aID].BezColor));
                else if (Settings.Branch[Settings.AktBranch].Buttons[aID].Icon == 16)
                    // Einfache linie
                    PaintStdLine(aCont, aLay, Color.BLACK);
                else {
                    String lBezeichnung;
                    String lIcon;

                    // An empty caption takes the default for the code, and the default case leaves
                    // it empty.
                    if (Settings.Branch[Settings.AktBranch].Buttons[aID].Bez.equals("")) {
                        switch (Settings.Branch[Settings.AktBranch].Buttons[aID].Icon) {
                            case 1:
                                lBezeichnung = "Mail senden";
                                break;
                            case 3:
                                lBezeichnung = "Anrufen";
                                break;
                            case 4:
                                lBezeichnung = "SMS";
                                break;
                            case 5:
                            case 10:
                                lBezeichnung = "Online-Trainer";
                                break;
                            case 6:
                                lBezeichnung = "Verwaltung";
                                break;
                            case 7:
                                lBezeichnung = "Karte zeigen";
                                break;
                            case 8:

                                lBezeichnung = "QR Code";
                                break;
                            case 18:

                                lBezeichnung = "QRID";
                                break;
                            case 17:

                                lBezeichnung = "Nachrichten";
                                break;
                            case 11:
                                lBezeichnung = "Facebook";
                                break;
                            case 14:
                                lBezeichnung = "Anhänger";
                                break;
                            case 15:
                                lBezeichnung = "Fahrtenprotokoll";
                                break;
                            case 2:
                                lBezeichnung = "Webseite";
                                break;
                            case 9:
                                lBezeichnung = "Link";
                                break;
                            default:
                                lBezeichnung = "";
                                break;
                        }
                    } else
                        lBezeichnung = Settings.Branch[Settings.AktBranch].Buttons[aID].Bez;

                    // Codes 2 and 9 share the web icon, and 5 and 10 share the trainer icon.
                    // Without a custom file the standard name for the code is used.
                    if (Settings.Branch[Settings.AktBranch].Buttons[aID].AltIcon.equals("")) {
                        switch (Settings.Branch[Settings.AktBranch].Buttons[aID].Icon)
                        {
                            case 1:
                                lIcon = "Mail.png";
                                break;
                            case 2:
                            case 9:
                                lIcon = "Web.png";
                                break;
                            case 18:
                                lIcon = "QRID.png";
                                break;
                            case 3:
                                lIcon = "Phone.png";
                                break;
                            case 4:
                                lIcon = "SMS.png";
                                break;
                            case 5:
                            case 10:
                                lIcon = "Trainer.png";
                                break;
                            case 6:
                                lIcon = "Verwaltung.png";
                                break;
                            case 7:
                                lIcon = "Maps.png";
                                break;
                            case 8:
                                lIcon = "QR.png";
                                break;
                            case 11:
                                lIcon = "FB.png";
                                break;
                            case 14:
                                lIcon = "Anhaenger.png";
                                break;
                            case 15:
                                lIcon = "FBuch.png";
                                break;
                            case 17:
                                lIcon = "Nachricht.png";
                                break;
                            default:
                                lIcon = "";
                                break;
                        }
                    } else
                        lIcon = Settings.Branch[Settings.AktBranch].Buttons[aID].AltIcon;

                    // PicOverride is true only on the user menu with a custom icon, which matches
                    // where TryLogin stored the file.
                    PaintStdButton(aCont, aLay, aOCL, lBezeichnung, lIcon, aID, aUserSettings && !Settings.Branch[Settings.AktBranch].Buttons[aID].AltIcon.equals(""), ((Settings.Branch[Settings.AktBranch].Buttons[aID].BezColor.equals("")) ? StdLabelColor : Settings.Branch[Settings.AktBranch].Buttons[aID].BezColor));
                }
            }
        } // PaintButton


        /**
         * Builds and returns a new layout for the main or user menu, or null if anything throws.
         * It resets the cursor, points Settings at the chosen object and sizes the header and
         * footer pictures on the passed views. Then it draws the branch line, the branch's buttons
         * and the fixed entries, and finally inserts the background picture behind everything.
         */
        public RelativeLayout PaintScreen(boolean aUserSettings, ImageView IVFullPic, ImageView IVPicVar, ScrollView SVMain, Context aCont, View.OnClickListener aOCL, boolean ReloadImages) {
            // Funktion die einen Hauptbildschirm anzeigt.

            try {
                // aktHoehe starts at the screen height and loses the height of the header and
                // footer pictures, leaving the room the background should fill.
                int aktHoehe = CH;
                RelativeLayout lRelLay = new RelativeLayout(aCont);

                AktCol = 0;
                AktTop = 0;
                IconHeight = 0;

                if (aUserSettings)
                    Settings = UserSettings;
                else
                    Settings = MainSettings;

                if (Settings.PicFix) {
                    // Without ReloadImages, the bitmap from an earlier call is reused. If none
                    // exists, the size lookup below throws and PaintScreen returns null.
                    if (ReloadImages)
                    {
                        if (MyBmpFix!=null)
                        {
                            try {
                                // The view lets go of the old bitmap before it is recycled, so it
                                // does not keep drawing freed pixels.
                                IVFullPic.setImageBitmap(null);
                                MyBmpFix.recycle();
                                MyBmpFix = null;
                            } catch (Exception e) {
                            }
                        }

                        if (aUserSettings) {
                            try {
                                File lFile = new File(AppDataFolder + "AppFix.jpg");

                                if (lFile.exists()) {
                                    BitmapFactory.Options opt = new BitmapFactory.Options();
                                    opt.inSampleSize = 1;

                                    MyBmpFix = BitmapFactory.decodeFile(lFile.getAbsolutePath(), opt);
                                }
                            } catch (Exception e) {
                                DoLog("exception 4");
                            }
                        }
                        else
                        {
                            try
                            {
                                InputStream inputstream = getAssets().open("AppFix.jpg");
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inSampleSize = 1;

                                MyBmpFix = BitmapFactory.decodeStream(inputstream, null, opt);
                                inputstream.close();

                            } catch (Exception e) {
                                DoLog("exception 7");
                            }
                        }
                    }

                    int fullPicHoch = MyBmpFix.getHeight();
                    int fullPicBreit = MyBmpFix.getWidth();

                    IVFullPic.setImageBitmap(MyBmpFix);

                    ViewGroup.LayoutParams paramsFull = IVFullPic.getLayoutParams();
                    // The picture is scaled to the full width with its aspect ratio kept: an
                    // 800x200 picture on a 1080 px screen gets a height of 270 px.
                    paramsFull.height = Math.round(CW * (float) fullPicHoch / fullPicBreit);
                    aktHoehe -= Math.round((float) fullPicHoch * CW / fullPicBreit);

                    IVFullPic.setLayoutParams(paramsFull);

                } else
                    IVFullPic.setImageDrawable(null);

                if (Settings.PicBot) {
                    int fullPicHoch;
                    int fullPicBreit;

                    try {
                        Drawable myDrawable;

                        if (aUserSettings) {
                            myDrawable = Drawable.createFromPath(AppDataFolder + "AppBot.jpg");
                            fullPicBreit = myDrawable.getIntrinsicWidth();
                            fullPicHoch = myDrawable.getIntrinsicHeight();

                            IVPicVar.setImageDrawable(myDrawable);
                        } else {
                            InputStream inputstream = getAssets().open("AppBot.jpg");
                            myDrawable = Drawable.createFromStream(inputstream, null);
                            inputstream.close();
                            fullPicBreit = myDrawable.getIntrinsicWidth();
                            fullPicHoch = myDrawable.getIntrinsicHeight();

                            IVPicVar.setImageDrawable(myDrawable);
                        }
                    } catch (Exception e) {
                        fullPicBreit = 0;
                        fullPicHoch = 0;
                    }

                    ViewGroup.LayoutParams paramsFull = IVPicVar.getLayoutParams();
                    // If loading failed, both sizes are 0. The float division then gives NaN,
                    // which Math.round turns into 0, so the view gets zero height.
                    paramsFull.height = Math.round(CW * (float) fullPicHoch / fullPicBreit);
                    aktHoehe -= Math.round((float) fullPicHoch * CW / fullPicBreit);
                    IVPicVar.setLayoutParams(paramsFull);
                } else
                    IVPicVar.setImageDrawable(null);

                // Leaves a 3 ATOM gap at the top. The grid cursor was just reset to column 0.
                PaintSeparator();

                // With several branches, the current branch name is shown, followed by the entry
                // that changes it.
                if (Settings.AnzBranches > 1) {
                    // mehrere Standortwahl
                    PaintStdLabel(aCont, lRelLay, Settings.BranchBez + ": " + Settings.Branch[Settings.AktBranch].Bez, true,  StdLabelColor);
                    PaintButton(aUserSettings, aCont, lRelLay, aOCL, ID_ChooseBranch);
                }

                // Slots with code 0 are skipped, so empty and rejected entries leave no gap, and
                // the order follows the file.
                for (int i = 0; i <= MaxSettingsButtons; i++) {
                    if (Settings.Branch[Settings.AktBranch].Buttons[i].Icon > 0)
                        PaintButton(aUserSettings, aCont, lRelLay, aOCL, i);
                }

                if (aUserSettings) {
                    // The user menu always offers logout. Options appear only when OptOvrBrowser
                    // is 0, and end only when BtnEnd was in the file.
                    PaintButton(true, aCont, lRelLay, aOCL, ID_Logout);
                    if (UserSettings.OptOvrBrowser == 0)
                        PaintButton(aUserSettings, aCont, lRelLay, aOCL, ID_Settings);
                    if (UserSettings.BtnEnd) {
                        // In the grid, an end entry that would start a new row is moved to the
                        // middle column by skipping one cell.
                        if (UserSettings.Branch[UserSettings.AktBranch].Layout == 1) {
                            if (AktCol == 0)
                                PaintSeparatorSmall();
                        }
                        PaintButton(true, aCont, lRelLay, aOCL, ID_End);
                    }
                } else {
                    // QRLoginFirst decides whether the QR login entry comes before the form or
                    // after it.
                    if (MainSettings.QRLoginFirst)
                        PaintButton(aUserSettings, aCont, lRelLay, aOCL, ID_LoginQR);

                    if (!MainSettings.NoUNPW) {
                        PaintSeparator();

                        if (!MainSettings.LabelBeforeUN.equals(""))
                            PaintStdLabel(aCont, lRelLay, MainSettings.LabelBeforeUN, true,  StdLabelColor);

                        PaintStdLabel(aCont, lRelLay, "Benutzername:", false, StdLabelColor);
                        EditUserName = PaintStdEdit(aCont, lRelLay);
                        // The user name field starts filled with the current branch's
                        // UserNamePrefix.
                        EditUserName.setText(MainSettings.Branch[MainSettings.AktBranch].UserNamePrefix);
                        EditUserName.setId(ID_ETUserName);
                        PaintStdLabel(aCont, lRelLay, "Passwort:",  false, StdLabelColor);
                        EditPassword = PaintStdEdit(aCont, lRelLay);
                        EditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        EditPassword.setId(ID_ETPassword);
                        PaintSeparator();
                        PaintButton(false, aCont, lRelLay, aOCL, ID_Login);
                        // The login entry is looked up by id so that Enter in the password field
                        // can click it. In the grid layout this finds the icon or the caption
                        // carrying that id.
                        ButtonLogin = lRelLay.findViewById(ID_Login);

                        // Enter in the user name field moves focus to the password field. In the
                        // password field, Enter clicks the login entry. Only key-down is handled,
                        // so the matching key-up is not consumed.
                        EditUserName.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // If the event is a key-down event on the "enter" button
                                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                    EditUserName.clearFocus();
                                    EditPassword.requestFocus();
                                    return true;
                                }
                                return false;
                            }
                        });


                        EditPassword.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // If the event is a key-down event on the "enter" button
                                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                    EditPassword.clearFocus();
                                    ButtonLogin.performClick();
                                    return true;
                                }
                                return false;
                            }
                        });
                    }

                    if (!MainSettings.QRLoginFirst)
                        PaintButton(aUserSettings, aCont, lRelLay, aOCL, ID_LoginQR);
                    if (MainSettings.OptOvrBrowser == 0)
                        PaintButton(aUserSettings, aCont, lRelLay, aOCL, ID_Settings);
                    if (MainSettings.BtnEnd) {
                        if (MainSettings.Branch[MainSettings.AktBranch].Layout == 1) {
                            if (AktCol == 0)
                                // Separator small
                                PaintSeparatorSmall();
                        }
                        PaintButton(false, aCont, lRelLay, aOCL, ID_End);
                    }
                }

                // A half-filled last row is closed, so AktTop ends below all content, and 3 ATOM
                // more leave a gap at the bottom.
                if ((Settings.Branch[Settings.AktBranch].Layout == 1) && (AktCol != 0)) {
                    // Spaltenanzeige
                    AktTop = AktTop + IconHeight;
                    AktTop = AktTop + Math.round(ATOM * 3);
                    AktCol = 0;
                }

                // The background is added last because its height depends on the final AktTop.
                if (Settings.PicVar) {

                    if (ReloadImages)
                    {
                        // Alte Bitmap vor dem Neuladen freigeben
                        if (MyBmpVar!=null)
                        {
                            try {
                                MyBmpVar.recycle();
                                MyBmpVar = null;
                            } catch (Exception e) {

                            }
                        }

                        if (aUserSettings) {
                            try {
                                File lFile = new File(AppDataFolder + "AppVar.jpg");

                                if (lFile.exists()) {
                                    BitmapFactory.Options opt = new BitmapFactory.Options();
                                    // The background is decoded at half size per side, which is a
                                    // quarter of the pixels, while the header uses full size.
                                    opt.inSampleSize = 2;

                                    MyBmpVar = BitmapFactory.decodeFile(lFile.getAbsolutePath(), opt);
                                }
                            } catch (Exception e) {
                                DoLog("exception 4");
                            }
                        }
                        else
                        {
                            try
                            {
                                InputStream inputstream = getAssets().open("AppVar.jpg");
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inSampleSize = 2;

                                MyBmpVar = BitmapFactory.decodeStream(inputstream, null, opt);
                                inputstream.close();

                            } catch (Exception e) {
                                DoLog("exception 7");
                            }
                        }
                    }

                    ImageView myImg = new ImageView(aCont);

                    myImg.setId(ID_IVPicVar);

                    myImg.setImageBitmap(MyBmpVar);
                    // The tag records the content height before the view height is fixed below.
                    myImg.setTag(AktTop);

                    // The picture covers the screen room left after header and footer, or one
                    // pixel more than the content when the content is taller. With 1500 px left
                    // and content ending at 900 the height is 1500; with content at 1800 it is
                    // 1801.
                    if (aktHoehe > AktTop)
                        AktTop = aktHoehe;
                    else
                        AktTop++;

                    RelativeLayout.LayoutParams paramsFull = new RelativeLayout.LayoutParams(CW, AktTop);

                    // An die erste Postion
                    paramsFull.setMargins(0, 0, 0, 0);

                    myImg.setLayoutParams(paramsFull);

                    myImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Matrix matrix = myImg.getImageMatrix();

                    float imageWidth = myImg.getWidth() - myImg.getPaddingLeft() - myImg.getPaddingRight();
                    float imageHeight = myImg.getHeight() - myImg.getPaddingTop() - myImg.getPaddingBottom();

                    float Breite = myImg.getDrawable().getIntrinsicWidth();
                    float Hoehe = myImg.getDrawable().getIntrinsicHeight();

                    float skal;

                    // Skalierungsfaktor ermitteln
                    if (Breite * imageHeight > Hoehe * imageWidth)
                        skal = imageHeight / Hoehe;
                    else
                        skal =  imageWidth / Breite;

                    matrix.setScale(skal, skal);
                    myImg.setImageMatrix(matrix);
                    // Index 0 makes the picture the first child, so RelativeLayout draws it behind
                    // every menu view.
                    lRelLay.addView(myImg, 0);

                } // Settings.PicVar

                return lRelLay;
            } catch (Exception e) {
                // abort PaintScreen
                DoLog("PaintScreen Exception: " + e.getLocalizedMessage());
                // Any exception abandons the whole screen. The caller gets null, and the message
                // goes to the debug log.
                return null;
            }
        } // PaintScreen

    } // TSettings



    /**
     * Holds the external browser choice and stores it as 0 or 1 on the first line of Options.txt
     * in the data folder.
     */
    public class TOptions {

        public boolean ExternalBrowser;

        public TOptions() {
            ExternalBrowser = false;
        }


        /**
         * Any number other than 0 means true. 0, an empty file or text that is not a number means
         * false. A missing file or a read error leaves the current value unchanged.
         */
        public void ReadOptions() {
            // Funktion laedt die Option externer Browser

            File lFile = new File(AppDataFolder + OptionsFile);
            if (lFile.exists()) {

                try {

                    BufferedReader inputReader = new BufferedReader(new FileReader(lFile));
                    String inputString;
                    inputString = inputReader.readLine();

                    if (StL(inputString) == 0)
                        ExternalBrowser = false;
                    else
                        ExternalBrowser = true;

                    inputReader.close();
                } catch (Exception e) {
                }

            }
        } // ReadOptions


        /**
         * Replaces the file with a single digit, which ReadOptions turns back into the flag.
         */
        public void WriteOptions() {
            // Funktion speichert die Option externer Browser

            if (ExternalBrowser)
                StringToFile(AppDataFolder + OptionsFile, "1");
            else
                StringToFile(AppDataFolder + OptionsFile, "0");

        } // WriteOptions


        public void ClearOptions() {
            // Clears all options, before reading data

            ExternalBrowser = false;
        } // ClearOptions

    } // TOptions

    /**
     * Sends aBody as a POST over HTTPS and returns the response text with each line ending in a
     * newline, or null. A status other than 200, a URL that does not open an HTTPS connection (the
     * cast throws) or any network error gives null. aTimeOut limits each read in milliseconds, and
     * an opened connection is disconnected in finally.
     */
    public String INSimpleWebPOSTRequest(String webUrl, String aBody, int aTimeOut) {
        // Einfacher POST-Request, aber mit SSL

        HttpsURLConnection c = null;
        String ret = null;

        try {

            URL postUrl = new URL(webUrl);
            c = (HttpsURLConnection) postUrl.openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setReadTimeout(aTimeOut);

            // Fixed-length streaming declares the body length up front and sends the body without
            // buffering it first.
            c.setFixedLengthStreamingMode(aBody.getBytes().length);

            OutputStream os = c.getOutputStream();
            os.write(aBody.getBytes("UTF-8"));
            os.close();

            int j = c.getResponseCode();

            if (j == 200) {
                InputStream in = new BufferedInputStream(c.getInputStream());

                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();

                try {

                    // readLine drops the line endings, and the loop adds "\n" after each line, so
                    // "OK\r\nx" comes back as "OK\nx\n".
                    String puffer = br.readLine();
                    while (puffer != null) {
                        result.append(puffer + "\n");
                        puffer = br.readLine();
                    }
                    in.close();
                    ret = result.toString();
                } catch (IOException e) {
                }

            } else
                return null;
        } catch (Exception e) {
        } finally {
            if (c != null)
                c.disconnect();
        }
        return ret;
    } // INSimpleWebPOSTRequest



    public void trustEveryone() {
        // Keine eigene Zertifikatsprüfung; es gilt die Standardprüfung des Systems
    } // function trustEveryone


    /**
     * Fetches pending push messages in the background and appends them to messages.txt. The worker
     * thread reads the registration id and posts it, and the result is handled on the main thread
     * after the task ends. The call returns at once, so the file changes only later.
     */
    public void getMessages (){

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... aParams) {

                // The endpoint is fixed, and the registration id travels in the form body as
                // regid.
                String MessageUrl = "https://push20.example/push/PushTest.php";

                String s = "";

                // Without the file, or on a read error, the id sent is empty. The request is still
                // made.
                File lFile = new File(AppDataFolder + PushRegFile);
                if (lFile.exists()) {
                    try {
                        BufferedReader inputReader = new BufferedReader(new FileReader(lFile));
                        s = inputReader.readLine();
                        inputReader.close();
                    } catch (IOException ex) {
                        s = "";
                    }
                }

                return INSimpleWebPOSTRequest(MessageUrl, "action=getMessage&regid=" + s, 3000);
            }

            @Override
            protected void onPostExecute(String content) {
                String test;

                try {
                    // The reply is URL-decoded as UTF-8. A null reply or a malformed escape is
                    // caught and becomes empty text, which is still appended.
                    test = URLDecoder.decode(content, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    test = "";
                }

                // Closing body tags are turned into spaces before the text is stored.
                test = test.replace("</body>", " ");

                String zeile = "";
                String zeile2 = "";

                File lFile = new File(GlobalMethods.this.AppDataFolder  + messagefile);
                if (lFile.exists()) {
                    try {
                        BufferedReader inputReader1 = new BufferedReader(new FileReader(lFile));

                        zeile = inputReader1.readLine();


                        // The old file is read line by line and rebuilt with a newline before each
                        // line. The new text follows after one more newline, and the whole file is
                        // rewritten through StringToFile.
                        while (zeile != null) {
                            zeile2 = zeile2 + "\n" +zeile;
                            zeile = inputReader1.readLine();
                        }
                        inputReader1.close();
                    } catch (Exception ex) {

                    }
                }

                zeile2 = zeile2 + "\n" + test;

                StringToFile(GlobalMethods.this.AppDataFolder  + messagefile, zeile2);

            }
        }.execute();
    }


}
