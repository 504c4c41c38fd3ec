/*
 * Interprets a small JavaScript-like script against a form. A static character-transition table
 * splits the text into names, numbers, strings, members, operators and punctuation, and jsEval
 * acts on each token as soon as it ends, without building a tree. Pending operators, calls,
 * groups, array literals, blocks and return are kept as evPush frames on evStack and unwound when
 * a ';', ',', ')', ']' or '}' arrives; comparing priority levels gives operator precedence. Names
 * resolve through the variables map, fixed words, and the form's controls, fields and methods,
 * usually as ObjEval references that are read or written only when the value is needed. The first
 * pass over an if or a for writes jump records into scCompile at character positions, and later
 * passes follow them until accion(String) replaces the script.
 */
package com.telbetro.arqoserp;

import android.graphics.Color;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

import static com.telbetro.arqoserp.general.*;

/**
 * Each instance keeps one script with its jump records, frame stack and current value in fields,
 * so a nested evaluation goes through a new instance, as evaluar does.
 */
public class evJavaScript {
    /**
     * Scanner states. An es state means the scanner is inside a token or construct, and a save
     * state means the character just read ended one. For names, numbers, members and operators
     * that ending character is not part of the token, so the readers step back and read it again
     * from esInicio. ultimo gives the row count of the table. saveOperador2, saveArgs and
     * saveReturn never come out of the table and serve only as evPush frame tags.
     */
    public enum stEv {
        esError, esInicio,
        esNombre, saveNombre,
        esMiembro, saveMiembro,
        esOperador, saveOperador, saveOperador2,esParentesis, saveArgs, saveComa, saveParentesis,
        esArreglo, saveArreglo,
        esBloque, saveBloque, savePC,
        esStr1, esStr1C, saveStr1, esStr1CC, saveStr1CC,
        esStr2, esStr2C, saveStr2, esStr2CC, saveStr2CC,
        esDbl, saveDbl,
        esBarra, esIgnorarL, esIgnorarB, esIgnorarBF,
        saveReturn,
        ultimo,
    }
    /**
     * A jump record stored in scCompile at the position of the character that triggers it. accion
     * 1 moves to iPtr; accion 2 moves to iPtr when the current value is truthy by jsBool and to
     * iPtrFalse otherwise. After the jump the current value becomes esteArg, which the two- and
     * three-int constructors leave null, so every jump built by jsEval drops the value.
     */
    private class stCompile {
        stEv iState;
        int accion, iPtr, iPtrFalse;
        Object esteArg;

        public stCompile(int iAction, int iPte) {
            accion = iAction;
            iPtr = iPte;
        }

        public stCompile(int iAction, int iPtTrue, int iPtFalse) {
            accion = iAction;
            iPtr = iPtTrue;
            iPtrFalse = iPtFalse;
        }

        public stCompile(int iAccion, int pos, Object esteArg) {
            accion = iAccion;
            iPtr = pos;
            this.esteArg = esteArg;
        }
    }
    /**
     * A pending construct on evStack: the value before it (esteArg), the priority level in force
     * (nivel), the kind of closing it waits for (iState) and, for saveOperador2, the operator text
     * in fx. The constructor pushes the frame itself, so creating one is the push and the result
     * needs no variable.
     */
    public class evPush {
        stEv iState;
        int iPtr, nivel;
        Object esteArg, fx;
        public evPush(int iPte, Object thisArg, int lvl, stEv estado, Object fun) {
            iPtr = iPte;
            esteArg = thisArg;
            nivel = lvl;
            iState = estado;
            fx = fun;
            evStack.add(this);
        }
    }
    private class cgEmptyClass {
        public cgEmptyClass() {
        }
    }

    /**
     * Marker for no argument read yet, right after a '(' or '[' that follows a reference, so f()
     * gets zero arguments while f(null) gets one.
     */
    private cgEmptyClass cgEmpty = new cgEmptyClass();

    /**
     * Form the script runs on: it supplies controls, fields and methods for names and is the value
     * of me.
     */
    private BaseForm f;
    private String _strEval;
    /**
     * objThis answers the name this and is set by each run; it starts as the form.
     */
    private Object objThis, eEvent;
    /**
     * Objects that the names Math and Color resolve to.
     */
    private cgMath cgMath = new cgMath();
    /**
     * Target for names found nowhere else; buscaPorNombre wraps them as members of this object.
     */
    private  general cgGeneral = new general();
    private Color cgColor = new Color();
    /**
     * Jump records indexed by character position in _strEval; accion(String) allocates one slot
     * per character, and jsEval fills them on the first pass over each if and for.
     */
    private stCompile[] scCompile = new stCompile[0];
    /**
     * Transition table indexed by [current state][character], shared by all instances and filled
     * by check_mstEv. Characters from 254 up share the last column.
     */
    public static stEv mstEv[][] = new stEv[stEv.ultimo.ordinal()][255];
    /**
     * Frames of unfinished constructs, innermost on top; run clears it and resume replaces it.
     */
    public Stack evStack = new Stack();
    /**
     * Variables declared with var, keyed by name; evaluar hands the same map to the evaluators it
     * creates.
     */
    HashMap<String, Object> variables;
    /**
     * Current value: the result of the last finished token or subexpression, which operators,
     * calls and closers consume.
     */
    Object esteArg=null;

    /**
     * Deferred reference to a member of an object, with index or call arguments collected in args;
     * nothing is read or invoked until valor() or valor(Object) runs. On a HashMap a null member
     * stands for the map itself, which is how array literals are built.
     */
    public class ObjEval {
        private String _miembro;
        private Object obj;
        public ArrayList<Object> args;

        public ObjEval(Object _obj, String miembro) {
            // Chained access such as a.b.c reads a.b here, so each link is evaluated once, when
            // the next one is built on it.
            if (_obj instanceof ObjEval)
                _obj = ((ObjEval) _obj).valor();
            args = new ArrayList<Object>();
            obj = _obj;
            _miembro = miembro;
        }

