/*
 * Contract through which the picker presenter hands the list of References to display.
 */
package app.location;

import app.mvp.BaseView;

import app.model2.Reference;

import java.util.List;

public interface ContactPickerView extends BaseView {
    void setListItems(List<Reference> list);
}
