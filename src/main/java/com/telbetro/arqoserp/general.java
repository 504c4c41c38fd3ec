/*
 * Static helper hub shared by the whole app: it keeps app-wide state (current context and page,
 * remote session, base URL, density factor, install id), shows errors and messages as toasts,
 * converts loosely typed values in a JavaScript/VB style, and opens forms, URLs, PDFs and files
 * through intents. A table-driven tokenizer (mstSQL, filled by check_mstSQL) feeds evalSQL, a
 * precedence-climbing evaluator that runs SQL-like filter text against a cgDataRow and uses operar
 * and operadorPrioridad for each operator. curContext must be assigned before any toast or intent
 * call, and dpFactor before getPx. evalSQL fills the table itself on each call, so callers need no
 * setup step.
 */
package com.telbetro.arqoserp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class general {
	/**
	 * Shared remote session; abrirPdf creates its OpenPDF task as an inner instance of this
	 * object.
	 */
	public static cgSesion dbRemote = new cgSesion();
	public static ScrollView curPage;
	/**
	 * Context used for every toast and startActivity call here, so it must be set before any of
	 * them runs.
	 */
	public static Context curContext;
	public static String urlCnx = "http://erp.example/erp";
	/**
	 * Multiplier from dip to pixels read by getPx; while it is unset (0) every size converts to 0.
	 */
	public static float dpFactor;
	public static long idInstall;
	public static HashMap<String,Object> lvar;
	/**
	 * Cache filled lazily by getMethod: for each class, a map from "name.parameterCount" to a
	 * public method.
	 */
	public static HashMap<Class,HashMap<String,java.lang.reflect.Method>> typeMethods = new HashMap<Class, HashMap<String, java.lang.reflect.Method>>();

	public static int REQUEST_INSTALL_UPDATE=198;
	
	/**
	 * Joins the message of the exception and of each cause down the chain, separated by spaces; a
	 * null message shows as "null".
	 */
	public static void showExMsg(Exception exv){
		Throwable ex = exv;
		String msg = String.valueOf(exv.getMessage());
		while ((ex=ex.getCause())!=null){
			msg += " "+ex.getMessage();
		}
		Toast.makeText(curContext, msg, Toast.LENGTH_LONG).show();
	}
	public static void showExMsg(Exception exv, String page){
		Toast.makeText(curContext, page + ": " + exv.getMessage(), Toast.LENGTH_LONG).show();
	}
	public static void showErrMsg(String msg){
		Toast.makeText(curContext, msg, Toast.LENGTH_LONG).show();
	}
	public static void showMsg(String msg){
		Toast.makeText(curContext, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Prompts for text, evaluates it with the form's evr evaluator and toasts the result; a null
	 * or empty result shows nothing because tryStr turns null into "".
	 */
	public static void showInput(final BaseForm form) {

		AlertDialog.Builder builder = new AlertDialog.Builder(form);
		builder.setTitle("Title");

		// Set up the input
		final EditText input = new EditText(form);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = input.getText().toString();
				String ans = tryStr(form.evr.evaluar(text));
				if (!"".equals(ans)) {
					showMsg(ans);
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Turns a size spec into pixels: "25%" of fixed 1000 gives 250, "50%R" with fixed 1000 and
	 * used 400 gives half the remaining 600, so 300, and "10px" goes through getPx. A null or
	 * unrecognised spec gives 0. "%R" does not end with "%", so the plain percent branch never
	 * catches it.
	 */
	public static int getValor(int fixed,String txt,int used){
		if(txt==null) return 0;
		if(txt.endsWith("%")) return tryInt(left(txt,"%"))*fixed/100;
		if(txt.endsWith("px")) return getPx(tryInt(left(txt,"px")));
		if(txt.endsWith("%R")) return tryInt(left(txt,"%"))*(fixed-used)/100;
		return 0;
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 3 dip at factor 1.5 is 4.5,
	 * plus 0.5 truncates to 5.
	 */
	public static int getPx(int dipValue) {    
		return (int) (dipValue*dpFactor+.5f);
	}
	
	/**
	 * Output is Base64 of the IV followed by the cipher text, so a decryptor must split off the IV
	 * (one AES block) first. The input bytes use the platform default charset.
	 */
	public static String encrypt(String value ) throws Exception{
		byte[] raw = value.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec("CHANGE_ME_16BYTE".getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Initialising CBC without an IV makes the cipher generate a random one, which is read
		// back below.
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

		// The random IV is prepended to the cipher text
		byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
		// The buffer holds the IV and then the padded cipher text, whose size comes from
		// getOutputSize.
		byte[] cifra = new byte[iv.length+cipher.getOutputSize(raw.length)];

		System.arraycopy(iv, 0, cifra, 0, iv.length);

		// Encrypts straight into the buffer, just past the copied IV.
		cipher.doFinal(raw, 0, raw.length, cifra, iv.length);
		return encodeBase64(cifra);
	}
	
	private static String encodeBase64(byte[] buf) {
		// Base64.DEFAULT wraps long output with line breaks.
		return new String(Base64.encode(buf,Base64.DEFAULT));
	}
	
// #region Funciones VB
	public static int dateDiff(String interval, Date date1, Date date2) {
		int dateDiff = 0;

		switch (interval.toLowerCase()) {
		case "year":
			// Whole years: 2020-06-15 to 2023-03-01 gives 3, then the anniversary 2023-06-15 falls
			// after date2, so 2.
			dateDiff = date2.getYear() - date1.getYear();
			// Works on a clone so the caller's date1 is not changed by setYear.
			date1 = (Date) date1.clone();
			date1.setYear(date2.getYear());
			if (date2.before(date1))
				dateDiff--;
			break;
		case "quarter":
			break;
		case "month":
			// Whole months: Jan 31 to Mar 1 gives 2, minus one because day 1 is before day 31, so
			// 1.
			dateDiff = (date2.getYear() - date1.getYear()) * 12 + (date2.getMonth() - date1.getMonth());
			if (date2.getDate() < date1.getDate())
				dateDiff--;
			break;
		case "dayofyear":
			break;
		case "day":
			long dd = date2.getTime() - date1.getTime();
			// Rounding, not truncation, absorbs a one-hour daylight saving shift in the
			// millisecond difference.
			dateDiff = (int) Math.round(dd / (1000.0 * 60 * 60 * 24));
			break;
		case "week":
			break;
		case "hour":
			break;
		case "minute":
			break;
		case "second":
			break;
		case "millisecond":
			break;
		}

		return dateDiff;
	}

	/**
	 * Text before the first occurrence of lookup, or the whole text when lookup is absent; right
	 * gives the text after it.
	 */
	public static String left (String txt,String lookup){
		int idx = txt.indexOf(lookup);
		if(idx<0) return txt;
		return txt.substring(0,idx);
	}
	public static String right (String txt,String lookup){
		int idx = txt.indexOf(lookup);
		if(idx<0) return txt;
		return txt.substring(idx+lookup.length());
	}

	/**
	 * Only leading and trailing "%" act as wildcards, and every "%" is removed from the pattern.
	 * "%ab%" tests case-insensitive containment ("xABy" matches), while prefix, suffix and exact
	 * forms are case-sensitive. A null on either side gives false.
	 */
	public static boolean like(String txt, String expr){
		if(expr==null || txt==null) return false;
		if(expr.startsWith("%") && expr.endsWith("%")) return txt.toLowerCase().indexOf(expr.replace("%","").toLowerCase())>=0;
		if(expr.startsWith("%")) return txt.endsWith(expr.replace("%",""));
		if(expr.endsWith("%")) return txt.startsWith(expr.replace("%",""));
		return txt.equals(expr.replace("%",""));
	}

	/**
	 * Shared formatter for toAnsi: year-month-day, a literal T, time and a numeric zone offset.
	 */
	public static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Like tryStr but also formats dates; doubles print without exponent and lose a trailing ".0",
	 * so 5.0 becomes "5" and 1e20 becomes a plain 21-digit number.
	 */
	public static String toAnsi(Object valor){
		if(valor==null) return "";
		try{
			String txt="";
			if(valor instanceof Double) {
				txt = BigDecimal.valueOf((Double) valor).toPlainString();
				if(txt.endsWith(".0")) txt = txt.substring(0,txt.length()-2);
			}else if (valor instanceof Date){
				txt = dateFormatter.format((Date)valor);
			}else{
				txt = String.valueOf(valor);
			}
			return txt;
		}catch (Exception ex){
			showExMsg(ex);
			return "";
		}
	}
	public static String tryStr(Object valor){
		if(valor==null) return "";
		try{
			String txt="";
			if(valor instanceof Double) {
				txt = BigDecimal.valueOf((Double) valor).toPlainString();
				if(txt.endsWith(".0")) txt = txt.substring(0,txt.length()-2);
			}else{
				txt = String.valueOf(valor);
			}
			return txt;
		}catch (Exception ex){
			showExMsg(ex);
			return "";
		}
	}

	/**
	 * Same as tryStr except that null is not special-cased and becomes "null".
	 */
	public static String jsStr(Object valor){
		try{
			String txt="";
			if(valor instanceof Double) {
				txt = BigDecimal.valueOf((Double) valor).toPlainString();
				if(txt.endsWith(".0")) txt = txt.substring(0,txt.length()-2);
			}else{
				txt = String.valueOf(valor);
			}
			return txt;
		}catch (Exception ex){
			showExMsg(ex);
			return "";
		}
	}
	/**
	 * Booleans pass through, null or an empty string is false, and a Double is true when nonzero.
	 */
	public static boolean jsBool(Object valor){
		if(valor instanceof Boolean) return (Boolean)valor;
		if(valor==null || String.valueOf(valor).equals("")) return false;
		if(valor instanceof Double) return (Double)valor != 0;
		try{
			return String.valueOf(valor) != "";
		} catch (Exception ex){
			showExMsg(ex);
			return false;
		}
	}
	/**
	 * An Integer is true when nonzero; anything else is true only if its text parses as "true"
	 * ignoring case, so Double 1.0 gives false.
	 */
	public static boolean tryBool(Object valor){
		if(valor instanceof Boolean) return (Boolean)valor;
		if(valor==null || String.valueOf(valor).equals("")) return false;
		if(valor instanceof Integer) return (Integer)valor != 0;
		try{
			return Boolean.parseBoolean(valor.toString());
		} catch (Exception ex){
			showExMsg(ex);
			return false;
		}
	}
	/**
	 * Other numbers are truncated (3.9 gives 3); text such as "3.5" fails to parse, shows a toast
	 * and gives 0.
	 */
	public static int tryInt(Object valor){
		if(valor instanceof Integer) return (Integer)valor;
		if(valor==null || String.valueOf(valor).equals("")) return 0;
		try{
			if (valor instanceof Number) return ((Number)valor).intValue();
			return Integer.parseInt(valor.toString());
		} catch (Exception ex){
			showExMsg(ex);
			return 0;
		}
	}
	public static long tryLng(Object valor){
		if(valor instanceof Long) return (Long)valor;
		if(valor==null || String.valueOf(valor).equals("")) return 0;
		try{
			if (valor instanceof Number) return ((Number)valor).longValue();
			return Long.parseLong(valor.toString());
		} catch (Exception ex){
			showExMsg(ex);
			return 0;
		}
	}
	/**
	 * An ObjEval is unwrapped to its valor() first; unparseable text shows a toast and gives 0.
	 */
	public static double tryDbl(Object val){
		if(val instanceof evJavaScript.ObjEval) val = ((evJavaScript.ObjEval)val).valor();
		if(val instanceof Double) return (Double)val;
		if(val==null || String.valueOf(val).equals("")) return 0;
		try{
			if (val instanceof Number) return ((Number)val).doubleValue();
			return Double.parseDouble(val.toString());
		} catch (Exception ex){
			showExMsg(ex);
			return 0;
		}
	}

	/**
	 * Same as tryDbl but a parse failure gives NaN instead of 0.
	 */
	public static double jsDbl(Object val){
		if(val instanceof evJavaScript.ObjEval) val = ((evJavaScript.ObjEval)val).valor();
		if(val instanceof Double) return (Double)val;
		if(val==null || String.valueOf(val).equals("")) return 0;
		try{
			if (val instanceof Number) return ((Number)val).doubleValue();
			return Double.parseDouble(val.toString());
		} catch (Exception ex){
			showExMsg(ex);
			return Double.NaN;
		}
	}

	/**
	 * A null or empty value, or text Date.parse rejects, gives the current time.
	 */
	public static Date tryDate(Object val){
		if(val instanceof Date) return (Date)val;
		if(val==null || String.valueOf(val).equals("")) return new Date();
		try{
			return new Date(Date.parse(val.toString()));
		} catch (Exception ex){
			showExMsg(ex);
			return new Date();
		}
	}

	/**
	 * Sentinel for a database null; its empty toString makes tryStr and toAnsi render it as "".
	 */
	public static Object dbNull = new clDBNull();
	private static class clDBNull{
		@Override
		public String toString(){
			return "";
		}
	}

	/**
	 * Keeps database nulls as dbNull and converts anything else with tryObjType.
	 */
	public static Object tryDBType(Object val, Class tipo){
		if(val == null || val == dbNull) return dbNull;
		return tryObjType(val,tipo);
	}

	/**
	 * A null first becomes "" for String targets and 0 otherwise, and is then converted; a class
	 * not listed here leaves the value as it is.
	 */
	public static Object tryObjType(Object val, Class tipo){
		if(tipo == Object.class) return val;
		if(val == null) val = tipo == String.class ? "":0;
		if(tipo == String.class) val = tryStr(val);
		else if(tipo == Date.class) val = tryDate(val);
		else if(tipo == Integer.class || tipo == int.class) val = tryInt(val);
		else if(tipo == Double.class || tipo == double.class) val = tryDbl(val);
		else if(tipo == Boolean.class) val = tryBool(val);
		return val;
	}

	/**
	 * Integers are reported as Double, so jsEqual treats them as numbers the same as doubles.
	 */
	public static Class jsTypeof(Object val){
		if(val==null) return Object.class;
		Class res = val.getClass();
		if(res == Integer.class) res = Double.class;
		return res;
	}

	/**
	 * Uses equals, which depends on type: Integer 1 and Double 1.0 differ, which is why evalSQL
	 * converts operands with tryDBType first.
	 */
	public static Boolean isEqual(Object valA, Object valB){
		if(valA==null) return valA==null && valB==null;
		return valA.equals(valB);
	}

	/**
	 * Compares numerically through jsDbl when either side is a number or Boolean, otherwise as
	 * tryStr text.
	 */
	public static Boolean jsEqual(Object valA, Object valB){
		if(valA==null) return valB==null;
		if(valB==null) return valA==null;
		Class ty1 = jsTypeof(valA);
		Class ty2 = jsTypeof(valB);
		if(ty1==Double.class || ty1==Boolean.class || ty2==Double.class || ty2==Boolean.class){
			return jsDbl(valA) == jsDbl(valB);
		}
		return tryStr(valA).equals(tryStr(valB));
	}

	public cgDataRow tryGet(ArrayList<cgDataRow> rows){
		return tryGet(rows,0);
	}

	/**
	 * An empty list gives null; the index is truncated to int, so 1.9 reads row 1.
	 */
	public cgDataRow tryGet(ArrayList<cgDataRow> rows, double index){
		if(rows.size()==0) return null;
		return rows.get((int)index);
	}

	// Looks up a public method by "name.parameterCount", caching the methods per class
	public static java.lang.reflect.Method getMethod(Class cls, String methodExt){
		HashMap<String,java.lang.reflect.Method> methods;
		if(!general.typeMethods.containsKey(cls)){
			methods = new HashMap<String,java.lang.reflect.Method>();
			general.typeMethods.put(cls,methods);
			java.lang.reflect.Method[] mInfos = cls.getMethods();
			for(int i=0;i<mInfos.length;i++){
				java.lang.reflect.Method mInfo = mInfos[i];
				String key = mInfo.getName()+"."+mInfo.getParameterTypes().length;
				methods.put(key,mInfo);
			}
		}else methods = general.typeMethods.get(cls);
		return methods.get(methodExt);
	}

	/**
	 * Tokenizer states: "es" states continue a token, "save" states end one, and saveExit stops
	 * the current evaluation level. ultimo only sizes the table.
	 */
	public static enum stSQL{
		esInicio,
		esNombre,
		saveNombre,
		esMiembro,
		saveMiembro,
		esOperador,
		saveOperador,
		esParentesis,
		esArreglo,
		esStr,
		esStrC,
		saveStr,
		esStrCC,
		saveStrCC,
		esInt,
		saveInt,
		esDec,
		saveDec,
		esBarra,
		esIgnorarL,
		esIgnorarB,
		esIgnorarBF,
		saveExit,
		ultimo
	}

	// Tokenizer transition table: [current state][character] -> next state; characters from 254 up
	// share the last column
	public static stSQL[][] mstSQL = new stSQL[stSQL.ultimo.ordinal()][255];

	// Fills the transition table once (detected by the 'a' entry of the start state)
	public static void check_mstSQL(){
		// The start state's row is filled first with "stay", so whitespace and other unlisted
		// characters are skipped between tokens.
		if(mstSQL[stSQL.esInicio.ordinal()][97] == stSQL.esNombre) return;
		for(int i = 0; i < 255; i++) mstSQL[stSQL.esInicio.ordinal()][i] = stSQL.esInicio;
		for(int i = 97; i <= 122; i++) mstSQL[stSQL.esInicio.ordinal()][i] = stSQL.esNombre;
		for(int i = 65; i <= 90; i++) mstSQL[stSQL.esInicio.ordinal()][i] = stSQL.esNombre;

		// Inside a name, letters, digits, underscore, dollar and at sign continue it; any other
		// character ends it.
		for(int i = 0; i < 255; i++) mstSQL[stSQL.esNombre.ordinal()][i] = stSQL.saveNombre;
		for(int i = 97; i <= 122; i++) mstSQL[stSQL.esNombre.ordinal()][i] = stSQL.esNombre;
		for(int i = 65; i <= 90; i++) mstSQL[stSQL.esNombre.ordinal()][i] = stSQL.esNombre;
		for(int i = 48; i <= 57; i++) mstSQL[stSQL.esNombre.ordinal()][i] = stSQL.esNombre;
		mstSQL[stSQL.esNombre.ordinal()][95] = stSQL.esNombre;
		mstSQL[stSQL.esNombre.ordinal()][36] = stSQL.esNombre;
		mstSQL[stSQL.esNombre.ordinal()][64] = stSQL.esNombre;

		// A quote opens a string; a second quote moves to esStrC, where a third quote returns to
		// the string (a doubled quote escape) and any other character saves it.
		mstSQL[stSQL.esInicio.ordinal()][39] = stSQL.esStr;
		for(int i = 0; i < 255; i++) mstSQL[stSQL.esStr.ordinal()][i] = stSQL.esStr;
		mstSQL[stSQL.esStr.ordinal()][39] = stSQL.esStrC;
		for(int i = 0; i < 255; i++) mstSQL[stSQL.esStrC.ordinal()][i] = stSQL.saveStr;
		mstSQL[stSQL.esStrC.ordinal()][39] = stSQL.esStr;

		// Digits build an integer; a dot switches to decimal, where a second dot or any non-digit
		// saves it.
		for(int i = 48; i <= 57; i++) mstSQL[stSQL.esInicio.ordinal()][i] = stSQL.esInt;
		for(int i = 0; i < 255; i++) mstSQL[stSQL.esInt.ordinal()][i] = stSQL.saveInt;
		for(int i = 48; i <= 57; i++) mstSQL[stSQL.esInt.ordinal()][i] = stSQL.esInt;
		mstSQL[stSQL.esInt.ordinal()][46] = stSQL.esDec;
		for(int i = 0; i < 255; i++) mstSQL[stSQL.esDec.ordinal()][i] = stSQL.saveDec;
		for(int i = 48; i <= 57; i++) mstSQL[stSQL.esDec.ordinal()][i] = stSQL.esDec;

		mstSQL[stSQL.esInicio.ordinal()][43] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][45] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][42] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][37] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][94] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][61] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][33] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][62] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][60] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][38] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][124] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][126] = stSQL.esOperador;
		// Any character other than the three comparison characters ends an operator, so "<=",
		// "<>", ">=" and "==" form single tokens.
		for(int i = 0; i < 255; i++) mstSQL[stSQL.esOperador.ordinal()][i] = stSQL.saveOperador;
		mstSQL[stSQL.esOperador.ordinal()][61] = stSQL.esOperador;
		mstSQL[stSQL.esOperador.ordinal()][62] = stSQL.esOperador;
		mstSQL[stSQL.esOperador.ordinal()][60] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][61] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][43] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][45] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][42] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][38] = stSQL.esOperador;
		mstSQL[stSQL.esInicio.ordinal()][124] = stSQL.esOperador;

		mstSQL[stSQL.esInicio.ordinal()][47] = stSQL.esBarra;
		for(int i = 0; i < 255; i++) mstSQL[stSQL.esBarra.ordinal()][i] = stSQL.saveOperador;
		mstSQL[stSQL.esBarra.ordinal()][61] = stSQL.esOperador;
		mstSQL[stSQL.esBarra.ordinal()][47] = stSQL.esIgnorarL;
		for(int i = 0; i < 255; i++) mstSQL[stSQL.esIgnorarL.ordinal()][i] = stSQL.esIgnorarL;
		mstSQL[stSQL.esIgnorarL.ordinal()][10] = stSQL.esInicio;
		mstSQL[stSQL.esIgnorarL.ordinal()][13] = stSQL.esInicio;
		mstSQL[stSQL.esBarra.ordinal()][42] = stSQL.esIgnorarB;
		for(int i = 0; i < 255; i++) mstSQL[stSQL.esIgnorarB.ordinal()][i] = stSQL.esIgnorarB;
		mstSQL[stSQL.esIgnorarB.ordinal()][42] = stSQL.esIgnorarBF;
		for(int i = 0; i < 255; i++) mstSQL[stSQL.esIgnorarBF.ordinal()][i] = stSQL.esIgnorarB;
		mstSQL[stSQL.esIgnorarBF.ordinal()][47] = stSQL.esInicio;

		mstSQL[stSQL.esInicio.ordinal()][40] = stSQL.esParentesis;
		// Closing parenthesis, comma and semicolon end the current evaluation level, which is how
		// parentheses, IN lists and nested calls return.
		mstSQL[stSQL.esInicio.ordinal()][41] = stSQL.saveExit;
		mstSQL[stSQL.esInicio.ordinal()][44] = stSQL.saveExit;
		mstSQL[stSQL.esInicio.ordinal()][59] = stSQL.saveExit;
	}

	/**
	 * Mutable int box passed through the recursive evalSQL calls as the shared read position.
	 */
	public static class IntRef{
		public int vr;
	}
	public static Object evalSQL(cgDataRow row, String sql) throws Exception{
		return evalSQL(row,sql, new IntRef(),0);
	}

	// Evaluates a SQL-like filter expression against a row, starting at pos.vr;
	// returns when an operator with priority <= minPri or an exit character is found
	public static Object evalSQL(cgDataRow row, String sql, IntRef pos, int minPri) throws Exception {

		// Filling the table on each call is cheap after the first time because of the sentinel
		// check.
		check_mstSQL();

		char t;
		String txt;
		stSQL st = stSQL.esInicio;
		int inicio = pos.vr;
		Object ans = null;
		int i;
		// Runs one step past the end, feeding code 13 as a terminator so that a pending name,
		// number or operator is saved.
		for(i = pos.vr; i <= sql.length(); i++){
			t = i>=sql.length()?13:sql.charAt(i);
			// Characters above 254 all share column 254.
			st = mstSQL[st.ordinal()][Math.min(t, 254)];
			switch(st){
			case saveExit:
				// Leaves pos just before the exit character so the caller's loop increment lands
				// on it.
				pos.vr = i-1;
				return ans;
			case saveInt:
				ans = Integer.parseInt(sql.substring(inicio,i));
				// Each save state fires one character after the token; stepping back lets that
				// character be read again from the start state.
				i--;
				st = stSQL.esInicio;
				break;
			case saveDec:
				ans = Double.parseDouble(sql.substring(inicio,i));
				i--;
				st = stSQL.esInicio;
				break;
			case saveStr:
				// Strips the outer quotes and unescapes doubled quotes: 'O''Brien' gives O'Brien.
				ans = sql.substring(inicio+1,i-1).replace("''", "'");
				i--;
				st = stSQL.esInicio;
				break;
			case saveNombre:
				txt = sql.substring(inicio,i);
				switch(txt.toLowerCase()){
				case "and":
				case "or":
				case "not":
					// Keyword operators jump to esOperador without moving inicio, so the next
					// character saves the keyword itself as the operator text.
					st = stSQL.esOperador;
					i--;
					break;
				case "like":
					pos.vr = i;
					// The pattern is evaluated at the lowest priority, so it takes everything up
					// to the next exit character.
					Object ax = evalSQL(row,sql,pos,0);
					i = pos.vr;
					ans = like(tryStr(ans),tryStr(ax));
					i--;
					st = stSQL.esInicio;
					break;
				case "is":
					// Skips one separator character, then matches the next four characters against
					// "null" or the next eight against "not null"; dbNull counts as null.
					i++;
					int fin = i + 4;
					if(sql.substring(i,fin).toLowerCase().equals("null")){
						ans = ans != null && ans != dbNull?false:true;
					}else{
						fin = i + 8;
						if(sql.substring(i,fin).toLowerCase().equals("not null")){
							ans = ans != null && ans != dbNull?true:false;
						}else{
							fin = i + 1;
						}
					}
					pos.vr = fin;
					i = fin - 1;
					st = stSQL.esInicio;
					break;
				case "in":
					ArrayList<Object> li = new ArrayList<Object>();
					boolean tr=false;
					while(sql.charAt(i) == ' ') i++;
					if(sql.charAt(i) == '('){
						i++;
						do{
							pos.vr = i;
							ax = evalSQL(row,sql,pos,0);
							i = pos.vr + 2;
							if(li.size() == 0 && ax == null && sql.charAt(i-1) == ')'){
								break;
							}
							li.add(ax);
						}while(i<sql.length() && sql.charAt(i-1) != ')');
					}
					for(Object x:li){
						// Each element takes the tested value's type, so Double 2.0 IN (1,2)
						// converts 2 to 2.0 and isEqual finds it.
						if(ans!=null) x = tryDBType(x,ans.getClass());
						if(isEqual(ans,x)){
							tr = true;
							break;
						}
					}
					i--;
					ans = tr;
					st = stSQL.esInicio;
					break;
				default:
					// Any other name is read as a column of the row.
					ans = row.get(txt);
					i--;
					st = stSQL.esInicio;
					break;
				}
				break;
			case esParentesis:
				// The nested call returns at the matching ")" and i is set onto it, so the loop
				// increment moves past it.
				i++;
				pos.vr = i;
				ans = evalSQL(row,sql,pos,0);
				i = pos.vr+1;
				st = stSQL.esInicio;
				break;
			case saveOperador:
				String op = sql.substring(inicio,i);
				int pri = operadorPrioridad(op);
				// With no left operand the operator is treated as unary with the highest priority.
				if(ans==null) pri = 9;
				// Hands control back when this operator binds no tighter than the caller's, so in
				// "a*b+c" the inner call returns b at "+", and the outer level applies "*" before
				// reading "+". Priority-1 operators do not return to a priority-1 caller, so they
				// group to the right.
				if(pri<=minPri && (pri!=1 || minPri!=1)) {
					// Points just before the operator so the caller re-reads it.
					pos.vr = inicio-1;
					return ans;
				}
				Object x=null;
				// A prefix-type operator after a value is applied with no right operand.
				if(pri==9 && ans!=null) i--;
				else{
					pos.vr = i;
					// The right operand is parsed with this operator's priority, so only tighter
					// operators are absorbed into it.
					x = evalSQL(row,sql,pos,pri);
					i = pos.vr;
				}
				// The right operand takes the left operand's type, so Integer 5 compared with a
				// Double column becomes 5.0 for isEqual.
				if(ans!=null) x = tryDBType(x,ans.getClass());
				ans = operar(op,ans,x);
				st = stSQL.esInicio;
				break;
			default:
				break;
			}
			if(st == stSQL.esInicio){
				inicio = i + 1;
			}
		}

		pos.vr = i+1;
		return ans;
	}

	/**
	 * Null or dbNull operands count as false for NOT and OR, as true for AND and as 0 for
	 * arithmetic. Comparisons go through tryDbl, "+" joins text when either side is a String, and
	 * an unknown operator throws.
	 */
	public static Object operar(String op, Object valA, Object valB) throws Exception {
		boolean ambNulls = valA == null || valA == dbNull;
		boolean sinB = valB == null || valB == dbNull;
		switch(op.toUpperCase()){
		case "!":
		case "NOT":
			// The operand must be a Boolean unless it is null.
			return !(Boolean)(sinB==true?false:valB);
		case "=":
		case "==":
		case "IS":
			return isEqual(valA,valB);
		case "!=":
		case "<>":
		case "ISNOT":
			return !isEqual(valA,valB);
		case ">":
			return tryDbl(valA) > tryDbl(valB)?true:false;
		case "<":
			return tryDbl(valA) < tryDbl(valB)?true:false;
		case ">=":
			return tryDbl(valA) >= tryDbl(valB)?true:false;
		case "<=":
			return tryDbl(valA) <= tryDbl(valB)?true:false;

		case "&&":
		case "ANDALSO":
		case "AND":
			return (Boolean)(ambNulls==true?true:valA) & (Boolean)(sinB ==true?true:valB);
		case "||":
		case "|":
		case "ORELSE":
		case "OR":
			return (Boolean)(ambNulls==true?false:valA) | (Boolean)(sinB ==true?false:valB);

		case "+":
			if(valA instanceof String || valB instanceof String)
				return tryStr(valA) + tryStr(valB);
			else
				return tryDbl(ambNulls==true?0:valA) + tryDbl(sinB ==true?0:valB);
		case "-":
			return tryDbl(ambNulls==true?0:valA) - tryDbl(sinB ==true?0:valB);
		case "*":
			return tryDbl(ambNulls==true?0:valA) * tryDbl(sinB ==true?0:valB);
		case "/":
			// Both slash forms divide as doubles, so 7 / 2 gives 3.5 and division by zero gives
			// Infinity or NaN rather than an exception.
			return tryDbl(ambNulls==true?0:valA) / tryDbl(sinB ==true?0:valB);
		case "\\":
			return tryDbl(ambNulls==true?0:valA) / tryDbl(sinB ==true?0:valB);
		case "%":
			return tryDbl(ambNulls==true?0:valA) % tryDbl(sinB ==true?0:valB);
		case "&":
			// Bitwise AND of the integer forms: 6 & 3 gives 2.
			return tryInt(valA) & tryInt(valB);
		}
		throw new java.lang.Exception("Operador "+op+" no encontrado.");
	}

	/**
	 * Higher numbers bind tighter; an unknown operator gets 0, the same as the outermost level, so
	 * it never absorbs a right operand.
	 */
	public static int operadorPrioridad(String qOp){
		int pri = 0;
		switch(qOp.toUpperCase()){
		case ".": pri = 7;
		break;
		case "^": pri = 6;
		break;
		case "*": case "/": case "\\": case "%": pri = 5;
		break;
		case "+":  case "-": case "&": case "|": pri = 4;
		break;
		case "=": case ">": case "<": case ">=": case "<=": case "!=": case "<>": case "IS": case "ISNOT": case "==": pri = 3;
		break;
		case "AND": case "OR": case "ANDALSO": case "ORELSE": case "&&": case "||": pri = 2;
		break;
		case "<-": case "<--": case "</": case ":=": case "+=": case "-=": case "*=": case "/=": case "\\=": case "&=": pri = 1;
		break;
		case "NOT": case "++": case "--": case "!": pri = 9;
		break;
		case "(": pri = 10;
		break;
		}
		return pri;
	}

	public Object eval(BaseForm frm, String code){
		return frm.evr.evaluar(code);
	}

	/**
	 * Each launcher builds an infoBusy with a loading text before starting BaseForm, passing its
	 * instancia as "cl" and the form id truncated to int.
	 */
	public static void showForm(double code) {
		infoBusy tmp = new infoBusy("Cargando...");
		Intent intent = new Intent(curContext, BaseForm.class);
		intent.putExtra("idFormulario", (int) code);
		intent.putExtra("cl", tmp.instancia);
		curContext.startActivity(intent);
	}
	public static void showFormulario(double code) {
		infoBusy tmp = new infoBusy("Cargando...");
		Intent intent = new Intent(curContext, BaseForm.class);
		intent.putExtra("idFormulario", (int) code);
		intent.putExtra("cl", tmp.instancia);
		curContext.startActivity(intent);
	}
	public static void showFormulario(double code, String dataOpen) {
		infoBusy tmp = new infoBusy("Cargando...");
		Intent intent = new Intent(curContext, BaseForm.class);
		intent.putExtra("idFormulario", (int) code);
		intent.putExtra("dataOpen",dataOpen);
		intent.putExtra("cl", tmp.instancia);
		curContext.startActivity(intent);
	}
	/**
	 * Starts an ACTION_VIEW for the URL; a failure, such as no app able to handle it, shows a
	 * toast and gives false.
	 */
	public static boolean abrirApp(String url){
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			curContext.startActivity(intent);
			return true;
		}catch (Exception ex){
			showExMsg(ex);
			return false;
		}

	}

	/**
	 * Like abrirApp but fails silently.
	 */
	public static boolean tryIntent(Intent intent){
		try{
			curContext.startActivity(intent);
			return true;
		}catch (Exception ex){
			return false;
		}
	}

	public static void abrirPdf(String doctype, double idPdf){
		// The file name comes from tryStr, so id 15.0 gives "15.pdf".
		dbRemote.new OpenPDF(doctype,idPdf,tryStr(idPdf)+".pdf").execute();
	}

	public static void abrirArchivo(String full_name){
		try{
			File localFile = new File(full_name);
			Uri archivo;
			// From API 24 the file goes out as a content URI from the app's FileProvider
			// authority, and on older versions as a file URI.
			if (Build.VERSION.SDK_INT >= 24){
				archivo = FileProvider.getUriForFile( curContext, "com.telbetro.arqoserp.provider", localFile);
			}else{
				archivo = Uri.fromFile(localFile);
			}
			String mime;
			// The MIME type comes from the URI's extension; without one the name is guessed
			// through URLConnection.
			String ext = MimeTypeMap.getFileExtensionFromUrl(archivo.toString());
			if (ext != null && ext.length() > 0){
				mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
			} else {
				mime = URLConnection.guessContentTypeFromName(full_name);
			}

			Intent abrir = new Intent(Intent.ACTION_VIEW);
			abrir.setDataAndType(archivo,mime);
			// NEW_TASK is needed because curContext may not be an Activity, and the read grant
			// lets the viewer open the content URI.
			abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			abrir.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			curContext.startActivity(abrir);

		}catch (Exception ex) {
			general.showExMsg(ex);
		}
	}

	/**
	 * Works on a value, not a Class; null counts as true.
	 */
	public static boolean isPrimitiveOrWrapper(Object type){
		return type == null ||
				type.getClass().isPrimitive() 		||
				type instanceof String 				||
				type instanceof Byte 				||
				type instanceof Short 				||
				type instanceof Integer 			||
				type instanceof Long 				||
				type instanceof Float 				||
				type instanceof Double 				||
				type instanceof Boolean 			||
				type instanceof Character;
	}

	// #endregion

	// #region Net
	public static class FormData{
		public ArrayList data;
		/**
		 * Starts true and turns false for good once any File value is added.
		 */
		public Boolean onlyString;
		public FormData(){
			data = new ArrayList<>();
			onlyString = true;
		}

		public FormData appendData(String key, Object value){
			if(value instanceof File) onlyString = false;
			data.add(new Object[]{key,value});
			return this;
		}

		public FormData appendData(String key, Object value, String fileName){
			if(value instanceof File) onlyString = false;
			data.add(new Object[]{key,value,fileName});
			return this;
		}

		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<data.size(); i++){
				Object[] val = (Object[])data.get(i);
				if((val[1] instanceof File)) continue;
				sb.append(val[0]+"="+toAnsi(val[1])+";");
			}
			return sb.toString();
		}
	}

}
// #endregion
