package com.example.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A menu dialog that lists items; a tap on one dismisses it and reports the item's index.
 */
public class IOSDialogFragment extends DialogFragment {

    private static final String ARG_ITEMS = "items";

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener listener;

    public static IOSDialogFragment newInstance(String[] items, OnItemClickListener listener) {
        IOSDialogFragment fragment = new IOSDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_ITEMS, items);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = getArguments().getStringArray(ARG_ITEMS);
        return new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onItemClick(which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
