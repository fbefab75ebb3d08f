/*
 * Holds the title, description and ordering number for a new milestone.
 */
package app.interactor

data class NewMilestoneData(
    val title: String?,
    val description: String?,
    val orderNum: Float,
)
