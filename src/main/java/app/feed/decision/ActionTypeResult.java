package app.feed.decision;

import app.model2.Transaction;

/**
 * What ActionTypeFactory's builders hand back: a resolved text, the strings of a type, or its
 * icon. Java getters, so Kotlin callers read them as properties too (text, typeName, iconRes).
 */
public final class ActionTypeResult {

    private ActionTypeResult() {
    }

    /** One resolved text; "" when nothing applies. */
    public static final class Text {
        private final String text;

        Text(TextSource source) {
            String value = source != null ? source.getText() : null;
            this.text = value != null ? value : "";
        }

        public String getText() {
            return text;
        }

        public String asText() {
            return text;
        }

        public String build() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** The strings of a type (its TodoTemplate), optionally bound to one transaction. */
    public static final class Label {
        private final TodoTemplate template;

        Label(TodoTemplate template) {
            this.template = template;
        }

        /** Binds the transaction when there is one; the names of some types come from it. */
        public Label withTxn(Object txn) {
            if (txn instanceof Transaction) {
                template.bind((Transaction) txn);
            }
            return this;
        }

        public Label resolveType(Object txn) {
            return withTxn(txn);
        }

        public Label formatFor(Object txn) {
            return withTxn(txn);
        }

        public String getTypeName() {
            return template.getTypeName();
        }

        public String getShortName() {
            return template.getSubtitle();
        }

        /** The string id of the template for the module asked for; 0 when the type has none. */
        public int getStringId() {
            return template.getLabelRes();
        }

        /** Title of the editor for a new item. */
        public String createTitle() {
            return template.getNewItemLabel();
        }

        /** Title of the editor for an existing item. */
        public String editTitle() {
            return template.getTitle();
        }

        public TodoTemplate getTemplate() {
            return template;
        }
    }

    /** The icon of a type: primaryIconRes is the drawable shown. */
    public static final class Icon {
        private final IconResolver resolver;

        Icon(IconResolver resolver) {
            this.resolver = resolver;
        }

        public int getIconRes() {
            return resolver.getPrimaryIconRes();
        }

        public int getPrimaryIconRes() {
            return resolver.getPrimaryIconRes();
        }

        public int getSecondaryIconRes() {
            return resolver.getSecondaryIconRes();
        }

        public int build() {
            return getIconRes();
        }
    }
}
