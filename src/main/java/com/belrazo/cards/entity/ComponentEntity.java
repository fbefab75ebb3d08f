package com.belrazo.cards.entity;

/**
 * One element of a form card (an object of the form's data array, read with Gson): its id and
 * the text it shows. The first element with id "BE4" is the version label.
 */
public class ComponentEntity {
    private String id;
    private String label;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
