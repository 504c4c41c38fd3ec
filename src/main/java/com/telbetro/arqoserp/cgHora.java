/*
 * Time field: a non-focusable EditText that opens a TimePickerDialog when tapped. It writes the
 * chosen hour and minute back as text, then raises a change event with null arguments.
 */
package com.telbetro.arqoserp;

import android.app.TimePickerDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class cgHora extends cgControl implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    private final Calendar myCalendar = Calendar.getInstance();
    private EditText ctrl;

    public cgHora(BaseForm f) {
        super(f);
        ctrl = new EditText(f);
        ctrl.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        this.ui(ctrl);

        ctrl.setFocusable(false);
        ctrl.setOnClickListener(this);
    }

    @Override
    public Object valor() {
        // Parses with "H:m" in Locale.US, so "9:5" and "09:05" both give a Date with only hour and
        // minute set. Unparseable text falls back to general.tryDate on the raw text.
        try {
            return new SimpleDateFormat("H:m", Locale.US).parse(texto());
        } catch (ParseException ex) {
            return general.tryDate(((EditText) ui()).getText());
        }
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

    @Override
    public void onClick(View view) {
        // The dialog opens in 12-hour mode at myCalendar's hour and minute, which are read once at
        // construction and never updated.
        TimePickerDialog dpd = new TimePickerDialog(f, this, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), false);
        dpd.show();

    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Written without zero padding, e.g. 9:05 becomes "9:5"; valor() reads this text as "H:m".
        ctrl.setText(hourOfDay + ":" + minute);
        raiseOnCambio( null);
    }
}
