/*
 * Keeps four driving logbooks. Each logbook is a fixed array of entries stored as
 * semicolon-separated text in the app's files folder. The activity shows the chosen logbook as a
 * table, lets the user add, edit and delete entries through a dialog, and can export it as an HTML
 * page that it shares. ChooseFB sets AktFB and calls BuildUp to render it. A row tap or the New
 * button fills the shared scratch entry AktFBLine and opens OpenInputDialog. The dialog buttons
 * copy the fields back into AktFBLine and hand off to AfterDialogAdd, AfterDialogChg or
 * AfterDialogDel, which validate, write into AktFB.Lines, call SaveToFile and rebuild the table.
 */
package at.dorvimex.SchwedenApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity is the click listener for every table row and cell. The view id that AddLineToRow
 * assigns is the entry index, so the onClick method at the end can map a tap straight to
 * AktFB.Lines.
 */
public class FBuchActivity extends Activity implements View.OnClickListener {
	 
	/**
	 * Set in onCreate before any TFBuch is built, because each constructor reads its file from
	 * this folder at once. It ends with a slash, so file names are appended directly.
	 */
	public String AppDataFolder;
	/**
	 * Each TFBuch holds MaxFBuchLines+1 slots, indexes 0 to 100, which is why the loops run with
	 * <=. Adding is refused once the first free slot reaches index 100, so at most 100 entries can
	 * be added.
	 */
	public final int MaxFBuchLines = 100;
	public final String FBChosenFile = "FBChosen.txt";
	public final String WarningSeenFile = "Warning.txt";
	public final int ID_InputDialog = 11000;
	/**
	 * Blocks a second input dialog while one is open. The dialog's button and cancel handlers, and
	 * those of the delete confirmation, reset it to false.
	 */
	public boolean IsInInputDialog = false;
	 
	/**
	 * One TFBuch per selectable logbook, each bound to its own file name. The index order matches
	 * the picker items in ChooseFB.
	 */
	public TFBuch FBL;
	public TFBuch FBL171;
	public TFBuch FBL172;
	public TFBuch FBL173;
	/**
	 * Stays null until ChooseFB assigns one of the four logbooks. The New button is enabled only
	 * in BuildUp, which runs after that assignment, and table rows exist only after BuildUp.
	 */
	public TFBuch AktFB;
	/**
	 * Scratch entry shared by the input dialog and the validators. It is filled from a tapped row,
	 * from the New button's defaults or from the dialog fields, and is copied into AktFB.Lines
	 * only after validation succeeds.
	 */
	public TFBuchLine AktFBLine;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getFilesDir() is converted to a string by concatenation and gets the subfolder appended.
		AppDataFolder = ""+getFilesDir()+"/SchwedenApp/";
		File PersonFolderCheck = new File(AppDataFolder);
		// mkdir creates only the last level; the parent is the app's files directory.
		if (!PersonFolderCheck.exists()) {
			PersonFolderCheck.mkdir();
		}
		
		setContentView(R.layout.activity_fbuch);
		// Each constructor loads its file immediately, so it relies on AppDataFolder being set
		// above.
		FBL = new TFBuch("FBL.txt");
		FBL171 = new TFBuch("FBL171.txt");
		FBL172 = new TFBuch("FBL172.txt");
		FBL173 = new TFBuch("FBL173.txt");
		AktFB = null;
		AktFBLine = new TFBuchLine();
		
