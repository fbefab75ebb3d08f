package config;

import app.res.R;
import feature.FeatureToggles;

/**
 * How bots show in the chat: a bot's avatar carries the bot badge while R.bool.bot_badge_enabled is on.
 */
public final class BotConfig {
    private BotConfig() {
    }

    public static boolean isBotBadgeEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.bot_badge_enabled);
    }
}
