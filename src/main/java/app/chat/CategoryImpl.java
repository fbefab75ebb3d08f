/*
 * Adapts a model category to the api Category by copying its sequence (as a decimal string id),
 * its name and its default flag once, at construction. Later changes to the model do not reach
 * these final copies, and only toString reads them.
 */
package app.chat;

import api.Category;


public class CategoryImpl implements Category {
    private final app.model2.Category category;
    private final String id;
    private final String name;
    private final boolean isDefault;

    public CategoryImpl(app.model2.Category impl) {
        category = impl;
        id = String.valueOf(category.getSequence());
        name = category.getName();
        isDefault = category.isDefaultCategory();
    }


    @Override
    public String toString() {
        return "Category{" +
                "mId='" + id + '\'' +
                ", mName='" + name + '\'' +
                ", mIsDefault'" + isDefault + '\'' +
                '}';
    }
}
