package com.telbetro.arqoserp;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

public class cgNumero extends cgControl {
    /**
     * Must match the watcher's group separator so valor() strips exactly what it inserts.
     */
    private String groupSep;

    public cgNumero(BaseForm f) {
        super(f);
        EditText ctrl = new EditText(f);
        groupSep =",";
        ctrl.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ctrl.addTextChangedListener(new NumberTextWatcher( this, ctrl));
        this.ui(ctrl);
    }

    @Override
    public Object valor() {
        // Example: "1,234.5" becomes "1234.5" before conversion.
        return general.tryDbl( ((EditText) ui()).getText().toString().replace( this.groupSep, ""));
    }

    @Override
    public void valor(Object value) {
        ((EditText) ui()).setText(general.tryStr(value));
    }

    @Override
    public String texto() {
        return general.tryStr(((EditText) ui()).getText());
    }

    @Override
    public void texto(String value) {
        ((EditText) ui()).setText(value);
    }

    /**
     * Inserts thousands separators (,) into the EditText text while it is edited.
     * The displayed text has the separators; valor() strips them again.
     */
    public class NumberTextWatcher implements TextWatcher {

        private static final String TAG = "NumberTextWatcher";

        private EditText et;
        private String decSep, groupSep;
        private cgControl c;

        /**
         * constructor
         * @param ctrl the control owning the EditText
         * @param editText the EditText
         */
        public NumberTextWatcher(cgControl ctrl, EditText editText) {
            super();
            this.et = editText;
            this.c = ctrl;
            groupSep = ",";			//thousands separator used in the view (change as required)
            decSep = ".";			//decimal point used in the view (change as required)

        }

        @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
            public void afterTextChanged(Editable editable) {
            // With events off, text is left unformatted and no change is raised.
            if(!c._onEvents){
                return;
            }
            // Detached while rewriting so setText does not re-enter afterTextChanged; reattached
            // at the end.
            et.removeTextChangedListener(this);

            try {
                String sTextOri = editable.toString();

                // Remove all group separators.
                String sText;
                sText = sTextOri.replace(groupSep, "");
                //determine decimal position if there is one
                int iDecPos = sText.indexOf(decSep);
                if (iDecPos == -1) {
                    //no decimal sep. Use end of string
                    iDecPos = sText.length();
                }
                //iDecPos now has the position of the decimal point in the string (or end of string)

                //iTextLen is the length of the final output string
                int iTextLen = sText.length();
                // Inserts a separator three places left of the current split. "1234567": split at
                // 7 gives "1234,567", split at 4 gives "1,234,567", split at 1 stops. The "> 0"
                // test keeps "123456" from getting a leading separator, and a leading "-" is not a
                // digit. iTextLen grows by one per insert.
                for (final int nFrom = 3; (iDecPos - nFrom) > (sText.startsWith("-") ? 1 : 0); iTextLen++) {
                    //iDecPos is also the number of chars previous to it
                    //insert after every third character before the decimal point
                    //need to make sure that the character exists (one of the divisions by 3 has a remainder)
                    sText = sText.substring(0, iDecPos - nFrom) + groupSep + sText.substring(iDecPos - nFrom, iTextLen);
                    //adjust initial position according to length so far. Will be length of text added above
                    iDecPos = iDecPos - nFrom;
                }
                if (!sText.equals(sTextOri)) {
                    //no reason to change view if no change in output text

                    //cursor position handling. Maintain same position, taking into account any increase in width
                    int iCurPos = et.getSelectionStart();
                    //could do better if we also took into account the actual position of the cursor in relation to the decimal point
                    int iLenDifference = iTextLen - sTextOri.length();
                    et.setText(sText);
                    //take into account increased text length
                    iCurPos = iCurPos + iLenDifference;
                    if (iCurPos <= 0 || iCurPos > iTextLen) {
                        //cursor off start or end
                        et.setSelection(iTextLen - 1);
                    } else {
                        //within bounds, go to same position as before
                        et.setSelection(iCurPos);
                    }
                }

            } catch (NumberFormatException nfe) {
            }
            // Raised after every edit, even when the text was not rewritten.
            c.raiseOnCambio(null);
            et.addTextChangedListener(this);

        }
    }
}
