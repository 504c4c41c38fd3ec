/*
 * Read-only text control whose view is a plain TextView.
 */
package com.telbetro.arqoserp;

import android.widget.TextView;

public class cgLabel extends cgControl {

    public cgLabel( BaseForm baseForm) {
        super(baseForm);
        TextView ctrl = new TextView(baseForm);
        this.ui( ctrl);
    }

}