        /**
         * Reads the reference. On a HashMap the member is a key; with arguments, a list value
         * gives its first element and a map value is indexed by the first argument. On other
         * objects it calls the method looked up by member and argument count, falls back to a
         * one-argument get method given the member name, then to a public field. Any exception is
         * shown and the result is null.
         */
        public Object valor() {
            try {
                if (obj instanceof HashMap) {
                    Object rv = null;
                    if (_miembro == null) {
                        rv = obj;
                    } else {
                        HashMap map = (HashMap) obj;
                        rv = map.get(_miembro);

                        if (args.size () != 0) {
                            if (rv instanceof ArrayList) rv = ((ArrayList) rv).get(0);
                            if (rv instanceof HashMap) {
                                Object miembro = args.get(0);
                                // A Double index becomes an int string, so arr[2] with 2.0 looks
                                // up the key "2".
                                if (miembro instanceof Double) miembro = String.valueOf  ((int) ((double) (Double) miembro));
                                rv = ((HashMap) rv).get(miembro);
                            }
                        }
                    }
                    return rv;
                }
                Class cls = obj.getClass();
                int cantArgs = args.size();
                // The lookup key joins name and argument count, so x.getText() looks for
                // "getText.0" and x.set(1,2) for "set.2".
                Method method = general.getMethod(cls, _miembro + "." + cantArgs);
                Object res = null;
                if (method != null) {
                    Object[] a = new Object[cantArgs];
                    Class c[] = method.getParameterTypes();
                    for (int i = 0; i < cantArgs; i++) {
                        // tryObjType adapts each script value, numbers being Double, to the
                        // parameter type at the same index.
                        a[i] = general.tryObjType(args.get(i), c[i]);
                    }
                    res = method.invoke(obj, a);
                } else {
                    // No method matched, so an object with a one-argument get is read by passing
                    // it the member name.
                    method = general.getMethod(cls, "get.1");
                    if (method != null)
                        {
                            Object a[] = {_miembro};
                            Class c[] = method.getParameterTypes();
                            if (cantArgs != 0) general.showErrMsg("get con args");
                            if (c[0] != String.class) general.showErrMsg("get con args");

                            res = method.invoke(obj, a);
                        }
                    else {
                        // Last resort is a public field of that name; getField throws when there
                        // is none, and the catch below shows that and returns null.
                        Field field = cls.getField(_miembro);
                        if (field != null) res = field.get(obj);
                        else general.showErrMsg("Método " + _miembro + " no encontrado");
                    }
                }
                return res;
            } catch (Exception e) {
                general.showExMsg(e);
            }
            return null;
        }

        /**
         * Writes val through the reference and returns val, so an assignment also yields the
         * stored value and a=b=3 leaves 3.0 in both. On a HashMap it stores under the member, or
         * with an index it stores into the map held under the member, keyed by the index as a
         * string (3.0 becomes "3"). On other objects it calls the method named by the member that
         * takes the index arguments plus one. A missing method gives a not-found message and null;
         * an exception is shown and then reported the same way.
         */
        public Object valor(Object val) {
            try {
                if (obj instanceof HashMap) {
                    if (args.size() == 0)
                        ((HashMap) obj).put(_miembro, val);
                    else {
                        Object map = ((HashMap) obj).get(_miembro);
                        Object miembro = args.get(0);
                        if (miembro instanceof Double) miembro = (int) ((double) (Double) miembro);
                        ((HashMap) map).put(String.valueOf(miembro), val);
                    }
                    return val;
                }
                Class cls = obj.getClass();
                int cantArgs = args.size() + 1;
                Method method = general.getMethod(cls, _miembro + "." + cantArgs);
                if (method != null) {
                    // The index arguments come first and the value last, each converted to its
                    // declared parameter type.
                    Object a[] = new Object[cantArgs];
                    Class c[] = method.getParameterTypes();
                    for (int i = 0; i < cantArgs; i++)
                        a[i] = general.tryObjType(i < args.size() ? args.get(i) : val, c[i]);
                    method.invoke(obj, a);
                    return val;
                }
            } catch(Exception e) {
                general.showExMsg(e);
            }
            general.showErrMsg("Método " + _miembro + " no encontrado.");
            return null;
        }
    }
    /**
     * Starts with an empty variable map and with this bound to the form until run supplies another
     * object.
     */
    public evJavaScript(BaseForm f) {
        this.f = f;
        variables = new HashMap<String, Object>();
        objThis = f;
    }

    /**
     * Returns the index of the first character at or after ptr that is not a tab, line feed,
     * carriage return or space, or the length when only whitespace remains.
     */
    public int nxtWord(String word, int ptr) {
        for(;ptr <= word.length()-1; ptr++) {
            char c = word.charAt(ptr);

            if (c != '\t' && c != '\n' && c != '\r' && c != ' ') break;
        }
        return  ptr;
    }

    /**
     * Finds where the statement or bracketed part starting at pos ends, using the same table as
     * jsEval but only tracking structure. It returns the index just past the ending ';', '}' or
     * ')', or the length when none comes. For "a=1;b" from 0 it returns 4, the index after the
     * ';'.
     */
    public  int nextCmd(int pos) {
        stEv estado = stEv.esInicio;
        int p, iStackNivel, fin=_strEval.length();
        for(iStackNivel=0, p = pos; p < fin; p++) {
            char c = _strEval.charAt(p);
            estado = mstEv[estado.ordinal()][Math.min(c, 254)];
            switch(estado) {
                // Nested parentheses are skipped by recursion, repeated while a call stops after a
                // ';' rather than a ')', so the whole of (a;b;c) is passed over; p-- cancels the
                // loop increment so scanning resumes right after the ')'.
                case esParentesis:
                    do {
                        p = nextCmd(++p);

                    } while(p<fin && (_strEval.charAt(p - 1) != ')'));
                    estado = stEv.esInicio;
                    p--;
                    break;
                case esBloque:
                    iStackNivel++;
                    estado = stEv.esInicio;
                    continue;
                case saveBloque:
                    // A '}' ends the part when it brings the depth back to zero, and a ';' only
                    // when no brace is open.
                    if(--iStackNivel == 0) return ++p;
                    estado = stEv.esInicio;
                    continue;
                case savePC:
                    if(iStackNivel == 0) return ++p;
                    estado = stEv.esInicio;
                    continue;
                case saveParentesis:
                    return ++p;
                case esArreglo:
                case saveArreglo:
                case saveComa:
                    estado = stEv.esInicio;
                    break;
                // These states end a token on the character after it, so p-- makes that character
                // read again from esInicio.
                case saveNombre:
                case saveMiembro:
                case saveStr1:
                case saveStr2:
                case saveDbl:
                case saveOperador:
                    estado = stEv.esInicio;
                    p--;
                    break;
                default:
                    break;
            }
        }
        return p;
    }

