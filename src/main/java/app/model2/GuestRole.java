/*
 * Turns role data into permission answers. A ResponseData is converted to JSON once, when create
 * or fromData runs, and kept with the owner flag. Each permission method then asks the private
 * allowed helper with its own key. Both fields are final and set only in the constructor, so an
 * instance never changes and its methods can be called in any order.
 */
package app.model2;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import app.protocol.ResponseData;

/**
 * The permissions of the signed-in user's role in the org (the GET_USER_ROLE answer, or the org's
 * "guest_role"). Each permission is a flag of the role data named after it (can_share, ...); a
 * flag the role leaves out is allowed, and the org owner is allowed everything.
 */
public class GuestRole {

    /**
     * Never null after construction, so allowed can read it without a null check.
     */
    private final JSONObject data;
    private final boolean owner;

    private GuestRole(JSONObject data, boolean owner) {
        // Missing role data becomes an empty object, so with no data every permission reads as
        // allowed.
        this.data = data == null ? new JSONObject() : data;
        this.owner = owner;
    }

    /** The role from the role data (null: no role data) of a user who is or is not the owner. */
    public static GuestRole create(ResponseData data, boolean owner) {
        // A null ResponseData is passed on as null, without calling toJson, and the constructor
        // replaces it with an empty object.
        return new GuestRole(data == null ? null : data.toJson(), owner);
    }

    /**
     * Same as create: it only delegates, so both factories build identical roles.
     */
    public static GuestRole fromData(ResponseData data, boolean owner) {
        return create(data, owner);
    }

    /**
     * The owner check comes first, so an owner never consults the data. Otherwise optBoolean falls
     * back to true when the key is absent or its value cannot be read as a boolean. Example: with
     * data {"can_share":false} and owner false, canShare is false and canPrint is true; with owner
     * true, both are true.
     */
    private boolean allowed(String key) {
        return owner || data.optBoolean(key, true);
    }

    public boolean isEnabled() {
        // Also goes through allowed, so an owner reads as enabled even when is_enabled is false.
        return allowed("is_enabled");
    }

    public boolean canAddContacts() {
        return allowed("can_add_contacts");
    }

    public boolean canAddMembers() {
        return allowed("can_add_members");
    }

    public boolean canAddTask() {
        return allowed("can_add_task");
    }

    public boolean canAdmin() {
        return allowed("can_admin");
    }

    public boolean canAnnotate() {
        return allowed("can_annotate");
    }

    public boolean canArchive() {
        return allowed("can_archive");
    }

    public boolean canAssignTask() {
        return allowed("can_assign_task");
    }

    public boolean canBeMember() {
        return allowed("can_be_member");
    }

    public boolean canCreateBoard() {
        return allowed("can_create_board");
    }

    public boolean canDelete() {
        return allowed("can_delete");
    }

    public boolean canDeleteBoard() {
        return allowed("can_delete_board");
    }

    public boolean canEditBoardSettings() {
        return allowed("can_edit_board_settings");
    }

    public boolean canEditSettings() {
        return allowed("can_edit_settings");
    }

    public boolean canEditTask() {
        return allowed("can_edit_task");
    }

    public boolean canExport() {
        return allowed("can_export");
    }

    public boolean canFollow() {
        return allowed("can_follow");
    }

    public boolean canInvite() {
        return allowed("can_invite");
    }

    public boolean canManageBoard() {
        return allowed("can_manage_board");
    }

    public boolean canManageMembers() {
        return allowed("can_manage_members");
    }

    public boolean canManageTeams() {
        return allowed("can_manage_teams");
    }

    public boolean canMove() {
        return allowed("can_move");
    }

    public boolean canMoveItems() {
        return allowed("can_move_items");
    }

    public boolean canPrint() {
        return allowed("can_print");
    }

    public boolean canRecordMeet() {
        return allowed("can_record_meet");
    }

    public boolean canRename() {
        return allowed("can_rename");
    }

    public boolean canSendInvite() {
        return allowed("can_send_invite");
    }

    public boolean canSetPermissions() {
        return allowed("can_set_permissions");
    }

    public boolean canShare() {
        return allowed("can_share");
    }

    public boolean canUnfollow() {
        return allowed("can_unfollow");
    }

    public boolean canUploadNotes() {
        return allowed("can_upload_notes");
    }

    public boolean canUseCalendar() {
        return allowed("can_use_calendar");
    }

    public boolean canUseDrive() {
        return allowed("can_use_drive");
    }

    public boolean canView() {
        return allowed("can_view");
    }

    public boolean canReassignSigner() {
        return allowed("can_reassign_signer");
    }

    public boolean canViewSignature() {
        return allowed("can_view_signature");
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the owner flag and the whole role data, including every flag it holds.
        return "GuestRole{owner=" + owner + ", data=" + data + "}";
    }
}
