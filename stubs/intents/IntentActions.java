// Stand-in for the Clash service's intent actions (not served).
package intents;

public final class IntentActions {
    private IntentActions() {
    }

    public static String mainAction() {
        return "com.github.kr328.clash.intent.action.MAIN";
    }

    public static String stopAction() {
        return "com.github.kr328.clash.intent.action.REQUEST_STOP";
    }
}