    /**
     * Returns the characters from ptr up to the first operator, bracket, ';', ':' or whitespace
     * character, or an empty string when ptr already sits on one or at the end; '.', ',' and
     * quotes do not stop it.
     */
    public String getWord(String word, int ptr) {
        int cp = ptr;
        for(; ptr <= word.length()-1; ptr++) {
            char c = word.charAt(ptr);
            switch (c) {
                case '<':
                case '(':
                case '-':
                case ')':
                case '[':
                case ']':
                case ':':
                case ';':
                case '!':
                case '~':
                case '*':
                case '&':
                case '+':
                case '%':
                case '/':
                case '{':
                case '}':
                case '|':
                case '^':
                case '=':
                case '>':
                case '\t':
                case '\n':
                case '\r':
                case ' ':
                    return word.substring(cp, ptr);
            }
        }
        if(ptr-cp<=0) return "";
        return word.substring(cp, ptr);
    }

    /**
     * Resolves an identifier that is not a declared variable: fixed words and built-in objects
     * first, then a control found by the form, then a public field or a zero-argument method of
     * the form, and finally a member of cgGeneral. Fields, methods and the last case come back as
     * ObjEval references, so they are read or invoked only later and a field can be assigned to.
     */
    public Object buscaPorNombre(String miembro) {
        Object r;
        switch (miembro) {
            case "this":
                r = objThis;
                break;
            case "me":
                r = f;
                break;
            case "true":
                r = true;
                break;
            case "false":
                r = false;
                break;
            case "null":
                r = null;
                break;
            case "dbNull":
                r = dbNull;
                break;
            case "evalVersion":
                r = 1.0003;
                break;
            case "version":
                r = curContext.getResources().getString(R.string.version);
                break;
            case "sdkVersion":
                r = Build.VERSION.SDK_INT;
                break;
            case "dbLocal":
                 r = dbRemote;
                break;
            case "dbRemote":
                r = dbRemote;
                break;
            case "Math":
                 r = cgMath;
                break;
            case "Color":
                 r = cgColor;
                break;
            case "$":
                // $ becomes a reference to the form's jquery member, read only when used.
                r = new ObjEval(f, "jquery");
                break;
            default:
                r = null;
                if(f != null) r = f.buscaControl(miembro);
                if (r == null && f != null) {
                    try {
                        // getField throws when the field is absent; the empty catch lets that case
                        // go on to the method lookup.
                        Field field = f.getClass().getField(miembro);
                        if (field != null) r = new ObjEval(f, miembro);
                    } catch (NoSuchFieldException e) {
                    }
                    if (r == null) {
                        Method method = general.getMethod(f.getClass(), miembro + ".0");
                        if (method != null) r = new ObjEval(f, miembro);
                    }
                }
                // The default branch never returns null: unknown names defer to cgGeneral, and a
                // failure shows only when the reference is read.
                if(r == null) r = new ObjEval(cgGeneral, miembro);
                break;
        }
        return r;
    }

    /**
     * Applies one operator to a left value a and right value b, either of which may be an ObjEval
     * reference; the left side is null for prefix forms such as -x or !x. Assignments write
     * through the left reference and return the stored value. Arithmetic is done in double, & and
     * | in int, and ^ means power, so 2^3 gives 8.0.
     */
    public static Object operar(String operador, Object a, Object b) {
        boolean ObjEvalA=false, ObjEvalB = false;
        Object va = a, vb = b;
        if (b instanceof ObjEval) {
            vb = ((ObjEval) b).valor();
            ObjEvalB = true;
        }
        // Plain assignment returns before the left side is read, so assigning never evaluates the
        // target's old value.
        if(operador.equals("=")) {
            if(a instanceof ObjEval) return ((ObjEval) a).valor(vb);
            else showErrMsg("Asignación sin destino");
        }
        if (a instanceof ObjEval) {
            va = ((ObjEval) a).valor();
            ObjEvalA = true;
        }
        switch (operador) {
            case "&":  ;return tryInt(va) & tryInt(vb);
            case "|":  ;return tryInt(va) | tryInt(vb);
            // Both operands were already evaluated before operar runs, so && and || combine two
            // values and skip nothing.
            case "&&": ;return  jsBool(va) & jsBool(vb);
            case "||": ;return  jsBool(va) || jsBool(vb);
            case "==": ;return  jsEqual(va, vb);
            case "!=": ;return !jsEqual(va, vb);
            // Two strings compare by text order and any other pair as doubles, so "10" > "9" is
            // false while 10 > 9 is true.
            case ">" : ;if (va instanceof String && vb instanceof String)
                return jsStr(va).compareTo(jsStr(vb)) > 0;
                        return  tryDbl(va) > tryDbl(vb);
            case "<" : ;if (va instanceof String && vb instanceof String)
                return jsStr(va).compareTo(jsStr(vb)) < 0;
                        return  tryDbl(va) < tryDbl(vb);
            case ">=": ;if (va instanceof String && vb instanceof String)
                return jsStr(va).compareTo(jsStr(vb)) >= 0;
                        return  tryDbl(va) >= tryDbl(vb);
            case "<=": ;if (va instanceof String && vb instanceof String)
                return jsStr(va).compareTo(jsStr(vb)) <= 0;
                        return tryDbl(va) <= tryDbl(vb);
            case "!":  ;return !jsBool(vb);

            // + joins text when either side is a String and adds doubles otherwise, so 1 + 2 gives
            // 3.0.
            case "+":  ;if (va instanceof String || vb instanceof String)
                return jsStr(va) + jsStr(vb);
                        return tryDbl(va) + tryDbl(vb);
            case "-"  :
                        return tryDbl(va) - tryDbl(vb);
            case "*"  :
                        return tryDbl(va) * tryDbl(vb);
            case "/"  :
                        return tryDbl(va) / tryDbl(vb);
            case "%"  :
                        // % is the double remainder, so 7 % 3 gives 1.0.
                        return tryDbl(va) % tryDbl(vb);
            case "^"  :
                        return Math.pow(tryDbl(va), tryDbl(vb));

            // Compound assignments read the left reference, combine it with the right value and
            // write the result back through the reference.
            case "+=" :
                        if (!ObjEvalA) showErrMsg("Asignación sin destino");
                        if(va instanceof String || vb instanceof String)
                            return ((ObjEval) a).valor(jsStr(va) + jsStr(vb));

                        return((ObjEval) a).valor (tryDbl(va) + tryDbl(vb));
            case "-=" :
                        if(!ObjEvalA) showErrMsg("Asignación sin destino");
                        return((ObjEval) a).valor (tryDbl(va) - tryDbl(vb));
            case "*=" :
                        if(!ObjEvalA) showErrMsg("Asignación sin destino");
                        return((ObjEval) a).valor (tryDbl(va) * tryDbl(vb));
            case "/=" :
                        if(!ObjEvalA) showErrMsg("Asignación sin destino");
                        return((ObjEval) a).valor (tryDbl(va) / tryDbl(vb));
            case "%=" :
                        if(!ObjEvalA) showErrMsg("Asignación sin destino");
                        return((ObjEval) a).valor (tryDbl(va) % tryDbl(vb));

            // ++ and -- change the left operand in postfix use (i++) and the right one in prefix
            // use (++i); both forms return the new value.
            case "++" :
                        if(a != null) {
                            if (!ObjEvalA) showErrMsg("Asignación sin destino");
                            return ((ObjEval) a).valor(tryDbl(va) + 1);
                        }
                        if (b != null) {
                            if (!ObjEvalB) showErrMsg("Asignación sin destino");
                            return ((ObjEval) b).valor(tryDbl(vb) + 1);
                        }
                        showErrMsg("Sin variable para asignación en ++");
                        // sigue como "-="
                        if(!ObjEvalA) showErrMsg("Asignación sin destino");
                        return((ObjEval) a).valor (tryDbl(va) - tryDbl(vb));
            case "--" :
                        if(a != null) {
                            if(!ObjEvalA) showErrMsg("Asignación sin destino");
                            return((ObjEval) a).valor (tryDbl(va) - 1);
                        }
                        if(!ObjEvalB) showErrMsg("Asignación sin destino");
                        return((ObjEval) b).valor(tryDbl(vb) - 1);
        }
        showErrMsg("Operador no definido");
        return null;
    }

