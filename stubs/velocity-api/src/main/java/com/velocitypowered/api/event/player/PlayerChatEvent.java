package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

/** Stand-in for the Velocity API type of this name: only the members this project uses. */
public final class PlayerChatEvent implements ResultedEvent<PlayerChatEvent.ChatResult> {
    private final Player player;
    private final String message;
    private ChatResult result = ChatResult.allowed();

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public String getMessage() { return message; }

    @Override public ChatResult getResult() { return result; }

    /**
     * A null result is stored as given here, whereas Velocity's event rejects a null result with
     * an exception.
     */
    @Override public void setResult(ChatResult result) { this.result = result; }

    public static final class ChatResult implements Result {
        private static final ChatResult ALLOWED = new ChatResult(true);
        private static final ChatResult DENIED = new ChatResult(false);
        private final boolean allowed;

        private ChatResult(boolean allowed) { this.allowed = allowed; }

        public static ChatResult allowed() { return ALLOWED; }

        public static ChatResult denied() { return DENIED; }

        @Override public boolean isAllowed() { return allowed; }
    }
}
