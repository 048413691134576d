/*
 * Drives the main flashing screen, where the user picks an action, an interface (SWD/USB, SWIM or
 * UART), a chip and a firmware file, and mirrors those choices into AppSettings and Flasher. A
 * file arrives through the system picker, the pre-Android-10 FileSelectDialog or drag and drop,
 * and ends in loadFile, which records the URI, hands it to Flasher and refreshes the summary.
 * setFileFormat receives the detected format and raw size from outside this class. mMcu,
 * mInterfaceMode, mFileFormat and mFileUri are shared state that updateDescription and
 * updateSizeBadge re-read whenever the chip, interface, action or file changes.
 */
package ru.dornezo.zflasherstm32.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.flasher.AppSettings;
import app.flasher.ChipDatabase;
import app.flasher.ChipNames;
import app.flasher.DrawableRes;
import app.flasher.IdRes;
import app.flasher.LayoutRes;
import app.flasher.StringRes;

import java.io.File;

import app.util.AppUtils;

import ru.dornezo.zflasherstm32.Flasher;
import ru.dornezo.zflasherstm32.MCU;
import ru.dornezo.zflasherstm32.ZApp;
import ru.dornezo.zflasherstm32.activity.MainActivity;
import ru.dornezo.zflasherstm32.activity.OptActivity;
import ru.dornezo.zflasherstm32.dialog.ActionSettingsDialog;
import ru.dornezo.zflasherstm32.dialog.ChipSelectDialog;
import ru.dornezo.zflasherstm32.dialog.FileSelectDialog;

public class MainActivityMain extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnDragListener, CompoundButton.OnCheckedChangeListener
{
	private TextView mFormatBadge = null;
	private TextView mSizeBadge = null;
	private EditText mFile = null;
	private Button mOpenButton = null;
	private Spinner mSpnAction = null;
	private Spinner mSpnProtocol = null;
	/**
	 * Chip currently shown, or null when none is selected; it is cleared whenever the interface
	 * radio changes. Most derived values fall back to mInterfaceMode while it is null.
	 */
	private MCU mMcu = null;
	/**
	 * Option record found in showDeviceInfo; a non-null value enables the options button and is
	 * passed to OptActivity.
	 */
	private ChipDatabase mOpt = null;
	/**
	 * 0 for the SWD/USB radio, 1 for SWIM and 3 for UART, as mapped in onCheckedChanged; it serves
	 * as the device type while no chip is selected.
	 */
	private int mInterfaceMode = 0;
	/**
	 * 5 or 6 from the protocol spinner while in UART mode, 0 for the other interfaces.
	 */
	private int mSubMode = 0;
	/**
	 * On Android 10 and later, the chosen or persisted document URI. updateSizeBadge also treats a
	 * non-null value as "a file is loaded" for write and verify.
	 */
	private Uri mFileUri = null;

	/**
	 * Kept so onCreateView can attach listeners that were set before the view existed.
	 */
	private View.OnClickListener mGoListener = null, mUpdateListener = null;
	
	/**
	 * Rows shown for every interface except SWIM; MEM_ROW below is the opposite set, shown only
	 * for SWIM (see applyInterface).
	 */
	private static final int [] DEV_ROW = {
		IdRes.trDeviceId,
		IdRes.trCore,
		IdRes.btnUpdate,
	};
	
	private static final int [] MEM_ROW = {
			IdRes.trRam,
			IdRes.trEeprom,
			IdRes.llSetAuto,
	};

	/** 0=BIN, 1=HEX, 2=SREC, 3=DFU, 4=ELF — matches Flasher.getFileType() */
	private int mFileFormat = 0;
	/**
	 * Raw size reported through setFileFormat; it stays 0 until a file has been reported.
	 */
	private int mFileSize   = 0;

	// ---- File name helper for CREATE_DOCUMENT ----

	private String defaultFileName()
	{
		// For example, a chip named "F1.03/C8 T6" gives "fwF103_C8_T6.bin", or ".hex" when
		// currentFormat() is 1.
		String base = "fw";
		if (mMcu != null && mMcu.name != null)
			base = "fw" + mMcu.name.replace('/', '_').replace(' ', '_').replace(".", "");
		return base + (currentFormat() == 1 ? ".hex" : ".bin");
	}

	// ---- shared MCU / format helpers ----

	private static String formatSize(int bytes, String unknown)
	{
		// Zero or negative sizes print the placeholder. Below 1024 bytes only bytes are shown,
		// e.g. 1000 gives "1000B". Above that, whole kilobytes are truncated, so 1536 gives "1KB
		// (1536B)".
		if (bytes <= 0)
			return unknown;
		if (bytes < 1024)
			return bytes + "B";
		return (bytes / 1024) + "KB (" + bytes + "B)";
	}

