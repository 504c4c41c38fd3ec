package com.telbetro.arqoserp;

/**
 * Elemento de las listas (cgCombo, autocompletado de cgTexto): un id y el nombre que se muestra.
 */
public class objectList {
    private Object id;
    public String nombre;

    public objectList(Object id, String nombre) {
        this.id=id;
        this.nombre=nombre;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
