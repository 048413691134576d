/*
 * Edits the address, size and option flags of one flasher operation (write, read, erase or verify)
 * in a dialog and stores them in the static fields of AppSettings. newInstance packs the layout
 * id, interface number, region sizes and capability switches into the fragment arguments.
 * onCreateDialog inflates that layout and fills whichever controls it contains from the flag word
 * that matches the layout, then applies the interface and capability locks. Tapping a region label
 * copies its value into the address field. OK runs saveSettings, which merges only the bits of
 * controls the user could change, then dismisses and asks MainActivity to refresh.
 */
package ru.dornezo.zflasherstm32.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.flasher.AppSettings;
import app.flasher.IdRes;
import app.flasher.LayoutRes;
import app.flasher.StringRes;

import java.util.Locale;

import app.util.AppUtils;

import ru.dornezo.zflasherstm32.activity.MainActivity;

public class ActionSettingsDialog extends DialogFragment implements View.OnClickListener
{
    /**
     * Inflated in onCreateDialog; onClick and saveSettings look controls up in it, so they must
     * not run before the dialog is created.
     */
    private View rootView;
    /**
     * True for every interface number except 1; it picks the rwAddress/rwSize pair instead of the
     * rw8Address/rw8Size pair and is passed to AppUtils.formatHex.
     */
    private boolean notSwim;
    /**
     * Holds the inflated layout id, which saveSettings compares with the four settings layouts to
     * pick the flag word; any other layout saves no flags.
     */
    private int operation;

    /**
     * Sets up one memory region label. name is a string resource id, and bank is the region value,
     * kept as the view tag for onClick. A value of 0 hides the label unless force2show is set, so
     * flash_b2 of 0 makes the bank 2 label GONE. Layouts without the view are skipped.
     */
    private void bindBankView(int id, int bank, int name, boolean force2show) {
        View v=rootView.findViewById(id);
        if (v==null) return;
        ((TextView)v).setText(name);
        v.setVisibility(bank==0&&!force2show?View.GONE:View.VISIBLE);
        v.setTag(bank);
        v.setOnClickListener(this);
    }

