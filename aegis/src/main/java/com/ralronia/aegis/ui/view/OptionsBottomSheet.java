package com.ralronia.aegis.ui.view;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ralronia.aegis.core.model.Chapter;
import com.ralronia.aegis.core.ui.OptionSelectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of options to pick one from: playback speeds (sheet type 1, Float options) or chapters
 * (sheet type 2, {@link Chapter} options). The pick goes to the {@link OptionSelectionListener}.
 */
public class OptionsBottomSheet extends AppCompatDialogFragment {

    private static final String ARG_SHEET_TYPE = "sheetType";
    private static final String ARG_SELECTED = "selected";
    private static final String ARG_OPTIONS = "options";

    private OptionSelectionListener optionSelectionListener;

    /**
     * @param selected the position of the current option, as a decimal string; any other text
     *                 marks none
     */
    public static OptionsBottomSheet newInstance(int sheetType, String selected, ArrayList<Object> options) {
        Bundle args = new Bundle();
        args.putInt(ARG_SHEET_TYPE, sheetType);
        args.putString(ARG_SELECTED, selected);
        args.putSerializable(ARG_OPTIONS, options);
        OptionsBottomSheet sheet = new OptionsBottomSheet();
        sheet.setArguments(args);
        return sheet;
    }

    public void setOptionSelectionListener(OptionSelectionListener optionSelectionListener) {
        this.optionSelectionListener = optionSelectionListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int sheetType = args.getInt(ARG_SHEET_TYPE);
        List<?> options = (List<?>) args.getSerializable(ARG_OPTIONS);
        CharSequence[] labels = new CharSequence[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = label(options.get(i));
        }
        int checked;
        try {
            checked = Integer.parseInt(args.getString(ARG_SELECTED));
        } catch (NumberFormatException e) {
            checked = -1;
        }
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    if (optionSelectionListener != null) {
                        optionSelectionListener.onOptionSelected(options.get(which), which, sheetType);
                    }
                    dismiss();
                })
                .create();
    }

    /** A chapter shows its title, a speed its factor ("1.5x", "2x"). */
    private static String label(Object option) {
        if (option instanceof Chapter) {
            return ((Chapter) option).getTitle();
        }
        if (option instanceof Float && (Float) option == Math.floor((Float) option)) {
            return ((Float) option).intValue() + "x";
        }
        return option + "x";
    }
}
