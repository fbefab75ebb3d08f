package app.util2

import app.form.PdfFormData
import java.util.Locale

/**
 * Turns a PDF form field (a page card's field, PdfFormData.Field) into the sign fields that stand
 * in for it on the page: one spec (svg tag and element type) per widget of the field. Text fields
 * become text elements (90 single line, 110 textarea), choices a text element, check boxes and
 * radio buttons a check element (100). Other field types give no sign field (null).
 */
object FormFieldResolver {

    enum class FormFieldType(val typeName: String, val elementType: Int, val svgName: String) {
        FORM_FIELD_TYPE_SINGLE_TEXT("text", 90, "text"),
        FORM_FIELD_TYPE_MULTILINE_TEXT("multiline_text", 110, "textarea"),
        FORM_FIELD_TYPE_CHOICE("choice", 90, "text"),
        FORM_FIELD_TYPE_CHECKBOX("checkbox", 100, "rect"),
        FORM_FIELD_TYPE_RADIO_BUTTON("radio_button", 100, "rect");

        companion object {
            @JvmStatic
            fun of(typeName: String?): FormFieldType? = values().firstOrNull { it.typeName == typeName }
        }
    }

    /** A sign field to create: its svg tag and element type (PageElement.svgTag / type). */
    class FieldSpec(val svgTag: String, val type: Int)

    @JvmStatic
    fun resolve(field: PdfFormData.Field): List<FieldSpec>? {
        val fieldType = FormFieldType.of(field.type) ?: return null
        val widgets = field.value?.elements ?: return null
        return widgets.map { widget ->
            FieldSpec(svgTag(fieldType, field, widget), fieldType.elementType)
        }
    }

    private fun svgTag(fieldType: FormFieldType, field: PdfFormData.Field, widget: PdfFormData.Element): String {
        val id = escape(field.id ?: field.name ?: "")
        return String.format(
            Locale.US,
            "<%s id=\"%s\" x=\"%.2f\" y=\"%.2f\" width=\"%.2f\" height=\"%.2f\"></%s>",
            fieldType.svgName, id, widget.left, widget.top, widget.width, widget.height, fieldType.svgName
        )
    }

    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
}