	/** Returns the output format selected for reading (1 = Intel HEX, otherwise BIN). */
	private int currentFormat()
	{
		// Protocol 3 always reads as BIN. Otherwise bits 8-11 of readFlags choose the format, e.g.
		// readFlags 0x112 gives 1 (HEX).
		if (mMcu != null && mMcu.getProtocol() == 3)
			return 0;
		return (AppSettings.readFlags & 0xF00) >> 8;
	}

	// ---- UI helpers ----

	private void applyInterface(View v, int iface)
	{
		// The mode must be stored first because isNotSwim reads it on the next line.
		mInterfaceMode = iface;
		boolean showDeviceRows = isNotSwim();
		for (int id : DEV_ROW)
			v.findViewById(id).setVisibility(showDeviceRows ? View.VISIBLE : View.GONE);
		for (int id : MEM_ROW)
			v.findViewById(id).setVisibility(showDeviceRows ? View.GONE : View.VISIBLE);
		// UART shows the protocol spinner reset to position 0, which the spinner listener maps to
		// sub-mode 5.
		if (iface == 3)
		{
			mSubMode = 5;
			mSpnProtocol.setVisibility(View.VISIBLE);
			mSpnProtocol.setSelection(0);
		}
		else
		{
			mSubMode = 0;
			mSpnProtocol.setVisibility(View.GONE);
		}
		// Re-showing the current chip refreshes its labels and the action summary for the new row
		// set.
		showDeviceInfo(v, mMcu);
		updateSizeBadge();
	}

	// ============================================================
	//  Public getters
	// ============================================================

	public int getActionIndex()
	{
		// The item id is the action index; updateDescription reads 0 as write, 1 as read, 2 as
		// erase and 3 as verify.
		return (mSpnAction == null) ? 0 : (int) mSpnAction.getSelectedItemId();
	}

