/*
 * Holds one action offered for a binder. The ActionType, the key and the UserBinder are fixed at
 * construction. The title, description and Folder are set later. getFolder reads the same field as
 * getIcon, and getBinder the same as getItem, so both pairs always agree.
 */
package app.event;

import app.model2.Folder;
import app.model2.UserBinder;

public class ActionItem {

    public enum ActionType {
        FEED_CREATED, //feed创建完成

        VOICE_MEET_NOW,//语音会议
        VIDEO_MEET_NOW,//视频会议
        MEET_SCHEDULED,//预约会议


        CREATE_FOLDER,//创建文件夹
        CREATE_WHITEBOARD,//创建白板
        CREATE_ACTION_OBJ,//添加任务

        NAVIGATE_TO_CALL_NOW//呼叫联系人
    }

    private String title;

    private String description;

    private Folder icon;

    private ActionType type;

    private String key;

    private UserBinder item;

    /**
     * Title, description and icon stay null until their setters run; no other member assigns them.
     */
    public ActionItem(ActionType type, String key, UserBinder item) {
        this.type = type;
        this.key = key;
        this.item = item;
    }

    public UserBinder getItem() {
        return item;
    }

    public Folder getIcon() {
        return icon;
    }


    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public ActionType getType() {
        return type;
    }

    public void setIcon(Folder icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The folder the action works in (kept as the icon field). */
    public Folder getFolder() {
        return icon;
    }

    /** The binder the action is about. */
    public UserBinder getBinder() {
        return item;
    }
}
