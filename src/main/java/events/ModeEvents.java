package events;

import java.util.UUID;

/**
 * EventBus events that change how the home screen connects.
 */
public final class ModeEvents {

    private ModeEvents() {
    }

    /**
     * The protocol was changed to the one named.
     */
    public static class ModeChangeEvent {
        public final String mode;

        public ModeChangeEvent(String mode) {
            this.mode = mode;
        }
    }

    /**
     * The split-tunnel app list was changed.
     */
    public static class SwitchEvent {
    }

    /**
     * Asks a running VPN to reconnect. Type 1 switches the mode; scene 2 is a reconnect asked by a
     * push, which carries its request id.
     */
    public static class ReconnectEvent {
        public static final int SCENE_PUSH = 2;

        public final int type;
        public final int scene;
        public final UUID requestId;

        public ReconnectEvent(int type, int scene, UUID requestId) {
            this.type = type;
            this.scene = scene;
            this.requestId = requestId;
        }

        public static ReconnectEvent create() {
            return new ReconnectEvent(0, SCENE_PUSH, UUID.randomUUID());
        }
    }
}
