/*
 * Date field built on a non-focusable EditText that opens a DatePickerDialog on click and writes
 * the chosen date as text. valor parses that text with parseDate and falls back to
 * general.tryDate. The setters write text without raising the change event, while picking a date
 * raises it. myCalendar keeps the last picked date as the dialog's starting point.
 */
package com.telbetro.arqoserp;

import android.app.DatePickerDialog;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class cgFecha extends cgControl implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    EditText ctrl;
    /**
     * Starts at the current date and changes only when a date is picked.
     */
    final Calendar myCalendar = Calendar.getInstance();

    public cgFecha(BaseForm parent) {
        super(parent);
        ctrl = new EditText(parent);
        ui(ctrl);
        ctrl.setInputType( InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        // Not focusable, so no keyboard opens and a tap goes straight to the picker.
        ctrl.setFocusable(false);
        ctrl.setOnClickListener(this);
    }

    public Object valor() {
        Date fecha = parseDate(texto());
        if (fecha != null) return fecha;
        return general.tryDate(((EditText)this.ui()).getText());
    }

    public void valor(Object val) {
        ((EditText)this.ui()).setText(general.tryStr(val));
    }

    public String texto() {
        return general.tryStr(((EditText)this.ui()).getText());
    }

    public void texto(String val) {
        ((EditText)this.ui()).setText(val);
    }

    public static Date parseDate(String s) {
        int d1=s.indexOf("/");
        // Needs two slashes; a third only marks where the year ends.
        if (d1==-1) return null;
        int d2=s.indexOf("/",d1+1);
        if (d2==-1) return null;
        int d3=s.indexOf("/",d2+1);
        if (d3==-1) d3=s.length();
        int dia=general.tryInt(s.substring(0,d1));
        int mes=general.tryInt(s.substring(d1+1,d2));
        int año=general.tryInt(s.substring(d2+1,d3));
        if (año<0) return null;
        // Example: "05/03/24" gives day 5, month 3, year 24, read as 2024.
        if (año<1000) año=2000+año;
        switch (mes) {
            case  1:
            case  3:
            case  5:
            case  7:
            case  8:
            case 10:
            case 12:
                if (dia<=0 || dia>31) return null; break;
            case 4:
            case 6:
            case 9:
            case 11:
                if (dia<=0 || dia>30) return null; break;
            case 2:
                // February allows 29 days when the year is divisible by 4.
                if (dia<=0 || dia>(año%4==0?29:28)) return null; break;
            default:
                // A month outside 1 to 12 gives null.
                return null;
        }
        //Date cuenta los años desde 1900 y los meses desde 0
        return new Date(año-1900,mes-1,dia);
    }

    @Override //OnClick
    public void onClick(View v) {
        // Opens at myCalendar's date, not at the text in the field.
        DatePickerDialog d=new DatePickerDialog(this.f, this,myCalendar.get(Calendar.YEAR)
                ,myCalendar.get(Calendar.MONTH)
                , myCalendar.get(Calendar.DAY_OF_MONTH));
        d.show();
    }

    @Override //DatePickerDialog.OnDateSet
    public void onDateSet(DatePicker view, int year, int monthOfYear
            ,int dayOfMonth){
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // A two-digit year, which parseDate() reads back as 2000 plus the year; other centuries
        // keep four digits, which it reads as they are. Locale.US keeps the digits ASCII.
        String myFormat = year>=2000 && year<=2099 ? "dd/MM/yy" : "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        ctrl.setText(sdf.format(myCalendar.getTime()));
        // Raised after the text is written, so handlers read the new value.
        super.raiseOnCambio(null);
    }
}
