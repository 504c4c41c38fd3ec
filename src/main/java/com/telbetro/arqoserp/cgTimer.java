/*
 * Shows a countdown in a TextView: start counts down a duration in milliseconds, shows the
 * remaining hours, minutes and seconds each second, and clicks the control when it finishes. The
 * end time and running flag are written to and read from a Bundle, so a restored control resumes
 * with the time left instead of starting over.
 */
package com.telbetro.arqoserp;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class cgTimer extends cgControl {

    /**
     * The current countdown; start cancels it before creating a new one.
     */
    private CountDownTimer cronometro;
    /**
     * True while a countdown is running; saved as "run".
     */
    private Boolean esTimerAttached = false;
    private TextView ctrl;
    /**
     * Absolute end time; restoring it lets run compute the time left.
     */
    private Date _endDate;

    /**
     * Constructor base
     *
     * @param f El objeto formulario que contendrá la etiqueta
     */
    public cgTimer(BaseForm f) {
        super(f);
        ctrl = new TextView(f);
        ui(ctrl);
    }

    public void readFromBundle(Bundle bun) {
        super.readFromBundle(bun);
        _endDate = (Date) bun.getSerializable("_endDate");
        // Restarts the countdown from the saved end time when it was running, otherwise stops it.
        run(bun.getBoolean("run"));
    }

    public void writeToBundle(Bundle bun) {
        super.writeToBundle(bun);
        bun.putSerializable("_endDate", this._endDate);
        bun.putBoolean("run", this.esTimerAttached);
    }

    /***
     * Activar el Cronometro si es necesario
     */
    public void run(boolean enabled) {
        // Example: an end 30 s after some moment, checked 10 s after it, gives start(20000); an
        // end time already past stops the timer instead.
        if (general.tryBool(enabled) && new Date().getTime() < _endDate.getTime()) {
            this.start(_endDate.getTime() - new Date().getTime());
        } else {
            this.stop();
        }
    }

    /***
     * Activar el cronometro
     *
     * @param time tiempo de conteo en milisegundos
     */
    public void start(double time) {
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(new Date());
        // The cast to int limits a countdown to about 24.8 days.
        endCal.add(Calendar.MILLISECOND, (int) time);
        _endDate = endCal.getTime();
        if (cronometro != null) { //si existe lo cancalamos
            cronometro.cancel();
        }
        cgTimer owner=this;
        // A time of 0 only cancels the old countdown and sets the end to now.
        if (time != 0) {
            // Ticks every 1000 ms.
            cronometro = new CountDownTimer((long) time, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (ctrl == null)
                        return;
                    // Example: 3,725,000 ms gives hours 1, minutes 2, seconds 5, shown as "1:2:5"
                    // without zero padding; hours wrap at 24.
                    int seconds = (int) (millisUntilFinished / 1000) % 60;
                    int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                    int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
                    ctrl.setText(String.format("%d:%d:%d", hours, minutes, seconds));
                }

                @Override
                public void onFinish() {
                    // Cleared before the click so any state saved afterwards reads as not running.
                    esTimerAttached = false;
                    owner.performClick();
                }
            };
            cronometro.start();
            esTimerAttached = true;
        }
    }

    /***
     * Detener la ejecución del cronometro
     */
    public void stop() {
        esTimerAttached = false;
        // Keeps _endDate, so a later run(true) can resume if the end is still ahead.
        if (cronometro != null) {
            cronometro.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the countdown when the view leaves the window.
        stop();
        super.onDetachedFromWindow();
    }
}
