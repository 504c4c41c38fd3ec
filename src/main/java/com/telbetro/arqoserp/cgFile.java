/*
 * Attachment control built from a layout with upload and download buttons. Upload offers camera,
 * gallery or file picker. Each choice stores this control in f.activityResult under its own
 * request code and starts an activity. onActivityResult then turns the returned item into a local
 * file under "objLocal", keeping it in objFile and its absolute path in fileName. Download passes
 * the control's value, converted by general.tryInt, to general.dbRemote.abrirFile. File names join
 * f.idFormulario, f.idTemp and nomControl with underscores.
 */
package com.telbetro.arqoserp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class cgFile extends cgControl {
    /**
     * onActivityResult switches on these request codes and hands any other code to cgControl's
     * handler.
     */
    private final static int ACTIVITY_SELECT_IMAGE = 1020;
    private final static int ACTIVITY_SHARE = 1030;
    private final static int ACTIVITY_SELECT_FROM_CAMERA = 1040;
    private final static int PICKFILE_RESULT_CODE = 1050;
    private ImageButton mUpload, mDownload;
    private TextView mTexto;


    /**
     * This is the camera target, prepared before the capture starts. It becomes objFile only when
     * the camera returns RESULT_OK, so a cancelled capture keeps the earlier objFile and fileName.
     */
    private File objFileTemp = null; private String fileNameTemp;
    public File objFile = null;
    public String fileName;




    public cgFile(BaseForm baseForm) {
        super(baseForm);
        ConstraintLayout ctrl = new ConstraintLayout(f);
        this.ui(ctrl);
        // The lookups below need the upload, download and texto ids in designer_cgfile.
        ConstraintLayout.inflate(f, R.layout.designer_cgfile, ctrl);
        mUpload = ctrl.findViewById(R.id.upload);
        mDownload = ctrl.findViewById(R.id.download);
        mTexto = ctrl.findViewById(R.id.texto);

        mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSeleccion();
            }
        });

        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                general.dbRemote.abrirFile(general.tryInt(valor()));
            }
        });
    }

    public void showSeleccion() {
        try {
            final CharSequence[] items = {"Camara", "Galería", "Explorador de archivos"};
            AlertDialog.Builder builder = new AlertDialog.Builder(f);
            builder.setTitle("Agregar Documento");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // The choice is matched on the label text, so renaming an entry in items
                    // without changing the matching string here makes that choice do nothing.
                    if (items[item].equals("Camara")) {
                        abrirCamara();
                    } else if (items[item].equals("Galería")) {
                        abrirGaleria();
                    } else if (items[item].equals("Explorador de archivos")) {
                        abrirExpl();
                    }
                }
            });
            builder.show();
        } catch (Exception ex) {
            general.showExMsg(ex);
        }
    }

    public void abrirCamara() {
        // If f.chkMPermiso returns false, the method returns before any file is prepared.
        if (!f.chkMPermiso(new String[]{Manifest.permission.CAMERA})) return;

        // Example: idFormulario 12, idTemp 3 and nomControl foto give "12_3_foto.png".
        fileNameTemp = f.idFormulario + "_" + f.idTemp + "_" + this.nomControl + ".png";

        // The path is the external files dir, then general.dbRemote.empresa, then objLocal. A
        // failed mkdirs only shows a message, and the camera is still started.
        File directory = new File(f.getExternalFilesDir(null).toString() + File.separator + general.dbRemote.empresa + File.separator + "objLocal");
        if (!directory.exists() && !directory.mkdirs()) {
            general.showErrMsg("failed to create directory");
        }

        objFileTemp = new File(directory.getPath() + File.separator + fileNameTemp);

        // The URI uses the authority "<package>.provider". Through EXTRA_OUTPUT the camera writes
        // the photo straight to objFileTemp, so the result Intent carries no image.
        Uri photoURI = FileProvider.getUriForFile(f, f.getPackageName() + ".provider", objFileTemp);
        f.activityResult.put(ACTIVITY_SELECT_FROM_CAMERA, this);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // If no app handles the intent, nothing starts, but the activityResult entry is already
        // stored.
        if (intent.resolveActivity(f.getPackageManager()) != null) {
            f.startActivityForResult(intent, ACTIVITY_SELECT_FROM_CAMERA);
        }
    }

    public void abrirGaleria() {
        f.activityResult.put(ACTIVITY_SELECT_IMAGE, this);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (intent.resolveActivity(f.getPackageManager()) != null) {
            f.startActivityForResult(intent, ACTIVITY_SELECT_IMAGE);
        }
    }

    public void abrirExpl() {
        f.activityResult.put(PICKFILE_RESULT_CODE, this);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        if (intent.resolveActivity(f.getPackageManager()) != null) {
            f.startActivityForResult(intent, PICKFILE_RESULT_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {

                case ACTIVITY_SELECT_FROM_CAMERA:
                    if (resultCode == Activity.RESULT_OK) {
                        objFile = objFileTemp;
                        fileName = objFile.getAbsolutePath();
                    }
                    break;

                case ACTIVITY_SELECT_IMAGE:
                    // This branch checks only for missing data, not resultCode.
                    if (data == null) {
                        break;
                    }

                    try {
                        // Decodes the whole image from the returned URI and saves it as PNG with
                        // the camera path's naming. If this throws an IOException, the exception
                        // is shown and objFile stays unchanged.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(f.getContentResolver(), data.getData());
                        objFile = f.escribirPng("objLocal", f.idFormulario + "_" + f.idTemp + "_" + nomControl + ".png", bitmap);
                        fileName = objFile.getAbsolutePath();
                    } catch (IOException ex) {
                        general.showExMsg(ex);
                    }
                    break;

                case PICKFILE_RESULT_CODE:
                    if (resultCode == Activity.RESULT_OK) {
                        // Passes the picked item's URI string to f.escribirArchivo under a ".mmm"
                        // name. If data is null, the call throws and the outer catch shows the
                        // exception.
                        objFile = f.escribirArchivo("objLocal", f.idFormulario + "_" + f.idTemp + "_" + nomControl + ".mmm", data.getDataString(), false);
                        fileName = objFile.getAbsolutePath();

                    }
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } catch (Exception ex) {
            general.showExMsg(ex);
        }
    }
}
