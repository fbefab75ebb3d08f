/*
 * Exposes a category's stored name and sequence, treating category_type 0 as the default category.
 */
package app.model2;

public class Category extends BaseObject {
    public String getName() {
        return super.getString("name");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public boolean isDefaultCategory() {
        return super.getInt("category_type") == 0;
    }
}
