package app.model2;

/** A bot user of an org: object = the org (group), id = the bot's item. */
public class BotUser extends User {

    public BotUser(String groupId, String botId) {
        super(groupId, botId);
    }
}
