/*
 * Keeps every appended message in a StringBuilder and mirrors it into a TextView only while the
 * view exists. onCreateView fills each new view with the whole log. onDestroyView drops the view
 * references. clear and appendMessage always update the builder, and update the view only when one
 * is present.
 */
package ru.dornezo.zflasherstm32.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.flasher.IdRes;
import app.flasher.LayoutRes;

/**
 * Shows the log of the last operation. The text lives in the fragment, so it outlasts its view.
 */
public class MainActivityLog extends Fragment {
    private final StringBuilder mLog = new StringBuilder();
    private ScrollView mScroll = null;
    private TextView mText = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.fragment_log, container, false);
        mScroll = (ScrollView) v.findViewById(IdRes.svScrollText);
        mText = (TextView) v.findViewById(IdRes.tvLogText);
        mText.setText(mLog.toString());
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled so that appends made between views touch only the builder, never a detached view.
        mScroll = null;
        mText = null;
    }

    public void clear() {
        mLog.setLength(0);
        if (mText != null) mText.setText("");
    }

    public void appendMessage(int level, String text) {
        mLog.append(text);
        if (mText != null) {
            mText.append(text);
            final ScrollView scroll = mScroll;
            // Posting scrolls after the new text is laid out. The local copy keeps the posted task
            // off the field, which onDestroyView may null first.
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        }
    }

    // Null while nothing is logged.
    public String getLogText() {
        return mLog.length() == 0 ? null : mLog.toString();
    }
}