    /**
     * Every parameter is stored in the argument bundle so it survives recreation of the fragment;
     * the interface number goes under the key "if".
     */
    public static ActionSettingsDialog newInstance(int layout, int protocol, boolean isHexFile,
                    int flash, int flash_b2, int eeprom, boolean rdp_n_erase, boolean verify, boolean leave) {
        ActionSettingsDialog dialog=new ActionSettingsDialog();
        Bundle args = new Bundle();
        args.putInt("layout", layout);
        args.putInt("if", protocol);
        args.putBoolean("is_hex_file", isHexFile);
        args.putInt("flash", flash);
        args.putInt("flash_b2", flash_b2);
        args.putInt("eeprom", eeprom);
        args.putBoolean("rdp_n_erase", rdp_n_erase);
        args.putBoolean("verify", verify);
        args.putBoolean("leave", leave);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Address and size go to the pair chosen by notSwim, and each pair gives parseIntOr its own
     * alternative value. The flags are built as val plus save_mask, with mask bits only for
     * controls that exist and could be changed, so bits outside the mask keep their stored value.
     */
    private void saveSettings() {
        View et=rootView.findViewById(IdRes.etAddress);
        if (et!=null)
            if (notSwim) AppSettings.rwAddress=AppUtils.parseIntOr(((EditText)et).getText().toString(),0x08000000);
            else AppSettings.rw8Address=AppUtils.parseIntOr(((EditText)et).getText().toString(),0x8000);
        et=rootView.findViewById(IdRes.etSize);
        if (et!=null)
            if (notSwim) AppSettings.rwSize=AppUtils.parseIntOr(((EditText)et).getText().toString(),0x00);
            else AppSettings.rw8Size=AppUtils.parseIntOr(((EditText)et).getText().toString(),0x00);

        // Bit layout: 0x001 erase protection, 0x002 verify, 0x004 set when page erase is
        // unchecked, 0x008 no reset, 0x010 leave boot, 0xF00 read format spinner position.
        int val=0;int save_mask=0;
        View control=rootView.findViewById(IdRes.spnReadFormat);
        if (control!=null){
            val|=(((Spinner)control).getSelectedItemPosition()<<8);save_mask|=0x00000F00;
        }
        control=rootView.findViewById(IdRes.cbErasePage);
        if (control!=null){
            // The bit is inverted: a checked box leaves value 4 clear and an unchecked one sets
            // it, matching the (flags&4)==0 test used when loading.
            val|=((CheckBox)control).isChecked()?0:4;save_mask|=4;
        }
        control=rootView.findViewById(IdRes.cbEraseProtection);
        // Disabled boxes stay out of the mask, so a value forced by an interface lock is not
        // written over the stored choice.
        if (control!=null&&control.isEnabled()){
            val|=((CheckBox)control).isChecked()?1:0;save_mask|=1;
        }
        control=rootView.findViewById(IdRes.cbVerify);
        if (control!=null&&control.isEnabled()){
            val|=((CheckBox)control).isChecked()?2:0;save_mask|=2;
        }
        control=rootView.findViewById(IdRes.cbLeaveBoot);
        // Leave boot is hidden rather than disabled when it is not offered, so visibility decides
        // whether its bit is saved.
        if (control!=null&&control.getVisibility()==View.VISIBLE){
            val|=((CheckBox)control).isChecked()?0x10:0;save_mask|=0x10;
        }
        control=rootView.findViewById(IdRes.cbNoReset);
        if (control!=null&&control.isEnabled()){
            val|=((CheckBox)control).isChecked()?8:0;save_mask|=8;
        }

        // Example: writeFlags 0x13, no spinner, erase protection disabled, only verify checked:
        // save_mask is 0x1E and val 0x02, so 0x13&~0x1E gives 0x01 and the result is 0x03, with
        // bit 0 kept from before.
        if (operation==LayoutRes.settings_write){
            AppSettings.writeFlags&=~save_mask;
            AppSettings.writeFlags|=val;
        } else if(operation==LayoutRes.settings_read){
            AppSettings.readFlags&=~save_mask;
            AppSettings.readFlags|=val;
        } else if(operation==LayoutRes.settings_erase){
            AppSettings.eraseFlags&=~save_mask;
            AppSettings.eraseFlags|=val;
        } else if(operation==LayoutRes.settings_verify){
            AppSettings.verifyFlags&=~save_mask;
            AppSettings.verifyFlags|=val;
        }
    }

    @Override
    public void onClick(View v) {
        // Without an address field the region labels have nothing to fill, so their clicks are
        // ignored.
        EditText addressField=(EditText)rootView.findViewById(IdRes.etAddress);
        if (addressField==null) return;
        int id=v.getId();
        // The region value stored by bindBankView is formatted as hex in the style selected by
        // notSwim and replaces the address text.
        if (id==IdRes.tvBank1||id==IdRes.tvBank2||id==IdRes.tvEeprom)
            addressField.setText(AppUtils.formatHex((int)v.getTag(),notSwim));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args=getArguments();
        int layout=args.getInt("layout");
        int protocol=args.getInt("if");
        boolean hexFile=args.getBoolean("is_hex_file");
        int flash=args.getInt("flash");
        int flash_b2=args.getInt("flash_b2");
        int eeprom=args.getInt("eeprom");
        boolean rdp_n_erase=args.getBoolean("rdp_n_erase");
        boolean verify=args.getBoolean("verify");
        boolean leave=args.getBoolean("leave");

        rootView= LayoutInflater.from(getActivity()).inflate(layout,null);

        notSwim=protocol!=1;
        operation=layout;

        // Layouts other than the four settings layouts start from 0, so every flag-driven control
        // shows its cleared state.
        int flags=0;
        if (layout==LayoutRes.settings_write) flags=AppSettings.writeFlags;
        else if(layout==LayoutRes.settings_read) flags=AppSettings.readFlags;
        else if(layout==LayoutRes.settings_erase) flags=AppSettings.eraseFlags;
        else if(layout==LayoutRes.settings_verify) flags=AppSettings.verifyFlags;

        // Address and size are read from the same AppSettings pair that saveSettings writes back.
        View control=rootView.findViewById(IdRes.etAddress);
        if (control!=null) ((EditText)control).setText(AppUtils.formatHex(notSwim?AppSettings.rwAddress:AppSettings.rw8Address,notSwim));
        control=rootView.findViewById(IdRes.etSize);
        if (control!=null) {
            // A write from a hex file has its size field locked. saveSettings still reads it, so
            // the stored value shown here is what gets saved.
            if (layout==LayoutRes.settings_write&&hexFile) control.setEnabled(false);
            ((EditText)control).setText(String.format(Locale.ENGLISH,"%d",notSwim?AppSettings.rwSize:AppSettings.rw8Size));
        }
        control=rootView.findViewById(IdRes.spnReadFormat);
        // Bits 8-11 give the spinner position; flags 0x213 selects item 2.
        if (control!=null) ((Spinner)control).setSelection((flags&0x00000F00)>>8);
        control=rootView.findViewById(IdRes.cbErasePage);
        if (control!=null) ((CheckBox)control).setChecked((flags&4)==0);
        control=rootView.findViewById(IdRes.cbNoReset);
        if (control!=null) {
            CheckBox cb=(CheckBox)control;
            // Interfaces 3 and 4 force no-reset on and lock it. Because the box is disabled,
            // saveSettings keeps the stored value-8 bit.
            if (protocol==4||protocol==3) {
                cb.setChecked(true);
                cb.setEnabled(false);
            } else {
                cb.setEnabled(true);
                cb.setChecked((flags&8)!=0);
            }
        }
        control=rootView.findViewById(IdRes.cbEraseProtection);
        if (control!=null){
            CheckBox cb=(CheckBox)control;
            // When locked off, no listener is attached, so no-reset keeps whatever the block above
            // set.
            if (protocol==4 || rdp_n_erase){
                cb.setChecked(false);cb.setEnabled(false);
            } else {
                // The listener is attached before the initial setChecked, so a stored "checked"
                // also locks no-reset, except on interface 3, where it stays forced on. cbNoReset
                // was loaded above, so the tag captures its loaded state.
                cb.setOnCheckedChangeListener(
                    new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            View v=rootView.findViewById(IdRes.cbNoReset);
                            // A hidden no-reset box is left untouched.
                            if (v==null||v.getVisibility()!=View.VISIBLE||protocol==3) return;
                            if (isChecked){
                                // Remember the previous state to restore it when unchecked
                                v.setTag(((CheckBox)v).isChecked());
                                ((CheckBox)v).setChecked(false);
                                v.setEnabled(false);
                            } else {
                                // This branch is reached only after a check has stored the tag,
                                // because the initial setChecked below starts from unchecked and a
                                // change event needs a real change.
                                v.setEnabled(true);
                                ((CheckBox)v).setChecked((boolean)v.getTag());
                            }
                        }
                    }
                );
                cb.setChecked((flags&1)!=0);
                cb.setEnabled(true);
            }
        }
        control=rootView.findViewById(IdRes.cbVerify);
        if (control!=null){
            CheckBox cb=(CheckBox)control;
            // Without verify support the box is cleared and disabled, so saveSettings keeps the
            // stored verify bit.
            if (verify) {
                cb.setEnabled(true);
                cb.setChecked((flags&2)!=0);
            } else {
                cb.setChecked(false);cb.setEnabled(false);
            }
        }
        control=rootView.findViewById(IdRes.cbLeaveBoot);
        if (control!=null){
            // When leave boot is not offered the box is hidden, and saveSettings skips it, keeping
            // the stored 0x10 bit.
            if (leave) {
                control.setVisibility(View.VISIBLE);
                ((CheckBox)control).setChecked((flags&0x10)!=0);
            }
            else control.setVisibility(View.GONE);
        }
        // With no second bank and no EEPROM, only the first label is used, named with
        // StringRes.base. Otherwise bank 1 is always shown and the other two appear only when
        // non-zero.
        if (eeprom==0&&flash_b2==0) this.bindBankView(IdRes.tvBank1,flash,StringRes.base,true);
        else {
            this.bindBankView(IdRes.tvBank1,flash,StringRes.bank_1,true);
            this.bindBankView(IdRes.tvBank2,flash_b2,StringRes.bank_2,false);
            this.bindBankView(IdRes.tvEeprom,eeprom,StringRes.eeprom,false);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(StringRes.operation_settings)
                .setView(rootView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Settings are saved before the refresh, so MainActivity sees the new
                        // values; the host activity must be a MainActivity.
                        saveSettings();
                        ActionSettingsDialog.this.dismiss();
                        ((MainActivity) getActivity()).refreshMainFragment();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActionSettingsDialog.this.dismiss();
                    }
                })
                .create();
    }
}