    /**
     * Binding strength of an operator token, higher binding tighter: assignments 1, logical 2,
     * comparisons 3, & | + - 4, * / % 5, ^ 6, increment, decrement and ! 9. jsEval applies stacked
     * operators whose level is at least the new one, so 1-2-3 groups as (1-2)-3. Unknown tokens
     * show a message and get 0.
     */
    public static int operadorPrioridad(String operador) {
        int r;
        switch (operador) {
            case "=":  ;r = 1; break;
            case "+=": ;
            case "-=": ;
            case "*=": ;
            case "/=": ;
            case "%=": ;r = 1; break;
            case "||": ;
            case "&&": ;r = 2; break;
            case ">" : ;
            case "<" : ;
            case ">=": ;
            case "<=": ;
            case "!=": ;
            case "==": ;r = 3; break;
            case "&" : ;
            case "|" : ;
            case "+" : ;
            case "-" : ;r = 4; break;
            case "/" : ;
            case "*" : ;
            case "%" : ;r = 5; break;
            case "^" : ;r = 6; break;
            case "."  :;r = 7; break;
            case "++" :
            case "--" :
            case "!"  :;r = 9; break;
            case "(" :  ;r = 10; break;
            default :
                showErrMsg("Operador " + operador + " no encontrado." );
                r = 0;
                break;
        }
        return r;
    }

