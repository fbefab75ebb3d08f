/*
 * Converts a Category to and from a parcelable value carrying only its object id and item id.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Category;

@Parcel
public class UserCategoryVO extends EntityVO {

    public static final String NAME = "UserCategoryVO";

    /**
     * The item id comes from getId().
     */
    public void copyFrom(Category category) {
        setObjectId(category.getObjectId());
        setItemId(category.getId());
    }

    public Category toUserCategory() {
        Category uc = new Category();
        uc.setObjectId(getObjectId());
        uc.setItemId(getItemId());
        return uc;
    }
}
