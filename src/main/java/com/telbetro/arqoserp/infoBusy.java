package com.telbetro.arqoserp;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.Stack;

/**
 * Nested busy operations share one ProgressDialog, which shows the text of the entry on top of the
 * stack.
 */
public class infoBusy {
    /** Dialogo Progreso **/
    private static ProgressDialog mProgressDialog;

    /** Pila de cargas **/
    public static Stack<infoBusy> stack = new Stack<infoBusy>();

    /** Contador de instancias **/
    public static int cinst = 0;

    /** Numero de instancia **/
    public int instancia;

    /** Activity donde se crea el progressbar **/
    public static Context actProgress;

    /** Texto mostrado en el progressbar **/
    public String text;

    public infoBusy(String text) {
        instancia = ++cinst;
        this.text = text;
        show(text);
        stack.push(this);
    }

    private static ProgressDialog show(String text){
        if(mProgressDialog != null) {
            // The dialog is rebuilt when general.curContext changes, since it stays bound to the
            // context it was created with.
            if (actProgress != general.curContext) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
        if(mProgressDialog == null) {
            actProgress = general.curContext;
            mProgressDialog = new ProgressDialog(actProgress);
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(text);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        return mProgressDialog;
    }

    public void close(){
        // The top is read before removal so closing a lower entry leaves the shown text unchanged.
        // An entry already removed, by closeAll or an earlier close, may find the stack empty.
        infoBusy last = stack.isEmpty() ? null : stack.lastElement();
        stack.remove(this);
        if (stack.size() == 0) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } else {
            // When the top entry closes, the next one's text is shown.
            if(last == this) {
                show(stack.lastElement().text);
            }
        }
    }

    public static void close(int instancia){
        for (infoBusy b : stack) { //cerramos el actual
            if (b.instancia == instancia) {
                b.close();
                break;
            }
        }
    }

    /**
     * The argument is ignored, and every entry is dropped.
     */
    public static void closeAll(int instancia){
        stack.clear();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
