package com.telbetro.arqoserp;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sesión con el servidor del ERP. Cada petición es un POST a general.urlCnx cuyo cuerpo es el
 * texto de un general.FormData, p. ej. "obj=clientes;" o "doc=factura;id=7;".
 */
public class cgSesion {
    public String empresa="1";    //Carpeta de la empresa para los archivos locales
    public int nivel=1;           //Bits de acceso del usuario

    /**
     * Pide el objeto fuera del hilo principal y espera la respuesta. Un fallo se muestra y
     * devuelve una tabla sin filas.
     */
    public cgDataTable get(final String obj) {
        final Object[] res=new Object[1];
        Thread hilo=new Thread(new Runnable() {
            @Override
            public void run() {
                res[0]=pedirTexto(obj);
            }
        });
        hilo.start();
        try {
            hilo.join();
        } catch (InterruptedException ex) {
            res[0]=ex;
        }
        return llenar(obj, res[0]);
    }

    /**
     * Pide el objeto en segundo plano; fx recibe la tabla en el hilo principal.
     */
    public void get(final String obj, final BaseForm.runFx fx) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... v) {
                return pedirTexto(obj);
            }
            @Override
            protected void onPostExecute(Object res) {
                fx.run(llenar(obj, res));
            }
        }.execute();
    }

    private Object pedirTexto(String obj) {
        try {
            return new String(pedir(new general.FormData().appendData("obj", obj)), "UTF-8");
        } catch (Exception ex) {
            return ex;
        }
    }

    private cgDataTable llenar(String obj, Object res) {
        cgDataTable dt=new cgDataTable(this, obj);
        if (res instanceof Exception) general.showExMsg((Exception) res);
        else dt.fill((String) res);
        return dt;
    }

    /**
     * Envía los datos y devuelve el cuerpo de la respuesta; un estado de error es una IOException
     * con el mensaje del servidor.
     */
    private byte[] pedir(general.FormData datos) throws IOException {
        HttpURLConnection cnx=(HttpURLConnection) new URL(general.urlCnx).openConnection();
        try {
            cnx.setRequestMethod("POST");
            cnx.setDoOutput(true);
            cnx.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out=cnx.getOutputStream()) {
                out.write(datos.toString().getBytes("UTF-8"));
            }
            boolean ok=cnx.getResponseCode()==HttpURLConnection.HTTP_OK;
            ByteArrayOutputStream cuerpo=new ByteArrayOutputStream();
            try (InputStream in=ok?cnx.getInputStream():cnx.getErrorStream()) {
                byte[] buf=new byte[8192];
                for (int n; (n=in.read(buf))>0; ) cuerpo.write(buf, 0, n);
            }
            if (!ok) throw new IOException(cnx.getResponseCode()+" "+cuerpo.toString("UTF-8"));
            return cuerpo.toByteArray();
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Descarga un documento del servidor en la carpeta de la empresa y lo abre con
     * general.abrirArchivo.
     */
    public class OpenPDF extends AsyncTask<Void, Void, Object> {
        private general.FormData datos;
        private String fileName;

        public OpenPDF(String doctype, double id, String fileName) {
            this.datos=new general.FormData().appendData("doc", doctype).appendData("id", id);
            this.fileName=fileName;
        }

        @Override
        protected Object doInBackground(Void... v) {
            try {
                File carpeta=new File(general.curContext.getExternalFilesDir(null), empresa);
                carpeta.mkdirs();
                File archivo=new File(carpeta, fileName);
                try (FileOutputStream out=new FileOutputStream(archivo)) {
                    out.write(pedir(datos));
                }
                return archivo;
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Object res) {
            if (res instanceof Exception) general.showExMsg((Exception) res);
            else general.abrirArchivo(((File) res).getAbsolutePath());
        }
    }

    /**
     * Abre el documento guardado en el servidor con ese id (tipo "archivo").
     */
    public void abrirFile(int id) {
        new OpenPDF("archivo", id, id+".pdf").execute();
    }
}
