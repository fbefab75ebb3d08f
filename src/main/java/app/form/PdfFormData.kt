package app.form

/**
 * The form fields of a PDF page as its card JSON holds them (BinderPage.formFields, read with Gson):
 * items.pages[].fields[], each field with its type name and, in value, its widgets (elements) with
 * position (top, height in page units), tab order and entered value.
 */
class PdfFormData {
    var items: Items? = null

    class Items {
        var pages: List<Page>? = null
    }

    class Page {
        var fields: List<Field>? = null
    }

    class Field {
        var id: String? = null
        var name: String? = null
        /** One of FormFieldResolver.FormFieldType's type names. */
        var type: String? = null
        var value: FieldSpecific? = null
    }

    class FieldSpecific {
        /** Set (to true) when the field is not shown. */
        var hidden: Boolean? = null
        var elements: List<Element> = emptyList()
    }

    class Element {
        var left: Double = 0.0
        var top: Double = 0.0
        var width: Double = 0.0
        var height: Double = 0.0
        var order: Int = 0
        var value: String? = null
    }
}