    /**
     * Fills the shared transition table once; a filled table is recognised by 'a' from esInicio
     * already leading to esNombre. Rows not written here stay null.
     */
    public static void check_mstEv() {
        if (mstEv[stEv.esInicio.ordinal()][97] == stEv.esNombre) return;
        int i;
        // Rows have 255 columns; the lookups read any character from 254 up in the last one.
        for (i = 0; i < 255; i++) {
            mstEv[stEv.esInicio.ordinal()][i] = stEv.esError;
        }
        // Tab, line feed, carriage return and space between tokens keep the scanner in esInicio.
        mstEv[stEv.esInicio.ordinal()][9] = stEv.esInicio;
        mstEv[stEv.esInicio.ordinal()][10] = stEv.esInicio;
        mstEv[stEv.esInicio.ordinal()][13] = stEv.esInicio;
        mstEv[stEv.esInicio.ordinal()][' '] = stEv.esInicio;
        for (i = 'a'; i <= 'z'; i++) {
            mstEv[stEv.esInicio.ordinal()][i] = stEv.esNombre;
        }
        for (i = 'A'; i <= 'Z'; i++) {
            mstEv[stEv.esInicio.ordinal()][i] = stEv.esNombre;
        }
        mstEv[stEv.esInicio.ordinal()]['_'] = stEv.esNombre;
        mstEv[stEv.esInicio.ordinal()]['$'] = stEv.esNombre;

        // Names start with a letter, '_' or '$' and may go on with digits and '@'; any other
        // character ends one with saveNombre.
        for (i = 0; i < 255; i++) mstEv[stEv.esNombre.ordinal()][i] = stEv.saveNombre;
        for (i = 'a'; i <= 'z'; i++) {
            mstEv[stEv.esNombre.ordinal()][i] = stEv.esNombre;
        }
        for (i = 'A'; i <= 'Z'; i++) {
            mstEv[stEv.esNombre.ordinal()][i] = stEv.esNombre;
        }
        for (i = '0'; i <= '9'; i++) {
            mstEv[stEv.esNombre.ordinal()][i] = stEv.esNombre;
        }
        mstEv[stEv.esNombre.ordinal()]['_'] = stEv.esNombre;
        mstEv[stEv.esNombre.ordinal()]['$'] = stEv.esNombre;
        mstEv[stEv.esNombre.ordinal()]['@'] = stEv.esNombre;

        //Miembros
        mstEv[stEv.esInicio.ordinal()]['.'] = stEv.esMiembro;
        // A member token includes its leading '.', which jsEval strips.
        for (i = 0; i < 255; i++) mstEv[stEv.esMiembro.ordinal()][i] = stEv.saveMiembro;
        for (i = 'a'; i<='z'; i++) mstEv[stEv.esMiembro.ordinal()][i] = stEv.esMiembro;
        for (i = 'A'; i<='Z'; i++) mstEv[stEv.esMiembro.ordinal()][i] = stEv.esMiembro;
        for (i = '0'; i<='9'; i++) mstEv[stEv.esMiembro.ordinal()][i] = stEv.esMiembro;
        mstEv[stEv.esMiembro.ordinal()]['_'] = stEv.esMiembro;
        mstEv[stEv.esMiembro.ordinal()]['$'] = stEv.esMiembro;
        mstEv[stEv.esMiembro.ordinal()]['@'] = stEv.esMiembro;

        //String
        mstEv[stEv.esInicio.ordinal()]['\"'] = stEv.esStr2;
        // Inside a double-quoted string every character stays in the string; a quote moves to
        // esStr2C, where a second quote goes back into the string (a doubled quote is an escaped
        // quote) and any other character ends the string.
        for (i = 0; i < 255; i++) mstEv[stEv.esStr2.ordinal()][i] = stEv.esStr2;
        mstEv[stEv.esStr2.ordinal()]['\"'] = stEv.esStr2C;
        for (i = 0; i < 255; i++) mstEv[stEv.esStr2C.ordinal()][i] = stEv.saveStr2;
        mstEv[stEv.esStr2C.ordinal()]['\"'] = stEv.esStr2;

        //String
        mstEv[stEv.esInicio.ordinal()]['\''] = stEv.esStr1;
        for (i = 0; i < 255; i++) mstEv[stEv.esStr1.ordinal()][i] = stEv.esStr1;
        mstEv[stEv.esStr1.ordinal()]['\''] = stEv.esStr1C;
        for (i = 0; i < 255; i++) mstEv[stEv.esStr1C.ordinal()][i] = stEv.saveStr1;
        mstEv[stEv.esStr1C.ordinal()]['\''] = stEv.esStr1;

        //Double
        for (i = '0'; i <= '9'; i++) {
            mstEv[stEv.esInicio.ordinal()][i] = stEv.esDbl;
        }
        // Numbers are digits and dots only, so 1.5 is one token with no sign or exponent; a
        // leading '-' is read as a prefix operator.
        for (i = 0; i < 255; i++) mstEv[stEv.esDbl.ordinal()][i] = stEv.saveDbl;
        for (i = '0'; i <= '9'; i++) {
            mstEv[stEv.esDbl.ordinal()][i] = stEv.esDbl;
        }
        mstEv[stEv.esDbl.ordinal()]['.'] = stEv.esDbl;

        //Operadores
        mstEv[stEv.esInicio.ordinal()]['+'] = stEv.esOperador;
        mstEv[stEv.esInicio.ordinal()]['-'] = stEv.esOperador;
        mstEv[stEv.esInicio.ordinal()]['*'] = stEv.esOperador;
        mstEv[stEv.esInicio.ordinal()]['%'] = stEv.esOperador;
        mstEv[stEv.esInicio.ordinal()]['^'] = stEv.esOperador;
        mstEv[stEv.esInicio.ordinal()]['='] = stEv.esOperador;
        mstEv[stEv.esInicio.ordinal()]['!'] = stEv.esOperador;
        mstEv[stEv.esInicio.ordinal()]['>'] = stEv.esOperador;
        mstEv[stEv.esInicio.ordinal()]['<'] = stEv.esOperador;
        mstEv[stEv.esInicio.ordinal()]['&'] = stEv.esOperador;
        mstEv[stEv.esInicio.ordinal()]['|'] = stEv.esOperador;
        mstEv[stEv.esInicio.ordinal()]['~'] = stEv.esOperador;
        // An operator token is the longest run of these characters, so adjacent operator
        // characters such as =- form one token.
        for (i = 0; i < 255; i++) mstEv[stEv.esOperador.ordinal()][i] = stEv.saveOperador;
        mstEv[stEv.esOperador.ordinal()]['+'] = stEv.esOperador;
        mstEv[stEv.esOperador.ordinal()]['-'] = stEv.esOperador;
        mstEv[stEv.esOperador.ordinal()]['*'] = stEv.esOperador;
        mstEv[stEv.esOperador.ordinal()]['='] = stEv.esOperador;
        mstEv[stEv.esOperador.ordinal()]['>'] = stEv.esOperador;
        mstEv[stEv.esOperador.ordinal()]['<'] = stEv.esOperador;
        mstEv[stEv.esOperador.ordinal()]['&'] = stEv.esOperador;
        mstEv[stEv.esOperador.ordinal()]['|'] = stEv.esOperador;

        //Comentarios
        mstEv[stEv.esInicio.ordinal()]['/'] = stEv.esBarra;
        for (i = 0; i < 255; i++) mstEv[stEv.esBarra.ordinal()][i] = stEv.saveOperador;
        mstEv[stEv.esBarra.ordinal()]['='] = stEv.esOperador;
        mstEv[stEv.esBarra.ordinal()]['/'] = stEv.esIgnorarL;
        mstEv[stEv.esBarra.ordinal()]['*'] = stEv.esIgnorarB;
        for (i = 0; i < 255; i++) mstEv[stEv.esIgnorarL.ordinal()][i] = stEv.esIgnorarL;
        mstEv[stEv.esIgnorarL.ordinal()][10] = stEv.esInicio;
        mstEv[stEv.esIgnorarL.ordinal()][13] = stEv.esInicio;

        for (i = 0; i < 255; i++) mstEv[stEv.esIgnorarB.ordinal()][i] = stEv.esIgnorarB;
        mstEv[stEv.esIgnorarB.ordinal()]['*'] = stEv.esIgnorarBF;
        for (i = 0; i < 255; i++) mstEv[stEv.esIgnorarBF.ordinal()][i] = stEv.esIgnorarB;
        mstEv[stEv.esIgnorarBF.ordinal()]['/'] = stEv.esInicio;

        //Otros
        mstEv[stEv.esInicio.ordinal()]['('] = stEv.esParentesis;
        mstEv[stEv.esInicio.ordinal()][')'] = stEv.saveParentesis;
        mstEv[stEv.esInicio.ordinal()][','] = stEv.saveComa;
        mstEv[stEv.esInicio.ordinal()][';'] = stEv.savePC;
        mstEv[stEv.esInicio.ordinal()]['['] = stEv.esArreglo;
        mstEv[stEv.esInicio.ordinal()][']'] = stEv.saveArreglo;
        mstEv[stEv.esInicio.ordinal()]['{'] = stEv.esBloque;
        mstEv[stEv.esInicio.ordinal()]['}'] = stEv.saveBloque;
    }

