/*
 * Script resume point. add stores the evaluator, position and stack. resume records the argument,
 * calls ev.resume(this) and passes the result to fxRet when it is set.
 */
package com.telbetro.arqoserp;

import java.util.Stack;

public class cgRun {
    public BaseForm.runFx fxRet;
    Object esteArg;
    evJavaScript ev;
    int iPtr;
    Stack evStack;

    public void add(evJavaScript e, int p, Stack stack) {
        ev = e;
        iPtr = p;
        evStack = stack;
    }

    public Object resume( Object _esteArg) {
        esteArg = _esteArg;
        Object res = ev.resume(this);
        if( fxRet!=null){
            fxRet.run(res);
        }
        return res;
    }
}
