package app.location;

import app.base.BaseView;

import app.model2.Reference;

import java.util.List;

/**
 * Receives the references to display in the picker.
 */
public interface ContactPickerView extends BaseView {
    void setListItems(List<Reference> list);
}
