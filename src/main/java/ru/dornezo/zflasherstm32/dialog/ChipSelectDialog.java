/*
 * Shows chips from Flasher.findChips, filtered by the series chosen in a spinner, and reports the
 * chip the user taps. Picking a chip stores its name in AppSettings.mcu8, calls the registered
 * listener if one is set, and closes the dialog; Cancel only closes it.
 */
package ru.dornezo.zflasherstm32.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import app.flasher.AppSettings;
import app.flasher.IdRes;
import app.flasher.LayoutRes;
import app.flasher.StringRes;

import adapter.ChipAdapter;

import ru.dornezo.zflasherstm32.Flasher;

public class ChipSelectDialog extends DialogFragment {

    /**
     * Receives the tapped chip after AppSettings.mcu8 has been updated.
     */
    public interface ChipSelectListener {
        void onChipSelected(Flasher.ChipInfo chip);
    }

    /**
     * Set through setListener; if it stays null, a selection only updates AppSettings.
     */
    private ChipSelectListener listener;
    private View rootView;

    public static ChipSelectDialog newInstance() {
        ChipSelectDialog dialog=new ChipSelectDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    public void setListener(ChipSelectListener listener) {
        this.listener=listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        rootView= LayoutInflater.from(getActivity()).inflate(LayoutRes.dlg_select_chip, null);
        final ListView list=(ListView)rootView.findViewById(IdRes.list);
        // The list starts with the STM8S chips.
        list.setAdapter(new ChipAdapter(rootView.getContext(), Flasher.findChips("STM8S")));
        list.setOnItemClickListener(
            new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chip is read from the list's current adapter, so it matches the series
                    // filter last applied.
                    Flasher.ChipInfo chip=(Flasher.ChipInfo)parent.getAdapter().getItem(position);
                    AppSettings.mcu8=chip.name;
                    if (listener!=null) listener.onChipSelected(chip);
                    ChipSelectDialog.this.dismiss();
                }
            }
        );

        final Spinner spnSeries=(Spinner)rootView.findViewById(IdRes.spnSeries);
        // Index 1 is preselected; each selection rebuilds the list adapter from findChips for that
        // series name.
        spnSeries.setSelection(1);
        spnSeries.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first entry shows chips of all series
                String serie=position==0?null:(String)parent.getAdapter().getItem(position);
                list.setAdapter(new ChipAdapter(rootView.getContext(), Flasher.findChips(serie)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(StringRes.select_mcu)
                .setView(rootView)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ChipSelectDialog.this.dismiss();
                    }
                })
                .create();
    }
}
