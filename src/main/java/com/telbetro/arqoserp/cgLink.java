/*
 * Label that renders titulo as HTML through fromHtml in its own TextView, replacing the one set by
 * cgLabel.
 */
package com.telbetro.arqoserp;

import android.widget.TextView;

public class cgLink extends cgLabel {

    public cgLink( BaseForm baseForm) {
        super(baseForm);
        TextView ctrl = new TextView(baseForm);
        this.ui( ctrl);
    }

    public void titulo( String s) {
        _titulo = s;
        TextView ctrl = (TextView) this.ui();
        ctrl.setText(this.fromHtml(s, ctrl));
    }

}
