/*
 * Base for the form's controls: a LinearLayout that holds a title TextView and, once ui() is
 * called, the input widget inside a tinted background layout. It stores the properties a form
 * assigns by name, such as title, value, text, list source, permissions and event expressions, and
 * it evaluates those expressions through the form's evaluator f.evr. raiseOnCambio feeds the
 * result back as the control's error text. Subclasses override valor and texto to read their own
 * widget. writeToBundle and readFromBundle use matching keys, and events stay suspended while
 * state is restored.
 */
package com.telbetro.arqoserp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class cgControl extends LinearLayout {
    public String nomControl;
    public BaseForm f;
    /**
     * While false, raiseOnCambio and onValida return at once.
     */
    protected boolean _onEvents=true;//Lógica interna

    public Map<String,String> Atributos=new HashMap<String,String>();             //Propiedades (atributos) del control, estilo, etc.
    private String _atr_class="";
    protected String _titulo;
    private String _anchoTitulo="";
    private int _anchoPx;
    private Object _valor=null;
    private String _texto="";
    protected cgDataView _dv;
    protected String _displayMember ="";
    protected String _valueMember  ="";
    /**
     * Starts as "" so setErr can compare the old and new text.
     */
    private String _err="";//controlar el nombre por que se muestra en el componente!!!!!
    protected String evOnCambio;       //:Evento parametrizado: cambio de valor de entrada del operador
    protected String evOnClick;        //: Evento parametrizado: evento de pulsar click sobre el botón
    protected String evOnValida;       //:Evento: evento de salida de un control de entrada
    private int _requerido=0;         //Si > 0 y el texto está vacío se marca el error "Requerido"
    private TextView _lbl;

    public cgControl(BaseForm f) {
        super(f);
        this.f=f;
        // Added before the widget, so the title comes first in either orientation.
        this.addView(_lbl =new TextView(f));//ponerla title
        evOnCambio="";
        evOnClick="";
        evOnValida="";
        // Vertical puts the title above the widget; anchoTitulo switches to horizontal.
        this.setOrientation(VERTICAL);
    }
    protected void suspendEvents() {
        _onEvents=false;
    }
    protected void restartEvents() {
        _onEvents=true;
    }
    protected void readFromBundle(Bundle savedInstanceState) {
        // Stops the valor and texto setters below from evaluating evOnCambio with half-restored
        // state.
        suspendEvents();
        nomControl          =savedInstanceState.getString("nomControl");
        evOnCambio          =savedInstanceState.getString("evOnCambio");
        evOnClick           =savedInstanceState.getString("evOnClick");
        evOnValida          =savedInstanceState.getString("evOnValida");
        _atr_class          =savedInstanceState.getString("_atr_class");
        _displayMember      =savedInstanceState.getString("_displayMember");
        _valueMember        =savedInstanceState.getString("_valueMember");
        titulo              (savedInstanceState.getString("titulo"));
        _anchoTitulo        =savedInstanceState.getString("_anchoTitulo");
        // valor is restored before texto, so a subclass whose two setters write the same widget,
        // as cgFecha does, ends up with the saved text.
        valor               (savedInstanceState.getSerializable("valor"));
        texto               (savedInstanceState.getString("texto"));
        _anchoPx            =savedInstanceState.getInt("_anchoPx");
        setErr              (savedInstanceState.getString("err"));
        _requerido          =savedInstanceState.getInt("_requerido");
        visible             (savedInstanceState.getBoolean("visible"));
        editable            (savedInstanceState.getBoolean("editable"));
        restartEvents();
    }
    public void writeToBundle(Bundle savedInstanceState) {
        savedInstanceState.putString("nomControl",nomControl);
        savedInstanceState.putString("evOnCambio",evOnCambio);
        savedInstanceState.putString("evOnClick",evOnClick);
        savedInstanceState.putString("evOnValida",evOnValida);
        savedInstanceState.putString("_atr_class",_atr_class);
        savedInstanceState.putString("titulo",titulo());
        savedInstanceState.putString("_anchoTitulo",_anchoTitulo);
        savedInstanceState.putString("texto",texto());
        // valor() must return a Serializable or null, or this cast throws ClassCastException.
        savedInstanceState.putSerializable("valor",(Serializable) valor());
        savedInstanceState.putString("_displayMember",_displayMember);
        savedInstanceState.putString("_valueMember",_valueMember);
        savedInstanceState.putInt("_anchoPx",_anchoPx);
        savedInstanceState.putString("err",_err);
        savedInstanceState.putInt("_requerido",_requerido);
        savedInstanceState.putBoolean("visible",this.visible());
        // Saved as false when no widget has been set.
        savedInstanceState.putBoolean("editable",_ui!=null?_ui.isEnabled():false);
    }

    private View _ui;
    LinearLayout background;
    /**
     * Each call adds one more background layout, so it is meant to be called once per control.
     */
    public void ui(View ui) {
        _ui=ui;
        this.addView(background=new LinearLayout(f));
        background.addView(ui);
        ui.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        background.setBackgroundColor(Color.argb(255,240,245,255));
    }
    public View ui() {
        return _ui;
    }
    public String getAtributos(String key) {
        if (this.Atributos.containsKey(key)) {
            return this.Atributos.get(key);
        } else {
            // A missing key gives "" rather than null, so callers can use equals directly.
            return "";
        }
    }
    public void setAtributos(String key, String value) {
        this.Atributos.put(key, value);
        // Every key is stored, but only background-color changes the view here.
        switch (key) {
            case "background-color":
                // Color.parseColor throws IllegalArgumentException for text it cannot read, such
                // as "#12".
                this.setBackgroundColor(Color.parseColor(value));
                break;
        }
    }
    public String getAtr_class() {
        return _atr_class;
    }//:string: Indica a los formatos a aplicar que estilo quiere utilizar
    public void setAtr_class(String value) {
        _atr_class = value;
        if (!value.equals("")) {
            apply(this);
        }
    }//Atributo (interno) para aplicar formatos en el momento de la asignación
    private void apply(cgControl c) {
        String clases = c.getAtr_class();
        if (!clases.equals("")) {
            // Example: "boton rojo" looks up ".boton" and then ".rojo" in f.css_style, and a key
            // in the later class overwrites the same key from the earlier one.
            String[] arr=clases.split(" ");
            for (String s : arr) {
                Map<String,String> estilo=c.f.css_style.get("."+s);
                if (estilo!=null) {
                    for (Map.Entry<String, String> prop : estilo.entrySet()) {
                        c.setAtributos(prop.getKey(), prop.getValue());
                    }
                }
            }
        }
    }

    //Métodos que implementan la lógica de cada propiedad

    public String titulo() {
        return _titulo;
    }
    public void titulo(String value) {
        _titulo = value;
        if (this._lbl ==null) this.addView(_lbl =new TextView(f));
        // The title is read as HTML, and any img tag is loaded in the background by
        // PicassoImageGetter.
        _lbl.setText(this.fromHtml(value, _lbl));
    }//Título mostrado para el control
    public void anchoTitulo(String value) {
        _anchoTitulo = value;
        if (!value.equals("")) {
            this.setOrientation(HORIZONTAL);
            // Uses the _anchoPx set at the time of this call, so anchoPx has to be assigned first
            // to affect the width.
            int ancho=general.getValor(_anchoPx,value,0);
            _lbl.setWidth(ancho);
        }
    }//Ancho del título
    public Spanned fromHtml(String html,TextView lbl) {
        PicassoImageGetter picGetter = new PicassoImageGetter(lbl);
        Spanned result;
        // From API 24 the overload with flags is used; 0 is FROM_HTML_MODE_LEGACY, and older
        // versions take the deprecated form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, 0, picGetter, null);
        } else {
            result = Html.fromHtml(html, picGetter, null);
        }
        return result;
    }
    public Object valor() {
        return _valor;
    }
    public void valor(Object value) {
        // Assigning an equal value fires no change event.
        if (general.isEqual(this._valor,value)) return;
        this._valor = value;
        this.raiseOnCambio(null);
    }//Recupera o asigna el valor del control

    public String texto() {
        return _texto;
    }
    public void texto(String value) {
        // Plain setter: it raises no event and does not touch a widget.
        _texto = value;
    }

    //Formato de la lista: objeto:displayMember:valueMember:filtro:orden
    //objeto : indica el objeto que se va a utilizar para el dato
    //displayMember : campo del objeto que se muestra en la lista
    //valueMember : campo del objeto que se usa como valor
    public void lista(String value) {
        // Cleared first, so an empty list text leaves the control with no data source.
        _dv=null;
        if (!value.equals("")) {
            // Example: "clientes:nombre:id:activo=1:nombre" gives object clientes, display nombre,
            // value id, filter activo=1 and order nombre; missing trailing parts become "".
            String[] arr = value.split(":");
            String obj = arr[0];
            String miembroTO;
            String miembroVO;
            String filtrarTO;
            String ordenarTO;
            if (arr.length > 1) {
                miembroTO = arr[1];
                this.displayMember(miembroTO);
            } else this.displayMember("");
            if (arr.length > 2) {
                miembroVO = arr[2];
                this.valueMember(miembroVO);
            } else this.valueMember("");
            if (arr.length > 3) {
                filtrarTO = arr[3];
            } else filtrarTO="";
            if (arr.length > 4) {
                ordenarTO = arr[4];
            } else ordenarTO="";
            final String filtrar=filtrarTO;
            final String ordenar=ordenarTO;
            // The table arrives in a callback, so the data source is set after lista returns.
            general.dbRemote.get(obj, new BaseForm.runFx() {
                @Override
                public void run(Object obj) {
                    cgDataTable dt=(cgDataTable)obj;
                    cgDataView dv=new cgDataView(dt,filtrar,ordenar);
                    // Dispatches to a subclass override, such as cgCombo's, which then fills its
                    // list.
                    cgControl.this.dataSource(dv);
                }
            });
        }
    }

    public cgDataView dataSource() {return _dv;}
    public void dataSource(cgDataView list) {this._dv =list;}

    public String displayMember() {
        return _displayMember;
    }
    public void displayMember(String value) {
        _displayMember = value;
    }

    public String valueMember() {
        return _valueMember;
    }
    public void valueMember(String value) {
        _valueMember = value;
    }

    public void alineacion(String value) {
    }

    public void altoPx(int value) {
    }

    public void anchoPx(int value) {_anchoPx = value;}

    public void borde(String value) {
    }

    public void estilo(String value) {
    }

    public void nivel(String value) {
    }
    public void permisoLeer(int value) {
        // 0 always makes the control visible; otherwise any shared bit counts. Example: value 6
        // (110) with nivel 2 is visible, and with nivel 1 it is hidden.
        this.visible(value==0 || (value & this.f.nivel)!=0);
    }//Nivel de acceso para leer el objeto (0 = acceso libre)
    public void nivelEditable(String value) {
    }
    public void permisoEscribir(int value) {
        // Unlike permisoLeer, 0 never enables, because 0 AND any level is 0.
        this.editable((value & this.f.nivel)!=0);
    }//Nivel mínimo de acceso para que el objeto sea editable, en caso de no tener acceso lo deja visible y no editable

    public void formato(String value) {
    }

    public void relleno(String value) {
    }

    public void setErr(String err) {
        if (!_err.equals(err)) {
            // The label is touched only on a change, and "" clears the error icon by passing null.
            _lbl.setError(err.equals("")? null :err);
        }
        _err = err;
    }
    public String getErr() {return _err;}
    public void requerido(int value) {
        _requerido = value;
        // Marks the error only if the text is empty now; a later value of 0 does not clear it.
        if (value>0 && this.texto().equals("")) {
            this.setErr("Requerido");
        }
    }

    public boolean visible() {return this.getVisibility()==View.VISIBLE;}
    public void visible(boolean value) {
        // GONE also frees the layout space, unlike INVISIBLE.
        this.setVisibility(value?View.VISIBLE:View.GONE);
    }//:Define si el control esta o no visible para operador

    public void editable(boolean value) {
        // Does nothing before ui() is called, and that state is not remembered for later.
        if (this._ui!=null) this._ui.setEnabled(value);
    }//:Define si el control es o no modificable para el operador

    public void onCarga(String value) {
        // Evaluated at once when assigned, not stored.
        if (!value.equals("")) f.evr.evaluar(value);
    }//Evento: se evalúa la expresión de inicialización del control
    public void onClick(String value) {
        evOnClick=value;
        if (!value.equals("")) {
            // The listener is on the whole layout and reads evOnClick at click time.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    f.evr.evaluar(evOnClick);
                }
            });
        }
    }
    public void onCambio(String value) {
        evOnCambio=value;
    }//Evento: expresión que se evalúa al cambiar el valor del control

    public class cgEventArgs {
        public int estado;
        public double valor;
    }
    public void raiseOnCambio(cgEventArgs e) {//estado/valor
        if (!this._onEvents) return;
        // Published as variable "e" before evaluation; every caller shown passes null.
        this.f.evr.variables.put("e",e);
        Object resp=this.f.evr.evaluar(this.evOnCambio);
        // A cgRun result finishes later, so the error is set from its fxRet callback.
        if (resp instanceof cgRun) {
            ((cgRun)resp).fxRet=new BaseForm.runFx() {@Override public void run(Object obj) {
                setError(obj);
            }};
        } else {
            setError(resp);
        }
    }
    public void setError(Object obj) {
        String err=general.tryStr(obj);
        // Example: err "", _requerido 1 and texto "" give "Requerido"; err "" with texto "x"
        // clears the error; a non-empty err is always shown.
        this.setErr(!err.equals("")||this._requerido<=0||!this.texto().equals("")?err:"Requerido");
    }
    public void onValida(String expresion) {
        // While events are suspended the expression is not even stored.
        if (!this._onEvents) return;
        evOnValida=expresion;
        if (!expresion.equals("")) {
            // Needs ui() first; the expression is evaluated both on gaining and on losing focus.
            this._ui.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    f.evr.evaluar(evOnValida);
                }
            });
        }
    }

    public int getIds() {
        // Both id methods act on the widget, so they need ui() to have been called.
        return this._ui.getId();
    }
    public int setIds(int value) {
        this._ui.setId(value);
        return value;
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        general.showErrMsg("onActivityResult NULL requestCode:" +requestCode);
    }

    /**
     * Returned to Html at once and draws nothing until setDrawable gives it the downloaded image.
     */
    static class BitmapDrawablePlaceHolder extends BitmapDrawable {
        protected Drawable drawable;
        @Override
        public void draw(final Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }
    }
    public class PicassoImageGetter implements Html.ImageGetter {
        final TextView textView;
        public PicassoImageGetter(final TextView textView) {
            this.textView = textView;
        }

        @Override
        public Drawable getDrawable(final String source) {
            final BitmapDrawablePlaceHolder result = new BitmapDrawablePlaceHolder();

            // The download runs off the main thread; onPostExecute runs on the UI thread.
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... meh) {
                    try {
                        return Picasso.with(f)
                                .load(source)
                                .get();
                    } catch(Exception e) {
                        // A failed download gives null, so getWidth throws in onPostExecute, the
                        // empty catch absorbs it and the image stays blank.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    try {
                        BitmapDrawable drawable = new BitmapDrawable(bitmap);
                        // Scales pixels by dpFactor and rounds; example: 100 px with factor 1.5
                        // gives 150.5, stored as 150.
                        final int w = (int)(bitmap.getWidth() * general.dpFactor + 0.5f);
                        final int h = (int)(bitmap.getHeight() * general.dpFactor + 0.5f);
                        drawable.setBounds(0, 0, w, h);
                        result.setDrawable(drawable);
                        result.setBounds(0, 0, w, h);
                        // Setting the same text again lays the span out with the new bounds.
                        textView.setText(textView.getText());
                    } catch(Exception e) {
                    }
                }
            }.execute((Void) null);

            return result;
        }
    }
}
