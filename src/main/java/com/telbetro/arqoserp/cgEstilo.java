/*
 * Invisible control whose title text is read as CSS-like rules and merged into the form's
 * css_style map, which cgControl.apply reads for controls that have a class.
 */
package com.telbetro.arqoserp;

import java.util.HashMap;
import java.util.Map;

public class cgEstilo extends cgControl {
    public cgEstilo(BaseForm parent) {
        super(parent);
    }
    //Texto con reglas tipo CSS, ej.: ".cls_nombre1 {border-left-color:#C46C28;}\n.6 {font-weight:bold;background-color:#8B261E;}"
    private String _estilo;
    @Override
    public void titulo(String value) {
        _estilo = value;
        if (general.tryStr(value)!="") {
            // Splitting on "}" gives one chunk for each rule.
            String[] estilos = value.split("\\}");
            for (String estilo : estilos) {
                if (!estilo.equals("")) {
                    // Example: ".cls {a:b;}" registers under ".cls"; a chunk without "{" uses
                    // nomControl as its name.
                    String nombre = estilo.contains("{")
                            ? general.left(estilo, "{").trim().toLowerCase()
                            : nomControl;
                    Map<String, String> css = f.css_style.get(nombre);
                    if (css==null) {
                        css = new HashMap<>();
                        f.css_style.put(nombre, css);
                    }
                    String atrs = general.right(estilo, "{").trim().toLowerCase();
                    for (String atr : atrs.split(";")) {
                        if (!atr.trim().equals("")) {
                            String[] cam = atr.split(":");
                            // Values are lower-cased too, and a later rule overwrites the same
                            // property.
                            css.put(cam[0].trim(), cam[1].trim());
                        }
                    }
                }
            }
        }
    }//Registra las reglas de estilo en el formulario
    @Override
    public boolean visible() {return false;}//Nunca se muestra
}
