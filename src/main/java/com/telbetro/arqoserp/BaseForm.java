/*
 * Builds a form screen from a table the server returns for "formulario" plus the form id; each row
 * names a control and may set one of its properties. onCreate reads the intent extras, shows an
 * empty scroll view and asks general.dbRemote for the definition in the background. The callback
 * runs construir, closes the busy indicator and, only on re-creation, restores each control's
 * saved bundle. Controls are looked up by name in controls, and activity and permission results
 * reach them through activityResult by request code. The file helpers write under the external
 * files folder, in the company folder.
 */
package com.telbetro.arqoserp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Formulario: pide su definición al servidor ("formulario" + idFormulario) y crea sus controles
 * en el orden de las filas {nomControl, tipo, propiedad, valor}.
 */
public class BaseForm extends Activity {
    /**
     * Callback for asynchronous requests; cgSesion.get hands it the filled cgDataTable on the main
     * thread.
     */
    public interface runFx {
        void run(Object obj);
    }

    /**
     * Request code used by chkMPermiso; the answer reaches a control only if one is registered
     * under this code in activityResult.
     */
    private final static int REQUEST_PERMISO = 200;

    public evJavaScript evr;
    public Map<String, Map<String, String>> css_style=new HashMap<>();
    /**
     * Copied from the session's access bits in onCreate; FormularioTest raises it to 6 so controls
     * limited to 4 or 2 become shown or editable.
     */
    public int nivel;
    /**
     * Keyed by nomControl in the order rows first named each control, which is also the order used
     * to save and restore state.
     */
    public Map<String, cgControl> controls=new LinkedHashMap<>();
    /**
     * Maps a request code to the control that made the request; unknown codes are ignored by both
     * result handlers.
     */
    public Map<Integer, cgControl> activityResult=new HashMap<>();
    public int idFormulario;
    /**
     * Holds the "cl" extra, the same value passed to infoBusy.close once the form is built.
     */
    public int idTemp;
    /**
     * Null when the intent carries no "dataOpen" extra; FormularioTest expects form 2 to receive
     * the text typed in form 1.
     */
    public String dataOpen;
    /**
     * The scroll view holds a single vertical layout, and visible controls are appended to that
     * layout.
     */
    private ScrollView pagina;
    private LinearLayout contenido;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        general.curContext=this;
        general.dpFactor=getResources().getDisplayMetrics().density;
        evr=new evJavaScript(this);
        nivel=general.dbRemote.nivel;
        Intent intent=getIntent();
        idFormulario=intent.getIntExtra("idFormulario", 1);   //El lanzador abre el formulario de inicio
        dataOpen=intent.getStringExtra("dataOpen");
        // Declared final so the asynchronous callback below can pass it to infoBusy.close.
        final int cl=intent.getIntExtra("cl", 0);
        idTemp=cl;
        pagina=new ScrollView(this);
        contenido=new LinearLayout(this);
        contenido.setOrientation(LinearLayout.VERTICAL);
        pagina.addView(contenido);
        setContentView(pagina);
        // FormularioTest expects the window's content view to be this page's parent.
        general.curPage=pagina;
        // For idFormulario 2 the request is "formulario2". The steps must stay in this order:
        // restaurar looks controls up by name, so they have to exist first.
        general.dbRemote.get("formulario"+idFormulario, new runFx() {
            @Override
            public void run(Object obj) {
                construir((cgDataTable) obj);
                infoBusy.close(cl);
                if (savedInstanceState!=null) restaurar(savedInstanceState);
            }
        });
    }

    /**
     * A row whose name is new creates the control; later rows with the same name reuse it. So two
     * rows for one name give one control with two properties applied.
     */
    private void construir(cgDataTable dt) {
        for (cgDataRow fila : dt.rows()) {
            try {
                String nom=general.tryStr(fila.get("nomControl"));
                cgControl c=controls.get(nom);
                if (c==null) {
                    // The class name is the package prefix plus the "tipo" column, and the class
                    // needs a public constructor taking BaseForm. Only the first row of a name
                    // uses tipo. A control that is not visible at this point is not added to the
                    // layout here, which is why "estilo" has no parent in FormularioTest.
                    c=(cgControl) Class.forName("com.telbetro.arqoserp."+fila.get("tipo")).getConstructor(BaseForm.class).newInstance(this);
                    c.nomControl=nom;
                    controls.put(nom, c);
                    if (c.visible()) contenido.addView(c);
                }
                String propiedad=general.tryStr(fila.get("propiedad"));
                // A row with an empty property only registers the control.
                if (!propiedad.equals("")) {
                    Method m=general.getMethod(c.getClass(), propiedad+".1");
                    // The value is converted to the type of the setter's first parameter before
                    // the call.
                    m.invoke(c, general.tryObjType(fila.get("valor"), m.getParameterTypes()[0]));
                }
            } catch (Exception ex) {
                general.showExMsg(ex);
            }
        }
    }

    /**
     * Se encola tras las listas que pidió la construcción, para que los controles las tengan al
     * recibir su estado.
     */
    private void restaurar(final Bundle estado) {
        // The background step does nothing; only its place in the task queue matters. Controls
        // with no bundle under their name keep what construir gave them.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                for (Map.Entry<String, cgControl> c : controls.entrySet()) {
                    Bundle b=estado.getBundle(c.getKey());
                    if (b!=null) c.getValue().readFromBundle(b);
                }
            }
        }.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every control gets a bundle under its name, even an empty one, and restaurar reads it
        // back with the same key.
        for (Map.Entry<String, cgControl> c : controls.entrySet()) {
            Bundle b=new Bundle();
            c.getValue().writeToBundle(b);
            outState.putBundle(c.getKey(), b);
        }
    }

    @Override
    protected void onResume() {
        // Resets the shared globals when this screen returns to the front, for example after form
        // 2 closes.
        super.onResume();
        general.curContext=this;
        general.curPage=pagina;
    }

    /**
     * Returns null for a name that no row declared.
     */
    public cgControl buscaControl(String nombre) {
        return controls.get(nombre);
    }

    public jquery jquery(String keys) {
        return new jquery(this, keys);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cgControl c=activityResult.get(requestCode);
        if (c!=null) c.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        cgControl c=activityResult.get(requestCode);
        int res=RESULT_OK;
        // A single denied permission turns the whole answer into RESULT_CANCELED. For example,
        // granted plus denied gives canceled. The control then receives it through its
        // onActivityResult with null data.
        for (int g : grantResults) if (g!=PackageManager.PERMISSION_GRANTED) res=RESULT_CANCELED;
        //Sin resultados la petición se interrumpió (p. ej. ya había otra en curso): no hay respuesta
        if (c!=null && grantResults.length>0) c.onActivityResult(requestCode, res, null);
    }

    /**
     * true si todos están concedidos; si no, pide los que faltan.
     */
    public boolean chkMPermiso(String[] permisos) {
        // Only the missing permissions are requested; a false return means the caller must wait
        // for onRequestPermissionsResult. An empty array returns true.
        ArrayList<String> faltan=new ArrayList<>();
        for (String p : permisos) {
            if (ActivityCompat.checkSelfPermission(this, p)!=PackageManager.PERMISSION_GRANTED) faltan.add(p);
        }
        if (faltan.isEmpty()) return true;
        ActivityCompat.requestPermissions(this, faltan.toArray(new String[0]), REQUEST_PERMISO);
        return false;
    }

    private File archivoLocal(String carpeta, String nombre) {
        // The path is external files folder/empresa/carpeta/nombre; with empresa "1" and carpeta
        // "objLocal" that is .../1/objLocal/nombre. The result of mkdirs is not checked.
        File dir=new File(getExternalFilesDir(null), general.dbRemote.empresa+File.separator+carpeta);
        dir.mkdirs();
        return new File(dir, nombre);
    }

    public File escribirPng(String carpeta, String nombre, Bitmap bmp) throws IOException {
        File archivo=archivoLocal(carpeta, nombre);
        try (FileOutputStream out=new FileOutputStream(archivo)) {
            // The stream is closed by try-with-resources before the file is returned; a write
            // failure reaches the caller as IOException.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return archivo;
    }

    public File escribirArchivo(String carpeta, String nombre, String texto, boolean agregar) throws IOException {
        File archivo=archivoLocal(carpeta, nombre);
        // agregar true appends to an existing file, false replaces its contents.
        try (FileWriter out=new FileWriter(archivo, agregar)) {
            out.write(texto);
        }
        return archivo;
    }
}