    public String accion() {
        return _strEval;
    }
    /**
     * Replaces the script and discards all jump records, since they are positions in the old text.
     */
    public void accion(String s) {
        _strEval = tryStr(s);
        scCompile = new stCompile[_strEval.length()];
    }

    /**
     * Runs the script from position pte at priority level esteNivel and returns the value that
     * ends it. It feeds one character at a time to the table; when a token ends it acts on it and
     * steps back so the ending character is read again from esInicio, while pte marks the start of
     * the token in progress. The position equal to the length is read as a ';', so the last
     * statement closes without one.
     */
    public Object jsEval(int pte, int esteNivel) {
        stEv estado = stEv.esInicio;
        check_mstEv();
        int iPtr = pte;

        while (iPtr <= _strEval.length()) {
            try {
                stCompile compa;
                while(iPtr < _strEval.length() && scCompile[iPtr] != null && scCompile[iPtr].accion == 0) {
                    compa = scCompile[iPtr];
                    esteArg = compa.esteArg;
                    iPtr = compa.iPtr + 1;
                }
                char c = iPtr >= _strEval.length() ? ';' : _strEval.charAt(iPtr);
                estado = mstEv[estado.ordinal()][Math.min(c, 254)];
                // An unrecognised character leaves a null state, and switching on null throws, so
                // evaluation stops in the catch below, which shows the position and returns the
                // exception.
                if (estado == null || estado == stEv.esError) estado = null;
                switch (estado) {
                    // A name ended: keywords are handled here and any other name becomes the
                    // current value.
                    case saveNombre: String word = _strEval.substring(pte, iPtr); int w;
                        switch (word) {
                            case "var": w=2; break;
                            case "new": w=4; break;
                            case "for": w=1; break;
                            case "if":  w=0; break;
                            case "return": w=3; break;
                            default: w = -1; break;
                        }
                        switch (w) {
                            case 3:
                                // return keeps a frame that the ';' closing its expression pops,
                                // clearing the stack and leaving jsEval with the value.
                                new evPush(iPtr, esteArg, esteNivel, stEv.saveReturn, null);
                                esteArg = null;
                                estado = stEv.esInicio;
                                esteNivel = 0;
                                iPtr--;
                                break;
                            case 4: {
                                // Only new Date builds an object: the word after new is read and,
                                // for Date, iPtr += 2 skips the two characters after it, which in
                                // new Date() are the parentheses.
                                iPtr = nxtWord(_strEval, iPtr);
                                String n = getWord(_strEval, iPtr);
                                iPtr += n.length();
                                if (n.equals("Date")) {
                                    esteArg = new Date();
                                    iPtr += 2;
                                    estado = stEv.esInicio;
                                }
                                else estado = stEv.esOperador;
                                iPtr--;
                                break;
                            }
                            case 2: {
                                // var reads the following name, sets it to null in variables,
                                // which also resets a name declared before, and leaves a reference
                                // to it as the value, so var x = 5 assigns through that reference.
                                iPtr = nxtWord(_strEval, iPtr);
                                String n = getWord(_strEval, iPtr);
                                iPtr += n.length();
                                esteArg = new ObjEval(variables, n);
                                variables.put(n, null);
                                estado = stEv.esInicio;
                                iPtr--;
                                break;
                            }
                            case 1:
                                // Registra en scCompile los saltos de inicio, condición, incremento y fin del for
                                iPtr = nxtWord(_strEval, iPtr);
                                if (_strEval.charAt(iPtr) != '(') general.showErrMsg("for sin parentesis");
                                // cmd1 starts the init, cmd2 the condition, cmd3 the increment,
                                // cmd4 is the closing ')' and cmd5 the body, each found with
                                // nextCmd.
                                int cmd1 = nxtWord(_strEval, iPtr + 1);
                                int cmd2 = nxtWord(_strEval, nextCmd(cmd1));
                                int cmd2FinPos = nextCmd(cmd2) - 1, cmd3;
                                cmd3 = nxtWord(_strEval, cmd2FinPos + 1);
                                int cmd4 = nextCmd(cmd3);
                                cmd4--;
                                if (_strEval.charAt(cmd4) != ')')
                                    general.showErrMsg("for sin cierre parentesis");
                                int cmd5 = nxtWord(_strEval, cmd4 + 1);
                                // For for(i=0;i<2;i++)x+=i; this writes: at 0 a jump to 4, the
                                // init; at 11, the second ';', a test going to 16, the body, or to
                                // 21, past it; at 20, the body's last character, a jump to 12, the
                                // increment; and at 15, the ')', a jump to 8, the condition.
                                scCompile[pte] = new stCompile(1, cmd1);
                                // cmd5 is reassigned inside the call, so the false target and the
                                // next record use the position just past the body.
                                scCompile[cmd2FinPos] = new stCompile(2, cmd5, cmd5 = nextCmd(cmd5));
                                scCompile[cmd5 - 1] = new stCompile(1, cmd3);
                                scCompile[cmd4] = new stCompile(1, cmd2);
                                esteArg = null;
                                estado = stEv.esInicio;
                                // Execution goes on at the init; the record at pte makes later
                                // passes skip the keyword parsing.
                                iPtr = cmd1 - 1;
                                break;
                            case 0: {
                                // Registra en scCompile los saltos del if y del else
                                int parIf = nxtWord(_strEval, iPtr);
                                if (_strEval.charAt(parIf) != '(') general.showErrMsg("if sin parentesis");
                                int condFin = nextCmd(parIf + 1);
                                int cmdThen = nxtWord(_strEval, condFin);
                                int thenFin = nextCmd(cmdThen);
                                int cmdElse = nxtWord(_strEval, thenFin);
                                int cmdFin;
                                if (cmdElse + 4 < _strEval.length() && _strEval.substring(cmdElse, cmdElse + 4).equals("else")) {
                                    cmdElse = nxtWord(_strEval, cmdElse + 4);
                                    int elseFin = nextCmd(cmdElse);
                                    cmdFin = nxtWord(_strEval, elseFin);
                                    scCompile[elseFin - 1] = new stCompile(1, cmdFin);
                                } else {
                                    cmdFin = cmdElse;
                                }
                                scCompile[pte] = new stCompile(1, parIf);
                                // The test sits on the ')' closing the condition and sees its
                                // value; without else, cmdElse equals cmdFin, so false goes
                                // straight past the if.
                                scCompile[condFin - 1] = new stCompile(2, cmdThen, cmdElse);
                                // The end of the then part jumps over the else part.
                                scCompile[thenFin - 1] = new stCompile(1, cmdFin);
                                esteArg = null;
                                estado = stEv.esInicio;
                                iPtr = parIf - 1;
                                break;
                            }
                            default:
                                // Declared variables take precedence over fixed words and form
                                // members.
                                if (variables.containsKey(word)) esteArg = new ObjEval(variables, word);
                                else esteArg = buscaPorNombre(word);
                                estado = stEv.esInicio;
                                iPtr--;
                                break;
                        }
                        break;
                    case saveDbl:
                        // Number tokens are parsed as double, so every numeric literal, 3
                        // included, is a Double.
                        esteArg = Double.parseDouble(_strEval.substring(pte, iPtr));
                        estado = stEv.esInicio;
                        iPtr--;
                        break;
                    case esBloque:
                        new evPush(iPtr, esteArg, esteNivel, stEv.saveBloque, null);
                        esteArg = null;
                        estado = stEv.esInicio;
                        esteNivel = 0;
                        break;
                    case esParentesis:
                        // After a reference, '(' opens a call: the frame keeps the callee and
                        // cgEmpty marks that no argument is read yet. Otherwise '(' groups, and a
                        // plain value before it, such as 5(, is an error.
                        if(esteArg instanceof ObjEval) {
                            new evPush(iPtr, esteArg, esteNivel, stEv.saveArgs, null);
                            esteArg = cgEmpty;
                        }
                        else {
                            if(esteArg != null) throw new IllegalArgumentException("Error de parentesis en " + iPtr);
                            new evPush(iPtr, esteArg, esteNivel, stEv.saveParentesis, null);
                            esteArg = null;
                        }
                        estado = stEv.esInicio;
                        // The opened construct restarts at level 0, below any listed operator, so
                        // reductions inside it stop at its frame.
                        esteNivel = 0;
                        break;
                    case saveStr1:
                        // Strings drop their quotes and a doubled quote becomes one, so 'it''s'
                        // gives it's.
                        esteArg = _strEval.substring(pte + 1, iPtr - 1).replace("\'\'", "\'");
                        estado = stEv.esInicio;
                        iPtr--;
                        break;
                    case saveStr2:
                        esteArg = _strEval.substring(pte + 1, iPtr - 1).replace("\"\"", "\"");
                        estado = stEv.esInicio;
                        iPtr--;
                        break;
                    case esArreglo:
                        // '[' after a reference indexes it; falling through, the shared closing
                        // code pops this same frame and, finding '[' rather than ']', pushes it
                        // back with a null value. Otherwise '[' starts an array literal, a
                        // reference to a new map with no member.
                        if (esteArg instanceof ObjEval) {
                            new evPush(iPtr, esteArg, esteNivel, stEv.saveArreglo, null);
                            esteArg = cgEmpty;
                            esteNivel = 0;
                        } else {
                            if (esteArg == null) esteArg = new ObjEval(new HashMap(), null);
                            new evPush(iPtr, esteArg, esteNivel, stEv.saveArreglo, null);
                            esteArg = null;
                            estado = stEv.esInicio;
                            esteNivel = 0;
                            break;
                        }
                        // el índice sigue por el cierre común
                    case saveBloque:
                    case savePC:
                    case saveParentesis:
                    case saveArreglo:
                    case saveComa:
                        // A closer reads any pending reference, so a call such as f() is invoked
                        // at the ';', ',' or bracket that follows it.
                        if (esteArg instanceof ObjEval) esteArg = ((ObjEval) esteArg).valor();

                        // A cgRun value takes over: it receives this evaluator, the position and
                        // the stack, and jsEval returns it at once; resume continues from there.
                        if(esteArg instanceof cgRun) {
                            ((cgRun)esteArg).add(this, iPtr, evStack);
                            return esteArg;
                        }
                        // The final ';' closes pending operators and a pending return; any other
                        // frame still open lacks its closer.
                        stEv cierre = evStack.isEmpty() ? null : ((evPush) evStack.peek()).iState;
                        if(iPtr >= _strEval.length() && cierre != stEv.saveOperador2 && cierre != stEv.saveReturn) {
                            if (cierre != null) general.showErrMsg("Falta cierre, posiblemente ;");
                            return esteArg;
                        }

                        if (!evStack.isEmpty()) {
                            // Each pass pops one frame; a popped operator re-reads the same closer
                            // through iPtr--, so a=1+2; first applies + to give 3.0, then = to
                            // store it, before the ';' itself ends the statement.
                            evPush ep = (evPush) evStack.pop();
                            switch (ep.iState) {
                                case saveArgs:
                                    // A ',' adds the argument, with an empty slot passed as null,
                                    // and keeps the call open; ')' adds the last one unless
                                    // nothing was read, and the callee reference with its args
                                    // becomes the value.
                                    if (iPtr < _strEval.length() && _strEval.charAt(iPtr) != ')') {
                                        if (esteArg == cgEmpty) esteArg = null;
                                        ((ObjEval) ep.esteArg).args.add(esteArg);
                                        new evPush(iPtr, ep.esteArg, ep.nivel, ep.iState, null);
                                        esteArg = null;
                                        esteNivel = 0;
                                    } else {
                                        if (esteArg != cgEmpty) ((ObjEval) ep.esteArg).args.add(esteArg);
                                        esteArg = ep.esteArg;
                                        esteNivel = ep.nivel;
                                    }
                                    break;
                                case saveParentesis:
                                    // Inside parentheses a ',' or ';' keeps the group open and
                                    // drops the value so far; ')' keeps the value and restores the
                                    // outer level.
                                    if (iPtr < _strEval.length() && _strEval.charAt(iPtr) != ')') {
                                        new evPush(iPtr, ep.esteArg, ep.nivel, ep.iState, null);
                                        esteArg = null;
                                        esteNivel = 0;
                                    } else {
                                        esteNivel = ep.nivel;
                                    }
                                    break;
                                case saveBloque:
                                    // A ';' inside a block keeps it open and drops the statement's
                                    // value; '}' closes it and restores the outer level.
                                    if (iPtr < _strEval.length() && _strEval.charAt(iPtr) != '}') {
                                        new evPush(iPtr, ep.esteArg, ep.nivel, ep.iState, null);
                                        esteArg = null;
                                        esteNivel = 0;
                                    } else {
                                        esteNivel = ep.nivel;
                                    }
                                    break;
                                case saveArreglo:
                                    // For a literal, whose member is null, each element is stored
                                    // under the current map size, so [5,6] maps "0" to 5.0 and "1"
                                    // to 6.0; for a reference into a map the index joins its args.
                                    if (ep.esteArg instanceof ObjEval && ((ObjEval) ep.esteArg).obj instanceof HashMap) {
                                        HashMap map = (HashMap) ((ObjEval) ep.esteArg).obj;
                                        if(((ObjEval) ep.esteArg)._miembro == null)
                                            map.put(String.valueOf(map.size()), esteArg);
                                        else if(esteArg != cgEmpty) ((ObjEval) ep.esteArg).args.add(esteArg);
                                    }
                                    if (iPtr < _strEval.length() && _strEval.charAt(iPtr) != ']') {
                                        new evPush(iPtr, ep.esteArg, ep.nivel, ep.iState, null);
                                        esteArg = null;
                                        esteNivel = 0;
                                    } else {
                                        esteArg = ep.esteArg;
                                        esteNivel = ep.nivel;
                                    }
                                    break;
                                case saveOperador2:
                                    esteArg = operar((String) ep.fx, ep.esteArg, esteArg);
                                    esteNivel = ep.nivel;
                                    iPtr--;
                                    break;
                                case saveReturn:
                                    // return discards every frame still open, blocks and groups
                                    // included, and ends this jsEval call.
                                    evStack.clear();
                                    return esteArg;
                                default: esteArg = null;
                                esteNivel = 0;
                                break;
                            }
                        }
                        estado = stEv.esInicio;
                        break;
                    case saveOperador: {
                        // The operator text runs from pte to the character that ended it; with no
                        // left value it is a prefix operator with level 9 and a null left side.
                        String op = _strEval.substring(pte, iPtr);
                        int pr = operadorPrioridad(op);
                        if (esteArg == cgEmpty || esteArg == null) {
                            esteArg = null;
                            pr = 9;
                        }
                        // Apply stacked operators that bind at least as tightly, left to right; an
                        // assignment on an assignment stacks instead, so a=b=3 assigns right to
                        // left. For 1-2-3 the second '-' finds level 4, computes -1.0 and then
                        // stacks -1.0 for the final -3.
                        while (pr <= esteNivel && !(pr == 1 && esteNivel == 1)) {
                            evPush ep = (evPush)evStack.pop();
                            esteArg = operar((String) ep.fx, ep.esteArg, esteArg);
                            esteNivel = ep.nivel;
                        }
                        new evPush(iPtr, esteArg, esteNivel, stEv.saveOperador2, op);
                        esteArg = null;
                        iPtr--;
                        estado = stEv.esInicio;
                        // The new operator's level governs the operand that follows it.
                        esteNivel = pr;
                        break;
                    }
                    case saveMiembro: {
                        // Starting at pte + 1 drops the leading dot; the new reference wraps the
                        // current value, reading it first when it is itself a reference.
                        String miembro = _strEval.substring(pte + 1, iPtr);
                            esteArg = new ObjEval(esteArg, miembro);
                        estado = stEv.esInicio;
                        iPtr--;
                        break;
                    }
                    default:
                        break;
                }
                // After a character is handled, a jump record at its position redirects the scan;
                // the -1 offsets the increment at the end of the loop, and the value becomes the
                // record's esteArg.
                if(iPtr < _strEval.length() && scCompile[iPtr] != null) {
                    stCompile comp = scCompile[iPtr];
                    switch(comp.accion) {
                        case 1:
                            iPtr = comp.iPtr - 1;
                            esteArg = comp.esteArg;
                            break;
                        case 2:
                            // A test sends a truthy value to iPtr and any other value to
                            // iPtrFalse.
                            iPtr = (jsBool(esteArg) ? comp.iPtr : comp.iPtrFalse) - 1;
                            esteArg = comp.esteArg;
                    }
                    estado = stEv.esInicio;
                }
                // While no token is open pte follows the scan, so the next token starts at the
                // next character.
                if(estado == stEv.esInicio) {
                    pte = iPtr + 1;
                }
                iPtr++;
            } catch(Exception ex) {
                // The exception is shown with the position and returned as the result.
                general.showExMsg(ex, "iPtr =" + iPtr);
                return ex;
            }
        }
        // After the loop a pending reference is read before returning.
        if(esteArg instanceof ObjEval) esteArg = ((ObjEval) esteArg).valor();
        return esteArg;
    }

