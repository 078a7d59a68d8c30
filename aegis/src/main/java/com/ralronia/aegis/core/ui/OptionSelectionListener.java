package com.ralronia.aegis.core.ui;

/**
 * Hears the option picked in an options sheet.
 */
public interface OptionSelectionListener {

    /**
     * @param option    the option picked, as the sheet was given it
     * @param index     its position in the sheet
     * @param sheetType the type the sheet was made with
     */
    void onOptionSelected(Object option, int index, Integer sheetType);
}
