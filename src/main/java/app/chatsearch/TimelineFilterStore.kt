/*
 * Persists the timeline mode and six filter flags in a SharedPreferences file for each user, named
 * from a prefix plus the current user's id. loadFilterData and saveFilterData round-trip only the
 * six ChatFilter flags; other ChatFilter values take their constructor defaults on load. Writes
 * use apply(), so new values are visible to reads at once while the disk write happens in the
 * background.
 */
package app.chatsearch

import android.content.Context
import android.content.SharedPreferences
import app.interactor.MyProfileInteractorImpl

class TimelineFilterStore(context: Context) {
    /**
     * The user id is read once here, so an instance keeps using the file of the user who was
     * current when it was created.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(
        USER_CONFIG_NAME_PREFIX + MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(),
        Context.MODE_PRIVATE
    )

    fun loadTimelineMode(): Int {
        // Returns 100 when no mode has been saved.
        return preferences.getInt(PREF_TIMELINE_MODE, 100)
    }

    fun loadFilterData(): ChatFilter {
        // Any flag never saved loads as false.
        val unreadChecked = preferences.getBoolean(PREF_FILTER_UNREAD, false)
        val clientChecked = preferences.getBoolean(PREF_FILTER_CLIENT, false)
        val internalChecked = preferences.getBoolean(PREF_FILTER_INTERNAL, false)
        val directChecked = preferences.getBoolean(PREF_FILTER_DIRECT, false)
        val groupChecked = preferences.getBoolean(PREF_FILTER_GROUP, false)
        val flowChecked = preferences.getBoolean(PREF_FILTER_FLOW, false)

        return ChatFilter(
            isUnreadChecked = unreadChecked,
            isClientChecked = clientChecked,
            isInternalChecked = internalChecked,
            isDirectChecked = directChecked,
            isGroupChecked = groupChecked,
            isFlowChecked = flowChecked
        )
    }

    fun saveTimelineMode(mode: Int) {
        preferences.edit()
            .putInt(PREF_TIMELINE_MODE, mode)
            .apply()
    }

    fun saveFilterData(filterData: ChatFilter) {
        preferences.edit()
            .putBoolean(PREF_FILTER_UNREAD, filterData.isUnreadChecked)
            .putBoolean(PREF_FILTER_CLIENT, filterData.isClientChecked)
            .putBoolean(PREF_FILTER_INTERNAL, filterData.isInternalChecked)
            .putBoolean(PREF_FILTER_DIRECT, filterData.isDirectChecked)
            .putBoolean(PREF_FILTER_GROUP, filterData.isGroupChecked)
            .putBoolean(PREF_FILTER_FLOW, filterData.isFlowChecked)
            .apply()
    }

    companion object {
        private const val USER_CONFIG_NAME_PREFIX = "user_cfg_"
        private const val PREF_TIMELINE_MODE = "timeline_mode"
        private const val PREF_FILTER_UNREAD = "timeline_filter_unread"
        private const val PREF_FILTER_CLIENT = "timeline_filter_client"
        private const val PREF_FILTER_INTERNAL = "timeline_filter_internal"
        private const val PREF_FILTER_DIRECT = "timeline_filter_direct"
        private const val PREF_FILTER_GROUP = "timeline_filter_group"
        private const val PREF_FILTER_FLOW = "timeline_filter_flow"
    }
}
