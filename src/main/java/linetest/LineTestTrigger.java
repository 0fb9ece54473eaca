/*
 * One shared trigger lives in Companion's instance; senders call onNext on its subject and the
 * test runner subscribes, receiving only requests sent after it subscribed.
 */
package linetest;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Carries requests for a background line test to whoever runs the tests.
 */
public class LineTestTrigger {
    public static final Companion Companion = new Companion();

    /**
     * Serialized so that onNext calls from several threads reach subscribers one at a time.
     */
    private final Subject<Boolean> testSubject = PublishSubject.<Boolean>create().toSerialized();

    public Subject<Boolean> getTestSubject() {
        return testSubject;
    }

    public static final class Companion {
        private final LineTestTrigger instance = new LineTestTrigger();

        private Companion() {
        }

        public LineTestTrigger getInstance() {
            return instance;
        }
    }
}
