package file.browser;

/**
 * How a file list is ordered: the field (SortType) and the direction (SortOrdering). Each carries
 * the int value passed in intents ("sortType", "sortOrdering").
 */
public class SortOptions {

    public enum SortType {
        NAME(0), DATE(1), TYPE(2);

        private final int value;

        SortType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** null for a value of no type (e.g. -1, "no sort"). */
        public static SortType fromValue(int value) {
            for (SortType t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum SortOrdering {
        ASC(0), DESC(1);

        private final int value;

        SortOrdering(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static SortOrdering fromValue(int value) {
            return value == DESC.value ? DESC : ASC;
        }
    }
}