	/**
	 * Before Android 10 the text field is the source of truth: its path is stored in
	 * AppSettings.flashFile, and an empty path yields null. From Android 10 the cached mFileUri is
	 * used, or else a persisted grant is looked up. Reading (action 1) needs a write grant; the
	 * other actions need a read grant.
	 */
	public Uri resolveFileUri()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			if (mFile != null)
			{
				String path = mFile.getText().toString();
				// A relative entry such as "fw/app.bin" is resolved against the external storage
				// directory.
				if (!path.isEmpty() && !path.startsWith("/"))
					path = Environment.getExternalStorageDirectory() + "/" + path;
				AppSettings.flashFile = path;
			}
			// Still works after onDestroyView, when mFile is null, by reusing the last stored
			// path.
			return AppSettings.flashFile.isEmpty() ? null : Uri.fromFile(new File(AppSettings.flashFile));
		}
		else
		{
			if (mFileUri == null)
				mFileUri = AppUtils.findPersistedUri(getContext(), getActionIndex() == 1 ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return mFileUri;
		}
	}

	public int getDeviceType()
	{
		// The selected chip's protocol takes priority over the radio-button mode.
		return mMcu != null ? mMcu.getProtocol() : mInterfaceMode;
	}

	public int getSubMode()
	{
		return mSubMode;
	}

	public boolean isNotSwim()
	{
		return mInterfaceMode != 1;
	}

	// ============================================================
	//  Public setters / listeners
	// ============================================================

	public void updateDescription()
	{
		int action     = getActionIndex();
		int deviceType = (mMcu != null) ? mMcu.getProtocol() : mInterfaceMode;
		// Verify is allowed by chip option bit 0x400, or, with no chip, for any device type except
		// 4 and 3.
		boolean allowVerify  = (mMcu != null && (mMcu.optionMask & 0x400) != 0) ||
		                   (mMcu == null && deviceType != 4 &&
		                    deviceType != 3);
		boolean notSwim   = deviceType != 1;

		// These combos have no settings — hide description
		if ((deviceType == 4 && (action == 3 || action == 2)) ||
			(deviceType == 5 && action == 1))
		{
			View view = getView();
			if (view != null)
				((TextView) view.findViewById(IdRes.tvDescribe)).setText(" - ");
			return;
		}
		int flags = 0;
				 // Each action keeps its own flag word in AppSettings.
				 if (action == 0) flags = AppSettings.writeFlags;
		else if (action == 1) flags = AppSettings.readFlags;
		else if (action == 2) flags = AppSettings.eraseFlags;
		else if (action == 3) flags = AppSettings.verifyFlags;
		// ---- address / size for displayed range ----
		int addr = -1, size = 0, fmt = 0;
		// For write and verify only BIN files take the range from settings. Other formats keep
		// addr -1 and size 0, which print as the "auto" text because the file carries its own
		// addresses.
		if (action == 0 || action == 3)
		{
			if (mFileFormat == 0)   // BIN: no address in file, use settings
			{
				// Non-SWIM targets use the 32-bit range settings; SWIM uses the separate rw8 pair.
				addr = notSwim ? AppSettings.rwAddress : AppSettings.rw8Address;
				size = notSwim ? AppSettings.rwSize    : AppSettings.rw8Size;
			}
		}
		else if (action == 1)
		{
			if (deviceType == 4)
			{
				// Device type 4 always reads from 0x08000000, with size 0 shown as auto.
				addr = 0x08000000;
				size = 0;
			}
			else
			{
				// Bits 8-11 of readFlags select the output format (1 = Intel HEX), as in
				// currentFormat.
				fmt = (flags & 0xF00) >> 8;
				addr = notSwim ? AppSettings.rwAddress : AppSettings.rw8Address;
				size = notSwim ? AppSettings.rwSize    : AppSettings.rw8Size;
			}
		}

		// ---- build description string ----
		StringBuilder desc = new StringBuilder();

		// 0. Output file format (read)
		if (action == 1)
		{
			// The non-breaking space keeps each label on the same line as its value.
			desc.append(getString(StringRes.file_format)).append('\u00A0').append(fmt == 1 ? "Intel HEX" : "BIN");
		}

		// 1. Address + size
		if (action == 0 || action == 1 || action == 3)
		{
			desc.append(desc.length() > 0 ? ", " : "");
			desc.append(getString(StringRes.address)).append('\u00A0').append(addr != -1 ? AppUtils.formatHex(addr, notSwim) : getString(StringRes.size_auto));
			desc.append(", ");
			desc.append(getString(StringRes.size)).append('\u00A0').append(size != 0 ? AppUtils.formatHex(size, notSwim) : getString(StringRes.size_auto));
		}

		// 2. Erase mode
		if (action == 0)
		{
			desc.append(desc.length() > 0 ? ", " : "");
			// Flag bit 4 selects full-chip erase; otherwise page erase.
			desc.append(getString((flags & 4) != 0 ? StringRes.erase_full : StringRes.erase_page));
		}

		// 3. Verify
		if ((flags & 2) != 0 && allowVerify)
		{
			desc.append(desc.length() > 0 ? ", " : "");
			desc.append(getString(StringRes.verify_flash_short));
		}

		// 4. Unprotect
		if ((flags & 1) != 0)
		{
			desc.append(desc.length() > 0 ? ", " : "");
			desc.append(getString(StringRes.erase_protection));
		}

		// 5. Leave bootloader
		if ((flags & 0x10) != 0)
		{
			desc.append(desc.length() > 0 ? ", " : "");
			desc.append(getString(StringRes.leave_bootloader_mode));
		}

		// 6. No reset MCU
		if ((flags & 8) != 0 || deviceType == 4 || deviceType == 3)
		{
			// Device types 4 and 3 always list "no reset", whatever bit 8 says.
			desc.append(desc.length() > 0 ? ", " : "");
			desc.append(getString(StringRes.no_reset_mcu_short));
		}

		// The summary is empty only when no section applied, e.g. an erase with no flags set.
		if (desc.length() == 0)
			desc.append(" - ");

		// The view is null before onCreateView and after onDestroyView; the text is then simply
		// not shown.
		View view = getView();
		if (view != null)
			((TextView) view.findViewById(IdRes.tvDescribe)).setText(desc.toString());
	}

	public void loadFile(Uri src, boolean dragDrop)
	{
		// On Android 10 and later the field shows the document's display name; before that it
		// shows the file path.
		String fileName = "";
		if (src != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				fileName = AppUtils.getDisplayName(getContext(), src);
			}
			else
			{
				fileName = AppUtils.getFilePath(src);
			}
		}
		// Update EditText (all versions)
		if (mFile != null)
			mFile.setText(fileName);
		// Stored even when null, which clears the current file.
		mFileUri = src;
		// Persist URI permission for later use (Q+)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			int flags = getActionIndex() == 1 ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION;
			// The last argument is false for drag and drop, whose access comes from
			// requestDragAndDropPermissions in onDrag.
			AppUtils.persistUriPermission(getContext(), src, flags, !dragDrop);
		}
		// Both badges stay hidden until setFileFormat reports on the new file.
		if (mFormatBadge != null)
			mFormatBadge.setVisibility(View.INVISIBLE);
		if (mSizeBadge != null)
			mSizeBadge.setVisibility(View.GONE);

		// The format is guessed from the name here, and may be replaced when setFileFormat reports
		// the detected one.
		mFileFormat = Flasher.getFileType(fileName);
		Flasher.loadFile(src, mFileFormat);
		updateDescription();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Unchecking the previous radio also calls this method; only the newly checked button is
		// acted on.
		if (!isChecked)
			return;

		int id = buttonView.getId();
		int newMode;

		if (id == IdRes.rbSWDUSB)
		{
			newMode = 0;
		}
		else if (id == IdRes.rbSWIM)
		{
			newMode = 1;
		}
		else if (id == IdRes.rbUART)
		{
			newMode = 3;
		}
		else
			return;
		// Choosing the current mode again does nothing. A real change drops the chip, since it was
		// found over the old interface.
		if (mInterfaceMode != newMode)
		{
			mMcu = null;
			setInterface(newMode);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == IdRes.btnOpen)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Reading saves into a new document; other actions open an existing one.
				boolean createDocument = (getActionIndex() == 1);
				Intent intent;
				if (createDocument)
				{
					intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("application/octet-stream");
					intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_TITLE, defaultFileName());
				}
				else
				{
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("application/octet-stream");
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				}
				intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
				try {
					// The result goes to the activity with request code 0, not to this fragment.
					getActivity().startActivityForResult(intent, 0);
				} catch (ActivityNotFoundException e) {
					// Thrown when no app on the device handles the document picker intent.
					ZApp.showToast("Failed to call " + intent.getAction() + ". The Files (documnetui) application may be frozen.", Toast.LENGTH_LONG);
				}
			}
			else
			{
				// Before Android 10 use the built-in file dialog
				String initialPath = AppUtils.getFilePath(resolveFileUri());
				// The read flag and the default name let the dialog pick a file to save to instead
				// of one to open.
				FileSelectDialog dialog = FileSelectDialog.newInstance(StringRes.select_hex_file, initialPath, getActionIndex() == 1, defaultFileName());
				dialog.show(getFragmentManager(), "dialog_select_hex_file");
			}
		}
		else if (view.getId() == IdRes.btnOpt)
		{
			// Flasher is given AppSettings.mcu8 before the options screen opens with the option
			// record and the chip.
			Flasher.setMcu(AppSettings.mcu8);
			Intent intent = new Intent(getActivity(), OptActivity.class);
			intent.putExtra("options", mOpt);
			intent.putExtra("mcu", mMcu);
			startActivity(intent);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(LayoutRes.fragment_main, container, false);

		mFormatBadge = (TextView) v.findViewById(IdRes.tvFileFormat);
		mSizeBadge   = (TextView) v.findViewById(IdRes.tvSize);
		mFile       = (EditText)  v.findViewById(IdRes.etFile);
		mOpenButton = (Button)    v.findViewById(IdRes.btnOpen);
		mSpnProtocol = (Spinner) v.findViewById(IdRes.spnProtocol);
		mSpnAction = (Spinner) v.findViewById(IdRes.spnAction);
		mOptButton = (Button) v.findViewById(IdRes.btnOpt);

		// Tapping a badge shows its tag as a Toast hint.
		View.OnClickListener hint = new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				String tip = (String) v.getTag();
				if (tip != null) ZApp.showToast(tip, Toast.LENGTH_SHORT);
			}
		};
		mFormatBadge.setOnClickListener(hint);
		mSizeBadge.setOnClickListener(hint);

		// The saved action is restored before the spinner's listener is attached below.
		mSpnAction.setSelection(AppSettings.action);

		// ---- Load the previously selected file ----
		String filePath;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// From Android 10 the field only displays a document name, so typing is disabled.
			mFile.setInputType(InputType.TYPE_NULL); // prevent keyboard; show read-only persisted path
			// As in resolveFileUri, reading looks up a write grant and the other actions a read
			// grant.
			mFileUri = AppUtils.findPersistedUri(getContext(), AppSettings.action == 1
					? android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					: android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
			filePath = (mFileUri != null) ? AppUtils.getDisplayName(getContext(), mFileUri) : "";
		}
		else
		{
			filePath = AppSettings.flashFile;
		}
		mFile.setText(filePath);

		if (!TextUtils.isEmpty(filePath))
		{
			// Any failure while reloading the remembered file is ignored, so the screen still
			// builds without it.
			try
			{
				mFileFormat = Flasher.getFileType(filePath);
				// Before Android 10 there is no document URI, so the stored path becomes a file
				// URI.
				Uri srcUri = mFileUri != null ? mFileUri : Uri.fromFile(new File(filePath));
				Flasher.loadFile(srcUri, mFileFormat);
			}
			catch (Exception ignored) {}
		}

		mOpenButton.setOnClickListener(this);
		mSpnProtocol.setSelection(0);
		mSpnProtocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Position 0 maps to sub-mode 5 and position 1 to sub-mode 6; other positions
				// leave the mode unchanged.
				if (pos == 0)
					mSubMode = 5;
				else if (pos == 1)
					mSubMode = 6;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		mSpnAction.setOnItemSelectedListener(this);
		
		// Listeners set through setGoListener or setUpdateListener before the view existed are
		// attached now.
		if (mGoListener != null)
			v.findViewById(IdRes.btnGo).setOnClickListener(mGoListener);
		
		if (mUpdateListener != null)
		{
			v.findViewById(IdRes.btnUpdate).setOnClickListener(mUpdateListener);
			v.findViewById(IdRes.btnAuto).setOnClickListener(mUpdateListener);
		}
		
		// Tapping the summary opens the settings dialog for the current action, built from the
		// chip's addresses and option bits.
		v.findViewById(IdRes.tvDescribe).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int devType = mMcu != null ? mMcu.getProtocol() : mInterfaceMode;
				boolean isHex = mFile.getText().toString().toLowerCase().endsWith(".hex");
				// Without a chip, flash starts at 0x08000000 for non-SWIM interfaces and at 0x8000
				// for SWIM.
				int flash_start = mMcu != null ? mMcu.flashAddress : (mInterfaceMode != 1 ? 0x08000000 : 0x8000);
				// 0 is passed when the chip has no option area or no EEPROM.
				int option_fls_start = (mMcu != null && mMcu.optionAddress > 0) ? mMcu.optionAddress : 0;
				int option_ee_start = (mMcu != null && mMcu.eepromSize > 0) ? mMcu.eepromAddress : 0;
				
				// Option bits 0x200, 0x400 and 0x800 allow flash read, verify and run. Without a
				// chip, run is allowed for device types 4, 5 and 3.
				boolean allow_flash_read = (mMcu != null) && (mMcu.optionMask & 0x200) != 0;
				boolean allow_verify = mMcu != null && ((mMcu.optionMask & 0x400) != 0) || (mMcu == null && devType != 4 && devType != 3);
				boolean allow_run   = ((mMcu != null) && ((mMcu.optionMask & 0x800)   != 0)) || ((mMcu == null) && (devType == 4 || devType == 5 || devType == 3));

				int layoutId;
				switch (getActionIndex())
				{
					case 0:
						layoutId = LayoutRes.settings_write;
						break;
					case 1:
						layoutId = LayoutRes.settings_read;
						break;
					case 2:
						// Device type 4 has no erase or verify settings, so layout 0 leads to the
						// "no parameters" toast.
						layoutId = devType == 4 ? 0 : LayoutRes.settings_erase;
						break;
					case 3:
						layoutId = (devType == 4) ? 0 : LayoutRes.settings_verify;
						break;
					default:
						layoutId = 0;
						break;
				}				
				
				if(layoutId != 0)
				{
			    ActionSettingsDialog dialog = ActionSettingsDialog.newInstance(layoutId, devType, isHex, flash_start, option_fls_start, option_ee_start, allow_flash_read, allow_verify, allow_run);
			    dialog.show(getFragmentManager(), "dialog_action_settings");
				}
				else
				{
					Toast.makeText(getActivity(), StringRes.no_parameters_supported, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// --- interface radio buttons ---
		RadioButton rbSWD   = (RadioButton) v.findViewById(IdRes.rbSWDUSB);
		RadioButton rbSWIM  = (RadioButton) v.findViewById(IdRes.rbSWIM);
		RadioButton rbUART  = (RadioButton) v.findViewById(IdRes.rbUART);
		// A default radio is checked before the listeners are attached, so this does not reach
		// onCheckedChanged.
		if (!rbSWD.isChecked() && !rbSWIM.isChecked() && !rbUART.isChecked())
			rbSWD.setChecked(true);
		rbSWD.setOnCheckedChangeListener(this);
		rbSWIM.setOnCheckedChangeListener(this);
		rbUART.setOnCheckedChangeListener(this);

		// --- Select chip button ---
		v.findViewById(IdRes.btnSelect).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View btnView)
			{
				ChipSelectDialog dialog = ChipSelectDialog.newInstance();
				dialog.setListener(new ChipSelectDialog.ChipSelectListener()
				{
					@Override
					public void onChipSelected(Flasher.ChipInfo info)
					{
						// The chosen chip is wrapped in an MCU and shown through setMcu, which
						// skips the update if the view is gone.
						mMcu = new MCU(info);
						setMcu(mMcu);
					}
				});
				dialog.show(getFragmentManager(), "dialog_action_chip");
			}
		});

		mOptButton.setOnClickListener(this);
	
		// Applies the mode that setInterface recorded while the view did not exist yet.
		applyInterface(v, mInterfaceMode);

		// Drag listening is set only from Android 7, where requestDragAndDropPermissions exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			v.setOnDragListener(this);
			
		return v;
	}

	@Override
	public void onDestroyView()
	{
		// resolveFileUri runs while mFile still exists, so a typed pre-Android-10 path is saved
		// into AppSettings.flashFile.
		super.onDestroyView();
		resolveFileUri();
		// The cleared view fields make later setter calls return early on their null checks.
		mFormatBadge = null;
		mSizeBadge = null;
		mFile       = null;
		mOpenButton = null;
		mSpnAction  = null;
	}

	@Override
	public boolean onDrag(View v, DragEvent event)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return false;
		try
		{
			int action = event.getAction();
			switch (action)
			{
				// Returning true on DRAG_STARTED is what makes the view receive the later DROP
				// event. A drag is accepted if any of its MIME types starts with "application/" or
				// is "text/uri-list".
				case DragEvent.ACTION_DRAG_STARTED:
					ClipDescription ClipDesc = event.getClipDescription();
					if (ClipDesc == null)
						return false;
					int mimecount = ClipDesc.getMimeTypeCount();
					for (int i = 0; i < mimecount; i++)
					{
						final String mimetype = ClipDesc.getMimeType(i);
						if (mimetype.startsWith("application/") || mimetype.equals("text/uri-list"))
							return true;
					}
					break;
				case DragEvent.ACTION_DROP:
					ClipData data = event.getClipData();
					// Only the first dropped item is used, and only if it carries a URI.
					if (data.getItemCount() >= 1)
					{
						Uri uri = data.getItemAt(0).getUri();
						if (uri != null)
						{
							// Access to the dropped URI must be requested before loadFile opens
							// it.
							getActivity().requestDragAndDropPermissions(event);
							loadFile(uri, true);
							return true;
						}
					}
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
		}
		// Any exception during drag handling is swallowed and reported as not handled.
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
	{
		if (parent == null)
			return;
		if (parent.getId() == IdRes.spnAction)
		{
			// The chosen action is stored in AppSettings so it is restored on the next
			// onCreateView.
			AppSettings.action = pos;
			// Erase (2) needs no file, so the file field and open button are disabled for it.
			boolean needsFile = (pos != 2);
			if (mFile != null) mFile.setEnabled(needsFile);
			if (mOpenButton != null) mOpenButton.setEnabled(needsFile);
			// Read and the other actions look up different grant types, so changing the action
			// swaps in the file remembered for the new one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mFile != null && needsFile)
			{
				// Action changed — clear stale URI, load new persisted URI
				if (mFormatBadge != null) mFormatBadge.setVisibility(View.INVISIBLE);
				if (mSizeBadge != null) mSizeBadge.setVisibility(View.GONE);

				// Reading looks up the write grant, as in resolveFileUri.
				mFileUri = AppUtils.findPersistedUri(getContext(), AppSettings.action == 1 ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if (mFileUri != null)
				{
					String displayName = AppUtils.getDisplayName(getContext(), mFileUri);
					mFile.setText(displayName);
					mFileFormat = Flasher.getFileType(displayName);
					Flasher.loadFile(mFileUri, mFileFormat);
				}
				else
				{
					mFile.setText("");
				}
			}
			// The badge depends on the action: flash size for read, file size for write and
			// verify.
			updateSizeBadge();
		}
		updateDescription();
	}

	public void setFileFormat(int format, int rawSize)
	{
		// With no view, even the size is not stored.
		if (mFormatBadge == null || mSizeBadge == null) return;
		mFileSize   = rawSize;
		// A changed format re-runs the summary, because only BIN files take their range from
		// settings.
		if (mFileFormat != format) { mFileFormat = format; updateDescription(); }
		String fmtName;
		switch (format)
		{
			case 1:  fmtName = "HEX";  break;
			case 4:  fmtName = "ELF";  break;
			case 2: fmtName = "SREC"; break;
			case 3:  fmtName = "DFU";  break;
			case 0:  fmtName = "BIN";  break;
			// An unknown format returns here, with the size stored and the badge left hidden.
			default: return;
		}
		// ELF gets the error badge; the tag holds the hint that the badge shows as a toast when
		// tapped.
		if (format == 4)
		{
			mFormatBadge.setTextColor(Color.WHITE);
			mFormatBadge.setBackgroundResource(DrawableRes.bg_badge_error);
			mFormatBadge.setTag(getString(StringRes.elf_file_format));
		}
		else
		{
			mFormatBadge.setTextColor(Color.BLACK);
			mFormatBadge.setBackgroundResource(DrawableRes.bg_badge_ok);
			mFormatBadge.setTag(getString(StringRes.hex_file_format, fmtName));
		}
		mFormatBadge.setText(fmtName);
		mFormatBadge.setVisibility(View.VISIBLE);
		updateSizeBadge();
	}

	private Button mOptButton = null;

	public void showDeviceInfo(View v, MCU mcu)
	{
		mMcu = mcu;
		TextView dev = (TextView) v.findViewById(IdRes.tvDevice);
		TextView id = (TextView) v.findViewById(IdRes.tvDeviceID);
		TextView core = (TextView) v.findViewById(IdRes.tvCore);
		TextView ram = (TextView) v.findViewById(IdRes.tvRamSize);
		TextView rom = (TextView) v.findViewById(IdRes.tvEepromSize);
		TextView flsh = (TextView) v.findViewById(IdRes.tvFlashSize);

		// A chip with id 0 and no name counts as no chip: every field shows " - " and the options
		// button is disabled.
		if (mMcu == null || (mMcu.chipId == 0 && (mMcu.name == null || mMcu.name.isEmpty())))
		{
			dev.setText(" - ");
			id.setText(" - ");
			core.setText(" - ");
			ram.setText(" - ");
			rom.setText(" - ");
			flsh.setText(" - ");
			mOptButton.setEnabled(false);
			updateDescription();
			updateSizeBadge();
			return;
		}

		id.setText(mMcu.getChipName());
		core.setText(ChipNames.getCoreName(mMcu));
		ram.setText(formatSize(mMcu.ramSize, "Unknown"));
		rom.setText(formatSize(mMcu.eepromSize, "-"));
		// Flash size is shown only when option bit 0x100 is clear and the size is known.
		if ((mMcu.optionMask & 0x100) == 0 && mMcu.flashSize != 0)
			flsh.setText(formatSize(mMcu.flashSize, "-"));
		else
			flsh.setText("Unknown / Flash is write protected");
		
		String devName = "Unknown";
		if (!TextUtils.isEmpty(mMcu.name))
			devName = mMcu.name + (mMcu.hasOption(16) ? " (clone)" : "");
		dev.setText(devName);

		// The option record is looked up only for chips with option bit 2 and a non-zero id.
		mOpt = (mMcu.hasOption(2) && mMcu.chipId != 0) ? ChipDatabase.find(getActivity(), mMcu) : null;
		mOptButton.setEnabled((mOpt != null) ? true : false);

		// Move the stored address into the chip's address bank (not for SWIM).
		if (mMcu.getProtocol() != 1)
		{
			// Only the top byte is compared. For example, rwAddress 0x08004000 on a chip whose
			// flash starts at 0x00000000 with size 0x10000 keeps offset 0x004000 and becomes
			// 0x00004000. An offset of at least flashSize falls back to the flash start.
			int addrHigh = AppSettings.rwAddress & 0xFF000000;
			int devHigh  = mMcu.flashAddress & 0xFF000000;
			if (addrHigh != devHigh)
			{
				int offset = AppSettings.rwAddress & 0x00FFFFFF;
				AppSettings.rwAddress = (offset < mMcu.flashSize) ? (devHigh | offset) : mMcu.flashAddress;
			}
		}

		// Action description shows the range — refresh so it reflects the new chip.
		updateDescription();
		updateSizeBadge();
	}

	public void setMcu(MCU mcu)
	{
		// showDeviceInfo looks up views, so calls that arrive without a view are dropped.
		View v = getView();
		// Skip UI update if the fragment's view is not yet created or already destroyed.
		if (isDetached() || v == null)
			return;
		showDeviceInfo(v, mcu);
	}

	/**
	 * Works before and after the view exists; see the else branch.
	 */
	public void setInterface(int iface)
	{
		View v = getView();
		if (v != null)
		{
			applyInterface(v, iface);
		}
		else
		{
			// Fragment's view not yet created: just record the mode;
			// onCreateView() applies mInterfaceMode when the view is made.
			mInterfaceMode = iface;
		}
	}

	public void setGoListener(View.OnClickListener listener)
	{
		// Stored so onCreateView can attach it to a view that is created later.
		mGoListener = listener;
		View v = getView();
		if (v != null)
			v.findViewById(IdRes.btnGo).setOnClickListener(listener);
	}

	public void setUpdateListener(View.OnClickListener listener)
	{
		// The same listener serves both the Update and the Auto button.
		mUpdateListener = listener;
		View v = getView();
		if (v != null)
		{
			v.findViewById(IdRes.btnUpdate).setOnClickListener(listener);
			v.findViewById(IdRes.btnAuto).setOnClickListener(listener);
		}
	}

	/**
	 * Checking a radio here goes through onCheckedChanged, which drops the chip and applies the
	 * new interface. Id 0 or 1 selects the SWD/USB radio and id 2 the UART radio. Id 0 is skipped
	 * in modes 0 and 1, but id 1 only in mode 0, so in mode 1 it switches to SWD/USB.
	 */
	public void selectInterfaceButton(int interfaceId)
	{
		View v = getView();
		if (v == null)
			return;
		if (interfaceId == 0 && (mInterfaceMode == 0 || mInterfaceMode == 1))
			return;
		if (interfaceId == 1 && mInterfaceMode == 0)
			return;
		if (interfaceId == 2 && mInterfaceMode == 3)
			return;
		RadioButton rb = null;
		if (interfaceId == 0 || interfaceId == 1)
			rb = (RadioButton) v.findViewById(IdRes.rbSWDUSB);
		else if (interfaceId == 2)
			rb = (RadioButton) v.findViewById(IdRes.rbUART);
		if (rb != null)
			rb.setChecked(true);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	// Badge states: 0 = ok, 1 = firmware exceeds flash, 2 = size limit, -1 = hidden
	public void updateSizeBadge()
	{
		// The badge states are 0 for ok, 1 when the firmware exceeds the chip's flash, 2 for the
		// size limit, and -1 for hidden.
		if (mSizeBadge == null) return;
		int action = getActionIndex();
		MCU mcu = mMcu;
		int state;

		// Can display if reading MCU, OR file has been loaded for write/verify
		boolean canDisplay = (mcu != null && action == 1) ||
				((action == 3 || action == 0) && mFileUri != null);
		if (!canDisplay)
		{
			mSizeBadge.setVisibility(View.GONE);
			return;
		}

		state = -1;

		// For reads the chip is non-null here, since canDisplay required it.
		int sz = (action == 1) ? mcu.flashSize : mFileSize; // flash size when reading, file size otherwise

		// The limit applies when the flasher is enabled, the chip's protocol is not 3, and its
		// name lacks the three excluded prefixes. The limit is 32768 bytes for non-SWIM and 16384
		// for SWIM. For example, reading a 65536-byte chip over SWD exceeds it and gives state 2.
		if (MainActivity.flasherEnabled && mcu != null && mcu.getProtocol() != 3 && 
		(mcu.name == null || (!mcu.name.startsWith("F1") && !mcu.name.startsWith("GD32F1") && !mcu.name.startsWith("CH32F1"))) && sz > (isNotSwim() ? 32768 : 16384))
        {
			state = 2;
			mSizeBadge.setText(StringRes.donation);
		}
		else if (action == 1)
		{
			state = -1;
		}
		else if (mcu != null && mcu.flashSize != 0 && mFileSize != 0 && mcu.flashSize < mFileSize)
		{
			mSizeBadge.setText(AppUtils.formatSize(mFileSize));
			state = 1;
		}
		else
		{
			mSizeBadge.setText(AppUtils.formatSize(mFileSize));
			state = 0;
		}
		if (state == 2)
		{
			mSizeBadge.setTextColor(Color.WHITE);
			mSizeBadge.setBackgroundResource(DrawableRes.bg_badge_error);
			mSizeBadge.setTag(getString(isNotSwim() ? StringRes.errors_donate_limit_32 : StringRes.errors_donate_limit_16));
		}
		else if (state == 1)
		{
			mSizeBadge.setTextColor(Color.BLACK);
			mSizeBadge.setBackgroundResource(DrawableRes.bg_badge_warning);
			mSizeBadge.setTag(getString(StringRes.errors_fw_exceeds_flash));
		}
		else if (state == 0)
		{
			mSizeBadge.setTextColor(Color.BLACK);
			mSizeBadge.setBackgroundResource(DrawableRes.bg_badge_ok);
			mSizeBadge.setTag(getString(StringRes.hex_file_size, AppUtils.formatSize(mFileSize)));
		}
		else 
		{ 
			// Reached by reads that stay under the limit, which show no badge.
			mSizeBadge.setVisibility(View.GONE); 
			return; 
		}
		mSizeBadge.setVisibility(View.VISIBLE);
	}
}