		Button ChsFBBtn = findViewById(R.id.btn_chsfb);
		ChsFBBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChooseFB(-1);
			}
		});
		
		Button ExportBtn = findViewById(R.id.btn_export);
		ExportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExportFB();
			}
		});
		
		final Button NewBtn = findViewById(R.id.btn_new);
		// Disabled until BuildUp runs, so the handler below never runs while AktFB is still null.
		NewBtn.setEnabled(false);
		NewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int line; Boolean IsOk;
				
				IsOk = true;
				// A new entry starts with today's date and empty fields; kmvon and KZ may be
				// carried over from the last entry below.
				AktFBLine.Datum = new Date();
				AktFBLine.kmvon = 0;
				AktFBLine.kmbis = 0;
				AktFBLine.KZ = "";
				AktFBLine.Zeit = "";
				AktFBLine.Strecke = "";
				AktFBLine.Zustand = "";

				// Used entries are packed from index 0, so the first slot with kmvon 0 is where
				// the new entry goes. For example, three stored entries give line = 3.
				line=0;
				while ((line<=MaxFBuchLines) && (AktFB.Lines[line].kmvon>0)) {
					line++;
				}
				
				if (line != 0) {
					// With 100 entries the add is refused here, before the dialog opens.
					if (line >= MaxFBuchLines) {
						MessageBox("Fehler", "Maximale Anzahl von Logbucheinträgen erreicht!");
						IsOk = false;
					} else {
						// Continues from the previous entry. If it ended at 12345 km, the new
						// entry starts at 12345 and reuses its KZ.
						AktFBLine.kmvon = AktFB.Lines[line-1].kmbis;
						AktFBLine.KZ = AktFB.Lines[line-1].KZ;
					}
				}
				
				if (IsOk) {
					OpenInputDialog(-1);
				}
			}
		});
		
		// Restores the last chosen logbook. A stored -1, or a missing file, opens the picker
		// instead.
		ChooseFB(ReadFBChosen());
	}
	
	/**
	 * Parses dd.MM.yyyy, the same pattern DateToStr writes, for both the saved file and the
	 * dialog. SimpleDateFormat is lenient by default, so a day such as 32 rolls into the next
	 * month instead of failing.
	 */
	private Date StrToDate(String DStr) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		Date d = new Date();
		try {
			d = sdf.parse(DStr);
		} catch (ParseException e) {
			e.printStackTrace();
			// Ungültiges Datum: 1970, das CheckDialogInput abweist
			d = new Date(0);
		}
		return d;
	}
	
	/**
	 * Shares its pattern with StrToDate, so dates round-trip through the file and the dialog
	 * fields.
	 */
	private String DateToStr(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		return sdf.format(d);
	}
	
	/**
	 * Returns 0 for null, empty or non-numeric text. Callers rely on this: a kmvon of 0 marks a
	 * free slot and is rejected by CheckDialogInput.
	 */
	public int StL(String s) {
    	try {
    		return Integer.parseInt(s);
    	} catch (Exception e) {
    		return 0;
    	}
    }
	
	/**
	 * Values outside -1..4 are stored as -1. ReadFBChosen applies the same range, and ChooseFB
	 * then narrows it to its four items, so a stored 4 still opens the picker.
	 */
	public void WriteFBChosen(int FB) {
		int fb;
		
		if ((FB < -1) || (FB > 4)) {
			fb = -1;
		} else {
			fb = FB;
		}
		StringToFile(AppDataFolder+FBChosenFile, Integer.toString(fb));
	}
	
	/**
	 * Returns -1 when the file is missing, unreadable or out of range.
	 */
	public int ReadFBChosen() {
		File FBCh = new File(AppDataFolder+FBChosenFile);
		BufferedReader br;
		int Res;
		
		Res = -1;
		if (FBCh.exists()) {
			try {
				br = new BufferedReader(new FileReader(FBCh));
				// An empty file makes readLine return null, and StL turns that into 0, which
				// selects the first logbook.
				Res = StL(br.readLine());
				if ((Res < -1) || (Res > 4)) {
					Res = -1;
				}
				br.close();
			} catch (Exception e) {
			}
		}
		
		return Res;
	}
	
	/**
	 * Returns the stored number, or -1 when there is no file or it cannot be read. Only 1 counts
	 * as seen in ExportFB.
	 */
	public int ReadWarningSeen() {
		File WSCh = new File(AppDataFolder+WarningSeenFile);
		BufferedReader br;
		int Res;
		
		Res = -1;
		if (WSCh.exists()) {
			try {
				br = new BufferedReader(new FileReader(WSCh));
				Res = StL(br.readLine());
				br.close();
			} catch (Exception e) {
			}
		}
		
		return Res;
	}
	
	/**
	 * Writes 1, the one value ExportFB treats as "notice already shown".
	 */
	public void WriteWarning() {
		StringToFile(AppDataFolder+WarningSeenFile, Integer.toString(1));
	}
	
	/**
	 * An index 0..3 selects that logbook directly; anything else shows a picker. Both paths set
	 * the button text, persist the choice and rebuild the table.
	 */
	public void ChooseFB(int sFB) {
		// Charsequenz für die Protokolle
		final CharSequence[] Items = {	"L (Duale Ausbildung)",
										"L17, 1. Protokoll - 1000 km",
										"L17, 2. Protokoll - 1000 km",
										"L17, 3. Protokoll - 1000 km"};
		int NFB;
		
		// For example, a stored 4 becomes -1 here and the picker is shown.
		if ((sFB < -1) || (sFB >= Items.length)) {
			NFB = -1;
		} else {
			NFB = sFB;
		}
		
		if (NFB == -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Protokoll wählen");
		    // If the picker is dismissed without a choice, AktFB is left unchanged; at first start
		    // it stays null and the New button stays disabled.
		    builder.setItems(Items, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int item) {
		        	// Den Button mit dem gewählten Text beschreiben
		        	((Button) findViewById(R.id.btn_chsfb)).setText(Items[item]);
		        	// Welches Protokoll wurde gewählt?
		        	switch (item) {
		        	case 0:
		        		AktFB = FBL;
		        		break;
		        	case 1:
		        		AktFB = FBL171;
		        		break;
		        	case 2:
		        		AktFB = FBL172;
		        		break;
		        	case 3:
		        		AktFB = FBL173;
		        		break;
		        	}
		        	// Persisted so the next onCreate reopens this logbook.
		        	WriteFBChosen(item);
		        	BuildUp();
		        }
		    });
		    builder.show();
		} else {
			((Button) findViewById(R.id.btn_chsfb)).setText(Items[NFB]);
			switch (NFB) {
        	case 0:
        		AktFB = FBL;
        		break;
        	case 1:
        		AktFB = FBL171;
        		break;
        	case 2:
        		AktFB = FBL172;
        		break;
        	case 3:
        		AktFB = FBL173;
        		break;
        	}
			WriteFBChosen(NFB);
        	BuildUp();
		}
	}
	
	/**
	 * Builds one table row of eight TextViews. The row and each cell get the same id and this
	 * activity as click listener, so a tap anywhere on the row reaches onClick with that id.
	 * Columns 2 to 4 are right-aligned and column 5 is centred. Header and total rows pass id -1,
	 * which onClick ignores.
	 */
	public void AddLineToRow(TableLayout TL, int id, int TextColor, int BGColor, String Str1, String Str2, String Str3, String Str4, String Str5, String Str6, String Str7, String Str8) {
		TableRow TRow = new TableRow(FBuchActivity.this);
		TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT); 
		TRow.setLayoutParams(trlp);
		TRow.setId(id);
		TRow.setOnClickListener(FBuchActivity.this);
		
		TextView ZLbl1 = new TextView(FBuchActivity.this);
		ZLbl1.setText(Str1);
		ZLbl1.setTextSize(10);
		ZLbl1.setTextColor(TextColor);
		ZLbl1.setBackgroundColor(BGColor);
		ZLbl1.setId(id);
		ZLbl1.setOnClickListener(FBuchActivity.this);
		TRow.addView(ZLbl1);
		
		TextView ZLbl2 = new TextView(FBuchActivity.this);
		ZLbl2.setText(Str2);
		ZLbl2.setTextSize(10);
		ZLbl2.setTextColor(TextColor);
		ZLbl2.setBackgroundColor(BGColor);
		ZLbl2.setGravity(Gravity.RIGHT);
		ZLbl2.setId(id);
		ZLbl2.setOnClickListener(FBuchActivity.this);
		TRow.addView(ZLbl2);
		
		TextView ZLbl3 = new TextView(FBuchActivity.this);
		ZLbl3.setText(Str3);
		ZLbl3.setTextSize(10);
		ZLbl3.setTextColor(TextColor);
		ZLbl3.setBackgroundColor(BGColor);
		ZLbl3.setGravity(Gravity.RIGHT);
		ZLbl3.setId(id);
		ZLbl3.setOnClickListener(FBuchActivity.this);
		TRow.addView(ZLbl3);
		
		TextView ZLbl4 = new TextView(FBuchActivity.this);
		ZLbl4.setText(Str4);
		ZLbl4.setTextSize(10);
		ZLbl4.setTextColor(TextColor);
		ZLbl4.setBackgroundColor(BGColor);
		ZLbl4.setGravity(Gravity.RIGHT);
		ZLbl4.setId(id);
		ZLbl4.setOnClickListener(FBuchActivity.this);
		TRow.addView(ZLbl4);
		
		TextView ZLbl5 = new TextView(FBuchActivity.this);
		ZLbl5.setText(Str5);
		ZLbl5.setTextSize(10);
		ZLbl5.setTextColor(TextColor);
		ZLbl5.setBackgroundColor(BGColor);
		ZLbl5.setGravity(Gravity.CENTER);
		ZLbl5.setId(id);
		ZLbl5.setOnClickListener(FBuchActivity.this);
		TRow.addView(ZLbl5);
		
		TextView ZLbl6 = new TextView(FBuchActivity.this);
		ZLbl6.setText(Str6);
		ZLbl6.setTextSize(10);
		ZLbl6.setTextColor(TextColor);
		ZLbl6.setBackgroundColor(BGColor);
		ZLbl6.setId(id);
		ZLbl6.setOnClickListener(FBuchActivity.this);
		TRow.addView(ZLbl6);
		
		TextView ZLbl7 = new TextView(FBuchActivity.this);
		ZLbl7.setText(Str7);
		ZLbl7.setTextSize(10);
		ZLbl7.setTextColor(TextColor);
		ZLbl7.setBackgroundColor(BGColor);
		ZLbl7.setId(id);
		ZLbl7.setOnClickListener(FBuchActivity.this);
		TRow.addView(ZLbl7);
		
		TextView ZLbl8 = new TextView(FBuchActivity.this);
		ZLbl8.setText(Str8);
		ZLbl8.setTextSize(10);
		ZLbl8.setTextColor(TextColor);
		ZLbl8.setBackgroundColor(BGColor);
		ZLbl8.setId(id);
		ZLbl8.setOnClickListener(FBuchActivity.this);
		TRow.addView(ZLbl8);
		
		TL.addView(TRow);
	}
	
	/**
	 * Rebuilds the whole table from AktFB: a header, one row per used slot, then a total row. For
	 * entries 1000→1050 and 1050→1120, the rows show 50 and 70 and the total shows 120. Rows with
	 * odd indexes are black and rows with even indexes dark grey.
	 */
	public void BuildUp() {
		int line, kmges;
		
		// Button "Neuer Eintrag" aktivieren
		((Button) findViewById(R.id.btn_new)).setEnabled(true);
		TableLayout TLayout = findViewById(R.id.tableLayout1);
		// Inhalte des TableLayouts löschen:
		TLayout.removeAllViews();
		AddLineToRow(TLayout, -1, Color.BLACK, Color.GREEN, "Datum", "km von", "km bis", "km", "Kennzeichen", "Tageszeit", "Fahrtstrecke / -ziel", "Straßenzustand / Witterung");
		
		kmges = 0;
		// Scans every slot and skips those with kmvon 0, so a free slot in the middle does not end
		// the table.
		for (line=0; line<=MaxFBuchLines; line++) {
			if (AktFB.Lines[line].kmvon > 0) {
				AddLineToRow(TLayout, line, Color.WHITE, line%2==1?Color.BLACK:Color.DKGRAY, DateToStr(AktFB.Lines[line].Datum), KMToStr(AktFB.Lines[line].kmvon), KMToStr(AktFB.Lines[line].kmbis), KMToStr(AktFB.Lines[line].kmbis - AktFB.Lines[line].kmvon), AktFB.Lines[line].KZ, AktFB.Lines[line].Zeit, AktFB.Lines[line].Strecke, AktFB.Lines[line].Zustand);
				kmges += AktFB.Lines[line].kmbis - AktFB.Lines[line].kmvon;
			}
		}
		
		// The total row appears only when some distance was driven, so an empty logbook shows just
		// the header.
		if (kmges > 0) {
			AddLineToRow(TLayout, -1, Color.BLACK, Color.GREEN, "", "", "", KMToStr(kmges), "", "", "", "");
		}
	}
	
	/**
	 * line -1 opens the add form; any other value edits that index. The fields are filled from
	 * AktFBLine, so callers must set AktFBLine first.
	 */
	public void OpenInputDialog(final int line) {
		if (!IsInInputDialog) {
			IsInInputDialog = true;
			LayoutInflater dlg_inflater = LayoutInflater.from(FBuchActivity.this);
			// Inflated without a parent; the AlertDialog supplies the container when setView is
			// used.
			final View DialogLayout = dlg_inflater.inflate(R.layout.activity_fbuch_dlg, null);
			
			((EditText) DialogLayout.findViewById(R.id.et_Datum)).setText(DateToStr(AktFBLine.Datum));
			// A km value of 0 means "not set" and is shown as an empty field instead of "0".
			if (AktFBLine.kmvon > 0) {
				((EditText) DialogLayout.findViewById(R.id.et_kmvon)).setText(Integer.toString(AktFBLine.kmvon));
			} else {
				((EditText) DialogLayout.findViewById(R.id.et_kmvon)).setText("");
			}
			if (AktFBLine.kmbis > 0) {
				((EditText) DialogLayout.findViewById(R.id.et_kmbis)).setText(Integer.toString(AktFBLine.kmbis));
			} else {
				((EditText) DialogLayout.findViewById(R.id.et_kmbis)).setText("");
			}
			
			((EditText) DialogLayout.findViewById(R.id.et_KZ)).setText(AktFBLine.KZ);
			((EditText) DialogLayout.findViewById(R.id.et_Zeit)).setText(AktFBLine.Zeit);
			((EditText) DialogLayout.findViewById(R.id.et_Strecke)).setText(AktFBLine.Strecke);
			((EditText) DialogLayout.findViewById(R.id.et_Zustand)).setText(AktFBLine.Zustand);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Add mode. The button copies every field back into AktFBLine, and AfterDialogAdd then
			// validates and stores it.
			if (line == -1) {
				builder.setTitle("Eintrag hinzufügen").setView(DialogLayout).setPositiveButton("Hinzufügen", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	// An unparseable date becomes epoch time and unparseable km become 0;
				    	// CheckDialogInput rejects both.
				    	AktFBLine.Datum = StrToDate(((EditText)(((Dialog) dialog).findViewById(R.id.et_Datum))).getText().toString());
				    	AktFBLine.kmvon = StL(((EditText)(((Dialog) dialog).findViewById(R.id.et_kmvon))).getText().toString());
				    	AktFBLine.kmbis = StL(((EditText)(((Dialog) dialog).findViewById(R.id.et_kmbis))).getText().toString());
				    	// KZ is upper-cased on entry, so the same-KZ searches in AfterDialogAdd
				    	// and AfterDialogChg match however the user typed it.
				    	AktFBLine.KZ = ((EditText)(((Dialog) dialog).findViewById(R.id.et_KZ))).getText().toString().toUpperCase(Locale.getDefault());
				    	AktFBLine.Zeit = ((EditText)(((Dialog) dialog).findViewById(R.id.et_Zeit))).getText().toString();
				    	AktFBLine.Strecke = ((EditText)(((Dialog) dialog).findViewById(R.id.et_Strecke))).getText().toString();
				    	AktFBLine.Zustand = ((EditText)(((Dialog) dialog).findViewById(R.id.et_Zustand))).getText().toString();
				    	
				    	AfterDialogAdd();
				    	// Reset after AfterDialogAdd returns. Its error dialog reopens the form
				    	// only when its OK is tapped, by which time the flag is false again.
				    	IsInInputDialog = false; 
				    }
	
				 });
			} else {
				builder.setTitle("Eintrag ändern");
				builder.setView(DialogLayout);
				builder.setPositiveButton("ändern", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	AktFBLine.Datum = StrToDate(((EditText)(((Dialog) dialog).findViewById(R.id.et_Datum))).getText().toString());
				    	AktFBLine.kmvon = StL(((EditText)(((Dialog) dialog).findViewById(R.id.et_kmvon))).getText().toString());
				    	AktFBLine.kmbis = StL(((EditText)(((Dialog) dialog).findViewById(R.id.et_kmbis))).getText().toString());
				    	AktFBLine.KZ = ((EditText)(((Dialog) dialog).findViewById(R.id.et_KZ))).getText().toString().toUpperCase(Locale.getDefault());
				    	AktFBLine.Zeit = ((EditText)(((Dialog) dialog).findViewById(R.id.et_Zeit))).getText().toString();
				    	AktFBLine.Strecke = ((EditText)(((Dialog) dialog).findViewById(R.id.et_Strecke))).getText().toString();
				    	AktFBLine.Zustand = ((EditText)(((Dialog) dialog).findViewById(R.id.et_Zustand))).getText().toString();
				    	
				    	// Passes the edited index so AfterDialogChg can check it against the
				    	// neighbouring entries.
				    	AfterDialogChg(line);
				    	IsInInputDialog = false; 
				    }
	
				 });
				// Delete reads only the date, to show it in the confirmation; other edits in the
				// form are discarded. IsInInputDialog stays true until the confirmation is
				// answered or cancelled.
				builder.setNeutralButton("Löschen", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	AktFBLine.Datum = StrToDate(((EditText)(((Dialog) dialog).findViewById(R.id.et_Datum))).getText().toString());
				    	
				    	AlertDialog.Builder builder2 = new AlertDialog.Builder(FBuchActivity.this);
						builder2.setTitle("Löschen bestätigen");
						builder2.setMessage("Sie wollen den Eintrag vom "+DateToStr(AktFBLine.Datum) + " löschen. Sind Sie sicher?");
						builder2.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Removal happens only on confirmation; AfterDialogDel shifts the
								// following entries down.
								AfterDialogDel(line);
								IsInInputDialog = false; 
							}
						});
						builder2.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								IsInInputDialog = false; 
							}
						});
						builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								IsInInputDialog = false;
							}
						});
						AlertDialog alert = builder2.create();
						alert.show();
				    }
	
				 });
			}
			// dialog.cancel() also fires the OnCancelListener below, so the flag is reset by both
			// paths.
			builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	dialog.cancel();
			    	IsInInputDialog = false; 
			    }
	
			 });
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					IsInInputDialog = false;
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Checks run in order and the first failure wins; the method returns "" when all pass. For
	 * example, kmvon 500 and kmbis 500 pass the first three checks and fail the last.
	 */
	public String CheckDialogInput() {
		String ErrMsg = "";
		
		// The epoch date that StrToDate returns for bad input falls before this cutoff, so a bad
		// date is reported here.
		if (AktFBLine.Datum.before(StrToDate("01.01.2014"))) {
			ErrMsg = "Bitte geben Sie ein gültiges Datum an.";
		} else if (AktFBLine.kmvon <= 0) {
			ErrMsg = "Der 'km-Stand von' muss größer als 0 sein.";
		} else if (AktFBLine.kmbis <= 0) {
			ErrMsg = "Der 'km-Stand bis' muss größer als 0 sein.";
		} else if (AktFBLine.kmvon >= AktFBLine.kmbis) {
			ErrMsg = "Der 'km-Stand bis' ("+KMToStr(AktFBLine.kmbis)+") muss größer sein, als 'km-Stand von' ("+KMToStr(AktFBLine.kmvon)+").";
		}
		
		return ErrMsg;
	}
	
	/**
	 * Validates AktFBLine, appends it at the first free slot, saves and rebuilds the table. On a
	 * validation error it shows the message and reopens the add form, with AktFBLine still holding
	 * the typed values so the user can correct them.
	 */
	public void AfterDialogAdd() {
		String ErrMsg;
		Boolean IsOk;
		int line;

		ErrMsg = CheckDialogInput();
		
		line=0; IsOk = true;
		// Gibt es Probleme mit dem Datum oder km-Stand?
		if (ErrMsg.equals("")) {
			// Erste freie Zeile suchen
			line = 0;
			// Same first-free-slot search as the New button, repeated because the logbook is read
			// again at confirm time.
			while ((line<=MaxFBuchLines) && (AktFB.Lines[line].kmvon>0)) {
				line++;
			}
			
			// Wird nicht vor dem ersten Eintrag eingefügt?
			if (line != 0) {
				// Limit reached: the message is shown, IsOk becomes false and the form is not
				// reopened.
				if (line >= MaxFBuchLines) {
					MessageBox("Fehler", "Maximale Anzahl von Logbucheinträgen erreicht!");
					IsOk = false;
				} else {
					// Das Datum muss größer als das letzte sein:
					if (AktFBLine.Datum.before(AktFB.Lines[line-1].Datum)) {
						ErrMsg = "Das Datum ("+DateToStr(AktFBLine.Datum)+") muss nach dem vorigen Eintrag sein ("+DateToStr(AktFB.Lines[line-1].Datum)+")!";
					} else {
						// Den letzten Eintrag mit dem gleichen Kennzeichen suchen
						int rsLine = line-1;
						// Walks back to the most recent entry with the same KZ; entries with other
						// KZ values do not constrain kmvon. For example, with KZ A 100→200
						// followed by KZ B 50→80, a new A entry starting at 150 finds index 0 and
						// fails because 150 < 200. The date check above uses before(), so an entry
						// on the same day as the previous one is allowed.
						while ((rsLine>=0) && (!AktFB.Lines[rsLine].KZ.equals(AktFBLine.KZ))) {
							rsLine--;
						}
						// Wenn es diesen gibt, muss der km-Stand stimmen:
						if ((rsLine>=0) && (AktFBLine.kmvon < AktFB.Lines[rsLine].kmbis)) {
							ErrMsg = "Der 'km-Stand von' ("+KMToStr(AktFBLine.kmvon)+") muss nach dem vorigen Eintrag sein ("+KMToStr(AktFB.Lines[rsLine].kmbis)+")!";
						}
					}
				}
			}
		}
		
		// IsOk false means the limit message was already shown, so neither branch runs.
		if (IsOk && ErrMsg.equals("")) {
			// Datensatz einfügen
			AktFB.Lines[line].Datum = AktFBLine.Datum;
			AktFB.Lines[line].kmvon = AktFBLine.kmvon;
			AktFB.Lines[line].kmbis = AktFBLine.kmbis;
			AktFB.Lines[line].KZ = AktFBLine.KZ;
			AktFB.Lines[line].Zeit = AktFBLine.Zeit;
			AktFB.Lines[line].Strecke = AktFBLine.Strecke;
			AktFB.Lines[line].Zustand = AktFBLine.Zustand;
			// Protokoll sichern
			AktFB.SaveToFile();
			// Protokoll neu anzeigen
			BuildUp();
		} else if (IsOk) {
			// Fehlermeldung
			AlertDialog.Builder builder2 = new AlertDialog.Builder(FBuchActivity.this);
			builder2.setTitle("Fehler");
			builder2.setMessage(ErrMsg);
			builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Reopens the add form; its fields come from AktFBLine, which still holds the
					// rejected input.
					OpenInputDialog(-1);
				}
			});
			AlertDialog alert2 = builder2.create();
			alert2.show();
		}
	}
	
	/**
	 * Works like AfterDialogAdd, but checks both neighbours. The previous entry bounds the date
	 * and the previous same-KZ entry bounds kmvon; the next entry bounds the date and the next
	 * same-KZ entry bounds kmbis.
	 */
	public void AfterDialogChg(final int line) {
		String ErrMsg;

		ErrMsg = CheckDialogInput();
		
		// Gibt es Probleme mit dem Datum oder km-Stand?
		if (ErrMsg.equals("")) {
			// Index 0 has no predecessor to compare with.
			if (line > 0) {
				// Das Datum muss größer als das letzte sein:
				if (AktFBLine.Datum.before(AktFB.Lines[line-1].Datum)) {
					ErrMsg = "Das Datum ("+DateToStr(AktFBLine.Datum)+") muss nach dem vorigen Eintrag sein ("+DateToStr(AktFB.Lines[line-1].Datum)+")!";
				} else {
					// Den letzten Eintrag mit dem gleichen Kennzeichen suchen
					int rsLine = line-1;
					while ((rsLine>=0) && (!AktFB.Lines[rsLine].KZ.equals(AktFBLine.KZ))) {
						rsLine--;
					}
					// Wenn es diesen gibt, muss der km-Stand stimmen:
					if ((rsLine>=0) && (AktFBLine.kmvon < AktFB.Lines[rsLine].kmbis)) {
						ErrMsg = "Der 'km-Stand von' ("+KMToStr(AktFBLine.kmvon)+") muss nach dem vorigen Eintrag sein ("+KMToStr(AktFB.Lines[rsLine].kmbis)+")!";
					}
				}
			}
			// Keeps line+1 inside the 101-slot array.
			if (line < MaxFBuchLines) {
				// The forward checks run only when a used entry follows. If both the backward and
				// forward checks fail, the forward message replaces the backward one.
				if (AktFB.Lines[line+1].kmvon > 0) {
					// Das Datum muss kleiner als das nächste sein:
					if (AktFB.Lines[line+1].Datum.before(AktFBLine.Datum)) {
						ErrMsg = "Das Datum ("+DateToStr(AktFBLine.Datum)+") muss vor dem nächsten Eintrag sein ("+DateToStr(AktFB.Lines[line+1].Datum)+")!";
					} else {
						// Den nächsten Eintrag mit dem gleichen Kennzeichen suchen
						int rsLine = line+1;
						// Searches forward for the next entry with the same KZ. The kmvon > 0 test
						// below makes sure a free slot whose old KZ happens to match is not used
						// as a bound.
						while ((rsLine<=MaxFBuchLines) && (!AktFB.Lines[rsLine].KZ.equals(AktFBLine.KZ))) {
							rsLine++;
						}
						// Wenn es diesen gibt, muss der km-Stand stimmen:
						if ((rsLine<=MaxFBuchLines) && (AktFB.Lines[rsLine].kmvon > 0) && (AktFBLine.kmbis > AktFB.Lines[rsLine].kmvon)) {
							ErrMsg = "Der 'km-Stand bis' ("+KMToStr(AktFBLine.kmbis)+") muss vor dem nächsten Eintrag sein ("+KMToStr(AktFB.Lines[rsLine].kmvon)+")!";
						}
					}
				}
			}
		}
		
		// Writes back at the same index, so the order of entries is kept and only validated values
		// reach the file.
		if (ErrMsg.equals("")) {
			// Datensatz verändern
			AktFB.Lines[line].Datum = AktFBLine.Datum;
			AktFB.Lines[line].kmvon = AktFBLine.kmvon;
			AktFB.Lines[line].kmbis = AktFBLine.kmbis;
			AktFB.Lines[line].KZ = AktFBLine.KZ;
			AktFB.Lines[line].Zeit = AktFBLine.Zeit;
			AktFB.Lines[line].Strecke = AktFBLine.Strecke;
			AktFB.Lines[line].Zustand = AktFBLine.Zustand;
			// Protokoll sichern
			AktFB.SaveToFile();
			// Protokoll neu anzeigen
			BuildUp();
		} else {
			// Fehlermeldung
			AlertDialog.Builder builder2 = new AlertDialog.Builder(FBuchActivity.this);
			builder2.setTitle("Fehler");
			builder2.setMessage(ErrMsg);
			builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Reopens the edit form for the same index with the rejected values.
					OpenInputDialog(line);
				}
			});
			AlertDialog alert2 = builder2.create();
			alert2.show();
		}
	}
	
	/**
	 * Deletes by moving every following used entry down one slot. For example, deleting index 1 of
	 * five entries moves 2, 3 and 4 to 1, 2 and 3 and frees slot 4.
	 */
	public void AfterDialogDel(int line) {
		int i=line;
		// Stops at the first free slot or at the last index, whichever comes first.
		while ((i+1<=MaxFBuchLines) && (AktFB.Lines[i+1].kmvon > 0)) {
			// Datensatz verändern
			AktFB.Lines[i].Datum = AktFB.Lines[i+1].Datum;
			AktFB.Lines[i].kmvon = AktFB.Lines[i+1].kmvon;
			AktFB.Lines[i].kmbis = AktFB.Lines[i+1].kmbis;
			AktFB.Lines[i].KZ = AktFB.Lines[i+1].KZ;
			AktFB.Lines[i].Zeit = AktFB.Lines[i+1].Zeit;
			AktFB.Lines[i].Strecke = AktFB.Lines[i+1].Strecke;
			AktFB.Lines[i].Zustand = AktFB.Lines[i+1].Zustand;
			i++;
		}
		// Only kmvon is cleared; the slot's other fields keep their old values but it now counts
		// as free.
		AktFB.Lines[i].kmvon = 0;
		// Protokoll sichern
		AktFB.SaveToFile();
		// Protokoll neu anzeigen
		BuildUp();
	}
	
	public void onListClick(View V) {
		MessageBox("OnClick");
	}
	 
	/**
	 * Replaces the file's whole content with StrToWrite, using the platform default charset. It
	 * returns false if an IOException or NullPointerException is caught and logged, and true
	 * otherwise.
	 */
	public boolean StringToFile(String filePathAndName, String StrToWrite) {
		File chkFile = null;
		FileOutputStream fos = null;
        OutputStreamWriter out = null;

        try {
        	chkFile = new File(filePathAndName);
        	// Datei anlegen, falls es sie noch nicht gibt
        	chkFile.createNewFile();
        	fos = new FileOutputStream(chkFile);

	        out = new OutputStreamWriter(fos);
	        out.append(StrToWrite);

	        out.close();
	        fos.close();
        } catch (IOException e) {
        	Log.e("GlobalMethods", Log.getStackTraceString(e));
        	return false;
        } catch (NullPointerException e) {
        	Log.e("GlobalMethods", Log.getStackTraceString(e));
        	return false;
        }
        return true;
    }
    
	/**
	 * Collects only the storage permissions not yet granted and requests them if there are any. It
	 * then either shows the one-time notice or exports directly.
	 */
	public void ExportFB() {
		int hasReadPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasWritePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> permissions = new ArrayList<String>();
        if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0);
        }
		// Wurde das Warning nicht schon mal gesehen?
		int WarningSeen = ReadWarningSeen();
		// The notice appears until OK is tapped once. That tap stores the seen flag and exports;
		// closing the notice any other way neither stores the flag nor exports.
		if (WarningSeen != 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Wichtiger Hinweis!");
			builder.setMessage("Das Fahrtenbuch kann nur in ausgedruckter und unterschriebener Form in der Fahrschule abgegeben werden. Bitte Mailen sie den Export NICHT an die Fahrschule!");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					WriteWarning();
					ExportFBExec();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			ExportFBExec();
		}
	}
    
    /**
     * Builds a complete HTML page as one string. The title comes from the chooser button's text,
     * followed by a two-row table header, one row per used entry and a final total row. The page
     * is written to FProto.htm in the public Downloads folder, replacing any earlier export, and
     * then offered through a share chooser.
     */
    public void ExportFBExec() {
		int line, kmges;
		String ExpStr;
		
		ExpStr = "";
		ExpStr += "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">";
		ExpStr += "<html>";
		ExpStr += "<head>";
		ExpStr += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
		// The button text is the label of the chosen logbook, set by ChooseFB.
		ExpStr += "<title>Fahrtenprotokoll "+((Button) findViewById(R.id.btn_chsfb)).getText()+"</title>";
		ExpStr += "</head>";
		ExpStr += "<body>";
		ExpStr += "<p align=\"center\" style=\"font-family:Arial; font-size:12; font-weight:bold\"> Fahrtenprotokoll </p>";
		ExpStr += "<p align=\"center\" style=\"font-family:Arial; font-size:12;\">gem&auml;&szlig; &sect; 19 Abs. 8 FSG </p>";
		ExpStr += "<table width=\"100%\" style=\"border:1px solid black;border-collapse:collapse;\" cellpadding=\"0\">";
		ExpStr += "<tr><th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Datum</th>";
		ExpStr += "<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Gefahrene<br>KM</th>";
		ExpStr += "<th colspan=\"2\" align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;\">Kilometerstand</th>";
		ExpStr += "<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">KFZ-Kenn-<br>zeichen</th>";
		ExpStr += "<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Tages-<br>zeit</th>";
		ExpStr += "<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Fahrtstrecke/ -ziel</th>";
		ExpStr += "<th align=\"center\" rowspan=\"2\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Stra&szlig;enzustand,<br>Witterung</th>";
		ExpStr += "<th colspan=\"2\" align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;\">Unterschrift des</th></tr>";
		ExpStr += "<tr><td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">von</td>";
		ExpStr += "<td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">bis</td>";
		ExpStr += "<td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Begleiters</td>";
		ExpStr += "<td align=\"center\" style=\"font-family:Arial; font-size:10; font-weight:bold;border:1px solid black;\">Bewerbers</td></tr>";
		// Adds up driven km the same way BuildUp does; here, though, the total row is always
		// written, even when it is 0.
		kmges = 0;
		for (line=0; line<=MaxFBuchLines; line++) {
			if (AktFB.Lines[line].kmvon > 0) {
				kmges += AktFB.Lines[line].kmbis - AktFB.Lines[line].kmvon;
				// Each row has driven km, then km from and km to, four text columns and two empty
				// signature cells.
				ExpStr += "<tr><td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">"+DateToStr(AktFB.Lines[line].Datum)+"</td>";
				ExpStr += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">"+KMToStr(AktFB.Lines[line].kmbis - AktFB.Lines[line].kmvon)+"</div></td>";
				ExpStr += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">"+KMToStr(AktFB.Lines[line].kmvon)+"</div></td>";
				ExpStr += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">"+KMToStr(AktFB.Lines[line].kmbis)+"</div></td>";
				// User text is HTML-escaped so characters such as < or & cannot break the markup;
				// dates and numbers are generated by the code and are inserted as they are.
				ExpStr += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">"+TextUtils.htmlEncode(AktFB.Lines[line].KZ)+"</td>";
				ExpStr += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">"+TextUtils.htmlEncode(AktFB.Lines[line].Zeit)+"</td>";
				ExpStr += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">"+TextUtils.htmlEncode(AktFB.Lines[line].Strecke)+"</td>";
				ExpStr += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\">"+TextUtils.htmlEncode(AktFB.Lines[line].Zustand)+"</td>";
				ExpStr += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
				ExpStr += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
				ExpStr += "</tr>";
			}
		}
		// The total row has the sum in the driven-km column and empty cells elsewhere, keeping the
		// ten-column layout.
		ExpStr += "<tr><td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		ExpStr += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"><div style=\"padding-right:10px\">"+KMToStr(kmges)+"</div></td>";
		ExpStr += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		ExpStr += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		ExpStr += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		ExpStr += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		ExpStr += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		ExpStr += "<td height=\"30\" align=\"center\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		ExpStr += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		ExpStr += "<td height=\"30\" align=\"right\" style=\"font-family:Arial; font-size:10;border:1px solid black;\"></td>";
		ExpStr += "</tr>";
		ExpStr += "</table>";
		ExpStr += "</body>";
		ExpStr += "</html>";
		
		File FProtoDir,FProtoFile;
		// The public Downloads directory is used so the exported file can be reached outside the
		// app.
		FProtoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		FProtoFile = new File(FProtoDir, "FProto.htm");
		FileOutputStream fos = null;
        OutputStreamWriter out = null;

        try {
        	FProtoDir.mkdirs(); // Sicherstellen, dass das Downloadverzeichnis auch da ist
        	FProtoFile.createNewFile();
        	fos = new FileOutputStream(FProtoFile);

	        out = new OutputStreamWriter(fos);
	        out.append(ExpStr);
	        out.close();
	        fos.close();
	        
	        // The shared URI is read from the provider's fileUri after getFProtoUri has been given
	        // the written file, so the two calls must stay in this order.
	        FProtoProvider Provider = new FProtoProvider();
	        Provider.getFProtoUri(this, FProtoFile);
	        Uri uri = Provider.fileUri;
	        
	        Intent intent = new Intent();
	        // Lets the receiving app read the content URI without broader storage access.
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        intent.setAction(Intent.ACTION_SEND);
	        intent.putExtra(Intent.EXTRA_SUBJECT, "Fahrtenprotokoll "+((Button) findViewById(R.id.btn_chsfb)).getText());
	        intent.putExtra(Intent.EXTRA_STREAM, uri );
	        intent.setType("text/html");
	        // The chooser lets the user pick the target app each time.
	        startActivity(Intent.createChooser(intent, "Exportieren nach"));
        } catch (IOException e) {
        	Log.e("GlobalMethods", Log.getStackTraceString(e));
        	MessageBox("Fehler", "Das Fahrtenprotokoll konnte nicht exportiert werden!");
        } catch (NullPointerException e) {
        	Log.e("GlobalMethods", Log.getStackTraceString(e));
        }
	}
    
	 /**
	  * Inserts a single dot before the last three digits. For example, 12345 gives "12.345", 999
	  * stays "999", and 1234567 gives "1234.567" because only one dot is inserted.
	  */
	 public String KMToStr(int km) {
		 String Res;
		 int l;
		 
		 Res = Integer.toString(km);
		 l = Res.length();
		 if (l > 3) {
			 Res = Res.substring(0, l-3) + "." +Res.substring(l-3, l);
		 }
		 return Res;
	 }
	 
	 /**
	  * One logbook entry; a kmvon above 0 marks the slot as used. The constructor starts every
	  * string as "" so equals and replace calls on them work on untouched slots.
	  */
	 public class TFBuchLine {
		public Date Datum;
		public int kmvon;
		public int kmbis;
		public String KZ;
		public String Zeit;
		public String Strecke;
		public String Zustand;
		
		public TFBuchLine() {
			Datum = new Date();
			kmvon = 0;
			kmbis = 0;
			KZ = "";
			Zeit = "";
			Strecke = "";
			Zustand = "";
		}
	 };
	
	 /**
	  * Fixed-size logbook bound to one file in AppDataFolder. It is created with all slots empty
	  * and then filled from its file.
	  */
	 public class TFBuch {
		public TFBuchLine[] Lines;
		public String filename;
		
		public TFBuch(String FileName) {
			filename = FileName;
			// Slots are allocated up front so every index can be read without null checks.
			Lines = new TFBuchLine[MaxFBuchLines+1];
			for (int i=0; i <=MaxFBuchLines; i++) {
				Lines[i] = new TFBuchLine();
			}
			// Loads at construction; a missing or unreadable file leaves the logbook empty through
			// Clear.
			ReadFromFile();
		}
		
		/**
		 * Frees only slot 0. In a freshly constructed TFBuch the other slots already have kmvon 0,
		 * so the logbook then reads as empty.
		 */
		public void Clear() {
			Lines[0].kmvon = 0;
		}
		
		/**
		 * Rewrites the whole file with one line per used slot in the form
		 * dd.MM.yyyy;kmvon;kmbis;KZ;Zeit;Strecke;Zustand. Free slots are skipped, so entries are
		 * packed again on the next load.
		 */
		public void SaveToFile() {
			FileOutputStream fos = null;
	        OutputStreamWriter out = null;
	        File chkFile;

	        try {
	        	chkFile = new File(AppDataFolder+filename);
	        	// Datei anlegen, falls es sie noch nicht gibt
	        	chkFile.createNewFile();
	        	fos = new FileOutputStream(chkFile);

		        out = new OutputStreamWriter(fos);
		        // The condition tests this object's Lines, while the written values come from
		        // AktFB.Lines. Every call in this activity is AktFB.SaveToFile(), so both refer to
		        // the same array.
		        for (int i=0; i<=MaxFBuchLines; i++) {
		        	// Semicolons in the text fields become commas, so ReadFromFile splits each
		        	// line back into the same seven fields.
		        	if (Lines[i].kmvon > 0)
		        		out.append(DateToStr(AktFB.Lines[i].Datum) + ";"
		        				+ Integer.toString(AktFB.Lines[i].kmvon) + ";"
		        				+ Integer.toString(AktFB.Lines[i].kmbis) + ";"
		        				+ AktFB.Lines[i].KZ.replace(";", ",") + ";"
		        				+ AktFB.Lines[i].Zeit.replace(";", ",") + ";"
		        				+ AktFB.Lines[i].Strecke.replace(";", ",") + ";"
		        				+ AktFB.Lines[i].Zustand.replace(";", ",") + "\n");
		        }

		        out.close();
		        fos.close();
	        } catch (IOException e) {
	        	Log.e("GlobalMethods", Log.getStackTraceString(e));
	        } catch (NullPointerException e) {
	        	Log.e("GlobalMethods", Log.getStackTraceString(e));
	        }
		}
		
		/**
		 * Reads up to MaxFBuchLines lines into slots 0 to 99, splitting each at its first six
		 * semicolons. Lines past that count are read but skipped. It returns true only if the file
		 * existed and was read without an exception.
		 */
		public Boolean ReadFromFile() {
			File chkFile = new File(AppDataFolder+filename);
			InputStream inputStream;
			Boolean IsOk;
			String zeile;
			int cl,trn;
			
			IsOk = false;
		    if (chkFile.exists()) {
				try {
					inputStream = new BufferedInputStream(new FileInputStream(chkFile));
					InputStreamReader inputreader = new InputStreamReader(inputStream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					cl=0;
					
					// cl counts every line read, including skipped and malformed ones, so line n
					// of the file always lands in slot n.
					zeile=buffreader.readLine();
					while (zeile != null) {
						// trim also removes trailing spaces or a carriage return from the last
						// field, Zustand.
						zeile = zeile.trim();
						// Felder der Reihe nach abtrennen; bei fehlenden Feldern wird nur der vordere Teil übernommen
						if (cl < MaxFBuchLines) {
							// Fields after the last semicolon found keep their constructor
							// defaults. For example, "x;1000;1050" sets an epoch date and kmvon
							// 1000 but leaves kmbis at 0.
							trn = zeile.indexOf(";");
							if (trn >= 0) {
								// A line with no semicolon leaves its slot at kmvon 0, so that
								// slot counts as free.
								Lines[cl].Datum = StrToDate(zeile.substring(0, trn));
								zeile = zeile.substring(trn+1);
								trn = zeile.indexOf(";");
								if (trn >= 0) {
									Lines[cl].kmvon = StL(zeile.substring(0, trn));
									zeile = zeile.substring(trn+1);
									trn = zeile.indexOf(";");
									if (trn >= 0) {
										Lines[cl].kmbis = StL(zeile.substring(0, trn));
										zeile = zeile.substring(trn+1);
										trn = zeile.indexOf(";");
										if (trn >= 0) {
											Lines[cl].KZ = zeile.substring(0, trn);
											zeile = zeile.substring(trn+1);
											trn = zeile.indexOf(";");
											if (trn >= 0) {
												Lines[cl].Zeit = zeile.substring(0, trn);
												zeile = zeile.substring(trn+1);
												trn = zeile.indexOf(";");
												if (trn >= 0) {
													Lines[cl].Strecke = zeile.substring(0, trn);
													Lines[cl].Zustand = zeile.substring(trn+1);
												}
											}
										}
									}
								}
							}
						}
						// Reading the next line before incrementing keeps cl equal to the index of
						// the line just processed.
						zeile=buffreader.readLine();
						cl++;
					}
					// Marks the slot after the last line read as free, ending the list; with more
					// than 100 lines there is no such slot.
					if (cl <= MaxFBuchLines) {
						Lines[cl].kmvon = 0;
					}
					
					buffreader.close();
					inputStream.close();
					IsOk = true;
				} catch (Exception e) {
					Log.e("GlobalMethods", Log.getStackTraceString(e));
				}
		    }
			// On any failure the logbook is treated as empty.
			if (!IsOk)
				Clear();
			return IsOk;
		}
	 }
	 
	/**
	 * Message box without a title.
	 */
	public void MessageBox(String Strng) {
        showMessageBox(null, Strng);
    }
    public void MessageBox(String Caption, String Strng) {
        showMessageBox(Caption, Strng);
    }
    /**
     * Shows a single OK button that only closes the box; the title is skipped when Caption is
     * null.
     */
    private void showMessageBox(String Caption, String Strng) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if(Caption != null)
            alert.setTitle(Caption);
        alert.setMessage(Strng);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) { 
               dialog.dismiss();
            }
        });
        alert.create().show();
    }

	/**
	 * Receives taps on table rows and cells, whose ids are entry indexes. The header and total
	 * rows carry -1 and are ignored by the range check.
	 */
	@Override
	public void onClick(View v) {
		int line;
		
		line = v.getId();
		
		// Copies the tapped entry into AktFBLine field by field, so the dialog edits the copy; the
		// stored entry changes only when AfterDialogChg accepts it.
		if ((line >= 0) && (line <= MaxFBuchLines)) {
			AktFBLine.Datum = AktFB.Lines[line].Datum;
	    	AktFBLine.kmvon = AktFB.Lines[line].kmvon;
	    	AktFBLine.kmbis = AktFB.Lines[line].kmbis;
	    	AktFBLine.KZ = AktFB.Lines[line].KZ;
	    	AktFBLine.Zeit = AktFB.Lines[line].Zeit;
	    	AktFBLine.Strecke = AktFB.Lines[line].Strecke;
	    	AktFBLine.Zustand = AktFB.Lines[line].Zustand;
	    	
	    	OpenInputDialog(line);
		}
	}
}