    /**
     * Continues an evaluation suspended by a cgRun, taking its stack and value and scanning on
     * from its saved position at level 0.
     */
    public Object resume(cgRun run) {
        evStack = run.evStack;
        esteArg = run.esteArg;
        esteArg = jsEval(run.iPtr, 0);
        return esteArg;
    }

    /**
     * Evaluates the whole script with thisObj as this and eEv kept as the event, starting from an
     * empty stack. A null script gives null; otherwise the result is the value left by the last
     * statement, a return value, a cgRun that suspended the run, or an exception that jsEval
     * caught.
     */
    public Object run(Object thisObj, Object eEv) {
        if (_strEval == null) {
            return null;
        }
        Object r = null;
        objThis = thisObj;
        eEvent = eEv;
        evStack.clear();
        // A run starts with no value, not the result of the previous run.
        esteArg = null;
        try {
            r = jsEval(0, 0);
        } catch(Exception e) {
            general.showExMsg(e);
        }
        return r;
    }

    /**
     * Evaluates s in a separate evaluator on the same form that shares this one's variables map,
     * so var declarations and assignments made there stay visible here; this is null inside that
     * script.
     */
    public Object evaluar(String s) {
        evJavaScript eval = new evJavaScript(f);
        eval.accion(s);
        eval.variables = variables;
        return eval.run(null, null);
    }

}
