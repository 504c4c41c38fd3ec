/*
 * Selects a form's controls by a ".class" key and applies visibility or reads the value across the
 * selection.
 */
package com.telbetro.arqoserp;

import java.util.ArrayList;

public class jquery {
    public BaseForm f;
    public ArrayList<cgControl> ctrls=new ArrayList<>();

    public jquery(BaseForm f,String keys){
        this.f = f;
        // Only keys starting with '.' select anything; other keys leave the list empty.
        if(keys.charAt(0)=='.'){
            String stClass=keys.substring(1);
            for (cgControl c : f.controls.values()) {
                // A substring match, so ".btn" also selects class "btn-primary".
                if(c.getAtr_class().contains(stClass)){
                    ctrls.add(c);
                }
            }
        }
    }

    public Boolean visible(Boolean val){
        for (cgControl c : ctrls) {
            c.visible(val);
        }
        return val;
    }

    public Object valor(){
        // Null when nothing matched; otherwise the first match's value.
        return (ctrls.size() == 0)?null:ctrls.get(0).valor();
    }
}
