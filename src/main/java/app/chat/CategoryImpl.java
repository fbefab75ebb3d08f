package app.chat;

import api.Category;

import model.UserCategory;

public class CategoryImpl implements Category {
    private final UserCategory category;
    private final String id;
    private final String name;
    private final boolean isDefault;

    /**
     * Every field is read once here. The id is the category sequence as a decimal string, e.g.
     * sequence 7 gives "7".
     */
    public CategoryImpl(UserCategory impl) {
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
